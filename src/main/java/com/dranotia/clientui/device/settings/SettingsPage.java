/*
 * Hosts a device settings page for one or more device targets separated by semicolons, after first
 * checking each target's authentication and authorization. A single unauthorized target gets a
 * password prompt. A matching entry records the adapter in the session's authorized list in the
 * local conduit and replaces the prompt with the real page. The real page is a
 * ComponentSettingsPage proxy whose dirty and clean events drive the Undo and Apply buttons.
 * Applying synchronizes the proxy and then, as configured, resets or refreshes every target,
 * counting outstanding reset calls until all have answered.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SettingsPage extends MVPanel
                          implements EventListener, MethodListener, DataListener,
                                     DocumentListener, SetDataListener
{
   private static final long serialVersionUID = -8698212482256229283L;

   /**
    * Semicolon-separated device object names. Every per-device loop tokenizes this string again,
    * so an empty string yields no targets and lets all constructor checks pass.
    */
   String _target;
   /**
    * Read from the '<Settings>.refreshOnSynchronization' resource in enableSettingPage, and
    * consulted only when no reset follows synchronization.
    */
   boolean _refreshOnSynchronization = false;
   
   /**
    * Scroll pane wrapping the settings proxy. resetDevices removes it while resets run, and the
    * reset callbacks put it back.
    */
   InnerScrollPane _centerPanel;
   
   VisualProxy _settingsPage;

   /**
    * Both buttons stay null unless the '<Settings>.apply' resource is true, which is why event
    * handling, refresh and setEnabled guard against null.
    */
   MVPButton _applyButton;
   MVPButton _undoButton;
   
   /**
    * Holds the result for the last target checked in the constructor. That loop stops at the first
    * unauthenticated target, so false means at least one target failed.
    */
   boolean _authenticationFlag = true;
   /**
    * True when synchronization must be followed by a device reset. It also gates the
    * ConfirmDeviceReset observer, the confirmation dialog and the method callbacks.
    */
   boolean _resetOnSynchronization;

   /**
    * Name of the per-user persistent data object returned by the GetPersistentData rule. It is
    * observed for the ConfirmDeviceReset preference and used again in shutDown to remove that
    * observer.
    */
   String _persistentData;


   /**
    * Maps each device object name to its display name. resetDevices fills it and the reset status
    * messages read it; a device whose getName call failed has no entry.
    */
   Hashtable<String, String> _names = new Hashtable<String, String>(20);
   /**
    * Adapter names mapped to display names for devices unlocked by password in this session.
    * dataUpdate replaces it from the local conduit, and onOk extends it before writing it back.
    */
   Hashtable<String, String> _localConduitDeviceList = new Hashtable<String, String>();
   
   private LocalConduit _localConduit = LocalConduit.getInstance();
   
   /**
    * Number of reset calls still waiting for methodSucceeded or methodFailed. It is set to the
    * target count before any reset is issued.
    */
   int _outstandingCalls;

   
   /**
    * Created at the first reset and reused afterwards, so its text reflects the names known at
    * that first reset.
    */
   JLabel _resetLabel = null;
   
   /**
    * Mirrors the user's ConfirmDeviceReset preference and is updated through event. When it is
    * false, synchronize skips the confirmation dialog.
    */
   boolean _confirmReset = true;
   
   // Flag for initialization of dirty events, need to know if dirty
   // or undo/apply may be enabled or disabled in error.
   boolean isFirstDirty = false;
   
   VisualProxy _devicePasswordPage;
  
   private JPasswordField _oldPassword;
   private MVPButton _okButton;
   /**
    * Current device password from the setting manager, filled in initialize. onOk compares the
    * upper-cased entry against it, so while it is null no entry can match.
    */
   private String _passwordString;
   /**
    * True when _target holds at most one device. Only then is the password prompt offered and the
    * password read.
    */
   private boolean _setFlag;
   /**
    * Parameter table from the constructor. It is passed on to the settings proxy and read for its
    * Settings entry.
    */
   private Hashtable _params;
   
   /**
    * Device whose password is read and which is added to the session list after a correct entry.
    * For prt targets it is the name of the last connected-device map.
    */
   private String _adapterName = new String();
   
   /**
    * The params table must contain Target. Settings is read later by enableSettingPage and
    * synchronize, and the whole table goes to the settings proxy.
    */
   public SettingsPage(OutputConduit conduit, Hashtable params)
   {
      super(conduit,true,false);
      _target = (String)params.get("Target");
      _params = params;
      _oldPassword = new JPasswordField(17);
      setLayout(new BorderLayout());
      int i = 0;
      _setFlag = true;
      _authorizedFlag = true;
      // Authorization is checked for each target and the loop stops at the first unauthorized one,
      // so _authorizedFlag ends true only when all targets pass.
      StringTokenizer multiTokenizer2 = new StringTokenizer(_target, ";");
      while (multiTokenizer2.hasMoreTokens())
      {
         String str = multiTokenizer2.nextToken();
         boolean authorized = checkTargetAuthorizedState(str);
         if(!authorized)
         {
            _authorizedFlag = false;
            break;
         }
      }
      StringTokenizer multiTokenizer1 = new StringTokenizer(_target, ";");
      while (multiTokenizer1.hasMoreTokens())
      {
         String str = multiTokenizer1.nextToken();
         _authenticationFlag = checkTargetAuthenticationState(str);
         if(!_authenticationFlag)
         {
            break;
         }         
      }
      // Counting stops at the second token, so any list of two or more devices clears _setFlag.
      // For example 'a;b' clears it and 'a' does not.
      StringTokenizer multiTokenizer = new StringTokenizer(_target, ";");
      while (multiTokenizer.hasMoreTokens())
      {
         i++;
         multiTokenizer.nextToken();

         if (i > 1)
         {
            _setFlag = false;
            break;
         }
      }
      
      // An unauthenticated target shows only a message. Otherwise a single unauthorized target
      // gets the password prompt, several targets with any unauthorized one get a message, and an
      // all-authorized list gets the settings page at once.
      if (_authenticationFlag)
      {
         if(_setFlag && !_authorizedFlag)
         {
            JPanel appPanel = new JPanel(new GridBagLayout());
            appPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
            appPanel.setBackground(Color.white);
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.gridwidth = 3;
            appPanel.add(new MVPLabel("UnauthorizeddeviceSingle"),gbc);
                        
            JPanel applicationDirPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            applicationDirPanel.setBackground(Color.white);
            applicationDirPanel.add(new MVPLabel("DevicePassword"));
            
            // Typing in the field updates the OK button through the DocumentListener methods
            // below.
            _oldPassword.getDocument().addDocumentListener(this);
            applicationDirPanel.add(_oldPassword);
            
            gbc.gridx = 0;
            // The row advances twice, leaving row 1 empty between the message and the password
            // row.
            gbc.gridy++;
            gbc.gridy++;
            gbc.gridwidth = 1;
            appPanel.add(applicationDirPanel,gbc);
            
            add(appPanel,BorderLayout.NORTH);
            
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT,10,10));
            buttonPanel.setBackground(Color.white);
            
            _okButton = new MVPButton("Ok",MVPButton.DEFAULT_BUTTON);
            // Stays disabled until the field holds at least one character, as decided in
            // changedUpdate.
            _okButton.setEnabled(false);
            _okButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     onOk();
                  }
               });
            
            buttonPanel.add(_okButton);
            
            add(buttonPanel,BorderLayout.CENTER);
            
            // Layout refresh and focus request run later on the Swing event thread, after the
            // constructor has finished adding components.
            SwingUtilities.invokeLater(
              new Runnable()
              {
                  public void run()
                  {
                     revalidate();
                     repaint();
                     
                     _oldPassword.requestFocus();
                  }
               });
         }
         else if(!_setFlag && !_authorizedFlag)
         {
            JPanel appPanel = new JPanel(new GridBagLayout());
            appPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
            appPanel.setBackground(Color.white);
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 1;
            gbc.weighty = 1;
            
            appPanel.add(new MVPLabel("Oneormoreunauthorizeddevices"),gbc);
            add(appPanel,BorderLayout.NORTH);
            
            SwingUtilities.invokeLater(
               new Runnable()
               {
                  public void run()
                  {
                     revalidate();
                     repaint();
                  }
               });
         }
         else
         {
            enableSettingPage();
         }
      }
      else
      {
         JPanel appPanel = new JPanel(new GridBagLayout());
         appPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
         appPanel.setBackground(Color.white);
         
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.anchor = GridBagConstraints.NORTHWEST;
         gbc.gridx = 0;
         gbc.gridy = 0;
         gbc.weightx = 1;
         gbc.weighty = 1;
         appPanel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"),gbc);
         add(appPanel,BorderLayout.NORTH);
         
         SwingUtilities.invokeLater(
            new Runnable()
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
    * Returns true for a null or empty target and for prtSnmp targets without asking the device.
    * Otherwise it resolves which device to ask and returns the boolean from
    * '<device>.getDeviceAuthenticationState'. Any failure of that query leaves the result false.
    */
   boolean checkTargetAuthenticationState(Object obj)
   {
      boolean boolFlag = false;

      String deviceName = new String();

      String target = (String)obj;

      Vector data = new Vector(1, 1);

      // Requests the session's authorized list from the local conduit, with this page as listener;
      // dataUpdate stores the reply in _localConduitDeviceList.
      data.addElement("SessionBased.AuthorizedDeviceList");

      _localConduit.getData(data, this);

      if ((target != null) && !target.equals(""))
      {
         // 22 is the length of 'deviceFactory.devices.', the prefix initialize tests for, so
         // 'deviceFactory.devices.prt1' leaves 'prt1'. The target must be at least that long,
         // because this call sits outside any try.
         String tempString = target.substring(22);
         
         if (!tempString.startsWith("prtSnmp"))
         {
            if (tempString.startsWith("prt"))
            {
               try
               {
                  // For a prt target, the device asked is the name of the last map element in its
                  // connectedDevices list. If there is none, or the lookup throws, deviceName
                  // stays empty.
                  ElementIterator elementIterator = _conduit.getData(target
                           + ".connectedDevices")
                           .iterator();

                  while (elementIterator.hasNext())
                  {
                     Element element = elementIterator.next();
                     if (element instanceof MapElem)
                     {
                        deviceName = element.getChild("name").stringValue();
                     }
                  }
               } catch (Exception exception)
               {

               }
            } else
            {
               deviceName = (String)obj;
            }
            try
            {
               boolean state = ((BooleanElem)_conduit.getData(deviceName + ".getDeviceAuthenticationState")).booleanValue();
               
               if (state)
               {
                  boolFlag = true;
               }
               else
               {
                  boolFlag = false;
               }
            } catch (Exception exception1)
            {
            }
         } else
         {
            return true;
         }
      } else
      {
         return true;
      }
      return boolFlag;
   }


   /**
    * Observer callback for the ConfirmDeviceReset preference; initialize also calls it directly to
    * seed the value. The value must be a boolean element.
    */
   public void event(String objName, String name, Element value)
   {
      _confirmReset = value.booleanValue();
   }

   
   @Override
   public boolean eventOccurred(Object source, Object target, int eventType)
   {
      // Only events the superclass accepts update the buttons, and true is returned for them even
      // when the buttons do not exist.
      if (super.eventOccurred(source, target, eventType))
      {
         // The page's panels are built (and report their loaded values) on the event thread while
         // enableSettingPage may not yet have made the buttons; there is nothing to set then.
         if (_applyButton != null)
         switch (eventType)
         {
            case MVEventListener.EVENT_DIRTY :
            	 // Apply is enabled only when every indicator light in the first child is green;
            	 // that child is the scroll pane, which enableSettingPage adds first. A page with
            	 // an invalid field therefore stays dirty but cannot be applied.
            	 if (IndicatorLightStatusCheck.areAllIndicatorLightsGreen(
	                 this.getComponent(0), 
	                 IndicatorLightStatusCheck.SETTINGS_PAGE ) )
	            {
                  _applyButton.setEnabled(true);
                  _undoButton.setEnabled(true);
                  if (!isFirstDirty)
                  {
	                  isFirstDirty = true;
                  }                  
	            }
	            else
	            {
                  _applyButton.setEnabled(false);
                  // On the first dirty event of a cycle, Undo is enabled even with a failing light
                  // so the user can discard the invalid edit. Later dirty events leave Undo as it
                  // is.
                  if (!isFirstDirty)
	               {
	                  _undoButton.setEnabled(true);
	                  isFirstDirty = true;
	               }
	            }
	               
               break;
               
            // Both buttons switch off and first-dirty tracking restarts, so the next edit starts a
            // new cycle.
            case MVEventListener.EVENT_CLEAN :
                _undoButton.setEnabled(false);
                _applyButton.setEnabled(false);
                isFirstDirty = false;
               break;
         }

         return true;
      } else
      {
         return false;
      }
   }

   public void dataRequestFailed(GetDataException gde)
   {
   }


   /**
    * The reply must contain the SessionBased.AuthorizedDeviceList entry. Without an
    * AuthorizedDeviceList child, the previous list is kept.
    */
   public void dataUpdate(Hashtable data)
   {
   	MapElem element = (MapElem)data.get("SessionBased.AuthorizedDeviceList");
   	if (element.hasChild("AuthorizedDeviceList"))
   	{
         _localConduitDeviceList = ((Hashtable)element.getChild("AuthorizedDeviceList").objectValue());
      }
   }


   /**
    * Resolves the device the same way as checkTargetAuthenticationState. A device counts as
    * authorized when '<device>.getAdapterAuthorizedState' is true or its name is already in the
    * session list that onOk extends. Null, empty and prtSnmp targets return true; a failing query
    * returns false.
    */
   boolean checkTargetAuthorizedState(Object obj)
   {
      boolean boolFlag = false;

      String deviceName = new String();

      String target = (String)obj;

      Vector data = new Vector(1, 1);

      data.addElement("SessionBased.AuthorizedDeviceList");

      _localConduit.getData(data, this);

      if ((target != null) && !target.equals(""))
      {
         String tempString = target.substring(22);
         
         if (!tempString.startsWith("prtSnmp"))
         {
            if (tempString.startsWith("prt"))
            {
               try
               {
                  ElementIterator elementIterator = _conduit.getData(target
                           + ".connectedDevices")
                           .iterator();

                  while (elementIterator.hasNext())
                  {
                     Element element = elementIterator.next();
                     if (element instanceof MapElem)
                     {
                        deviceName = element.getChild("name").stringValue();
                     }
                  }
               } catch (Exception exception)
               {

               }
            } else
            {
               deviceName = (String)obj;
            }
            try
            {
               boolean state = ((BooleanElem)_conduit.getData(deviceName + ".getAdapterAuthorizedState")).booleanValue();
               
               // The session list consulted here is whatever dataUpdate or onOk last stored.
               boolean containsDevice = _localConduitDeviceList.containsKey(deviceName);
               
               if(state || containsDevice)
               {
                  boolFlag = true;
               }
               else
               {
                  boolFlag = false;
               }
            } catch (Exception exception1)
            {
            }
         } else
         {
            return true;
         }
      } else
      {
         return true;
      }
      return boolFlag;
   }


   /**
    * Insertions and removals both go through changedUpdate, so the OK button tracks every edit.
    */
   public void insertUpdate(DocumentEvent documentevent)
   {
      changedUpdate(documentevent);
   }


   public void removeUpdate(DocumentEvent documentevent)
   {
      changedUpdate(documentevent);
   }


   public void changedUpdate(DocumentEvent event)
   {
      // The check runs later on the event thread and reads the field after the document change has
      // been applied.
      SwingUtilities.invokeLater(
         new Runnable ()
         {

            public void run ()
            {
               String oldPassword = _oldPassword.getText();
                              
               _okButton.setEnabled(oldPassword.length() > 0);
                              
               repaint();
            }
         }
      );
   }
   
   private boolean _authorizedFlag;
   
   /**
    * Compares the upper-cased entry with the stored device password. On a match it stores the
    * adapter's display name in the session list, writes the list to the local conduit, raises a
    * status message and replaces the prompt with the settings page. On a mismatch it clears the
    * field and raises an error message. Any exception, such as a failing getName call, abandons
    * the attempt silently.
    */
   void onOk()
   {
      MapElem mapelem = new MapElem();
      try
      {
         if(new String(_oldPassword.getPassword()).toUpperCase().equals(_passwordString))
            {
               String adapterDisplayName = _conduit.getData(_adapterName+".getName").stringValue();
            _localConduitDeviceList.put(_adapterName,adapterDisplayName);
            mapelem.add("AuthorizedDeviceList",_localConduitDeviceList );
            Hashtable apphashtable = new Hashtable(1);
            apphashtable.put("SessionBased.AuthorizedDeviceList", mapelem);
            // setDataSucceeded then notifies local listeners with 'modifiedLocalEntry'.
            _localConduit.setData(apphashtable,this);
            _oldPassword.setText("");
            _okButton.setEnabled(false);
            String temp = new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession"));
            eventOccurred(this,temp,MVEventListener.EVENT_STATUSMESSAGE);
            enableSettingPage();
         }
         else
         {
            _oldPassword.setText("");
            String temp = new String(_labels.getString("InvalidPassword"));
            eventOccurred(this,temp,MVEventListener.EVENT_ERRORMESSAGE);
         }
      }
      catch(Exception ex)
      {
         
      }
   }


   /**
    * Replaces whatever the panel shows with the settings proxy in a scroll pane. When
    * '<Settings>.apply' is true, it also adds a control strip with Undo, Apply and an optional
    * reset warning. A missing apply resource or a false value leaves the buttons null and turns
    * reset on synchronization off.
    */
   void enableSettingPage()
   {
      removeAll();
      
      SwingUtilities.invokeLater(
         new Runnable()
         {
            public void run()
            {
               revalidate();
               repaint();
            }
         });
      
      // The proxy receives the same parameter table this page received.
      _settingsPage = _conduit.requestVisualProxy("clientui.device.settings.ComponentSettingsPage", _params);

      _settingsPage.registerForEvent(MVEventListener.EVENT_DIRTY, this);
      _settingsPage.registerForEvent(MVEventListener.EVENT_OPEN, this);
      _settingsPage.registerForEvent(MVEventListener.EVENT_CLEAN, this);
      
      // Every message event from FIRST_MESSAGE to LAST_MESSAGE is forwarded to this page too, in
      // addition to the dirty, open, clean and busy events.
      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
      {
         _settingsPage.registerForEvent(i, this);
      }
      
      _settingsPage.registerForEvent(MVEventListener.EVENT_BUSY, this);
      _settingsPage.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

      _centerPanel = new InnerScrollPane((JComponent)_settingsPage, true);
      _centerPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
      _centerPanel.getViewport().setBackground(Color.white);

      add(_centerPanel, BorderLayout.CENTER);

      try
      {
         // new Boolean(String) is true only for 'true' in any letter case, so any other text
         // behaves like false.
         if (new Boolean (_core.getValue((String)_params.get("Settings") + ".apply")).booleanValue())
         {
            JPanel controlPanel = new JPanel();
            controlPanel.setLayout(new BorderLayout());

            boolean hasReset;
            try
            {
               _refreshOnSynchronization = new Boolean
                  (_core.getValue((String)_params.get("Settings") + ".refreshOnSynchronization")).booleanValue();
            }
            catch (MissingResourceException mre)
            {
               _refreshOnSynchronization = false;
            }
            
            // hasReset depends only on whether resetOnSynchronization is present, not on its
            // value. When it is absent, resetWarningOnly decides whether the warning shows without
            // any reset being done.
            try
            {
               _resetOnSynchronization = new Boolean(_core.getValue((String)_params.get("Settings") + ".resetOnSynchronization")).booleanValue();
               hasReset = true;
            } 
            catch (MissingResourceException mre)
            {
               _resetOnSynchronization = false;
               try
               {
                  hasReset = new Boolean(_core.getValue((String)_params.get("Settings") + ".resetWarningOnly")).booleanValue();
               }
               catch (MissingResourceException mre2)
               {
                  hasReset = false;
               }
            }

            if (hasReset)
            {            
               JLabel resetLabel = new JLabel("** " + _labels.getString("DevicesWillBeReset"));
               Font f = resetLabel.getFont();
               resetLabel.setFont( FontFactory.getInstance().deriveFont( f, Font.BOLD ) );
               controlPanel.add(resetLabel, BorderLayout.CENTER);

            }

            JPanel bottomButtonPanel = new JPanel();
            bottomButtonPanel.setLayout(new FlowLayout (FlowLayout.RIGHT));
            bottomButtonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
           
            // Undo reloads the proxy through refresh, discarding unsaved edits.
            _undoButton = new MVPButton("Undo",MVPButton.PLAIN_BUTTON);
            _undoButton.setMnemonic('U');
            _undoButton.setEnabled(false);
            _undoButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     refresh();
                  }
               });

            bottomButtonPanel.add(_undoButton);
                        
            _applyButton = new MVPButton("Apply",MVPButton.PLAIN_BUTTON);
            _applyButton.setMnemonic('A');
            _applyButton.setEnabled(false);
            _applyButton.addActionListener(
               new ActionListener()
               {
                  public void actionPerformed(ActionEvent e)
                  {
                     synchronize();
                  }
               });
            
            bottomButtonPanel.add(_applyButton);

            controlPanel.add(bottomButtonPanel, BorderLayout.EAST);

            add(controlPanel, BorderLayout.SOUTH);
         }
         else
         {
            _resetOnSynchronization = false;
         }
      } 
      catch (MissingResourceException mre)
      {
         _resetOnSynchronization = false;
      }
   }


   public void setDataSucceeded(Vector data)
   {
      // local conduit notify local event of adapter setting change
      _localConduit.notifyLocalEvent("modifiedLocalEntry");
   }


   public void setDataFailed(SetDataException sde)
   {
   }


   /**
    * Reports true only when the panel sits in a viewport that is shorter than its preferred
    * height.
    */
   public boolean getScrollableTracksViewportHeight()
   {
       return ( ( getParent() instanceof JViewport )
               && ((JViewport)getParent()).getHeight() < getPreferredSize().height);
   }
   
   /**
    * Only single-target pages read a password. For targets outside prtSnmp it resolves
    * _adapterName and, if the target reports devicePasswordSupport, asks the setting manager for
    * the current general.password value. When reset on synchronization is configured, it then
    * observes the user's ConfirmDeviceReset preference. The reset flag is set in
    * enableSettingPage, so that second part runs only if the page was enabled before initialize.
    */
   public void initialize()
   {
      //Password Check Start
      if(_setFlag)
      {
         MapElem mapelem = new MapElem();
         ListElem listelem = new ListElem();
         ListElem listelem1 = new ListElem();
         // The full prefix is tested here, whereas the check methods strip it with substring(22).
         if(!_target.startsWith("deviceFactory.devices.prtSnmp"))
         {
            if(_target.startsWith("deviceFactory.devices.prt"))
            {
               try
               {
                  ElementIterator elementiterator = _conduit.getData(_target + ".connectedDevices").iterator();
                  do
                  {
                     if(!elementiterator.hasNext())
                     {
                        break;
                     }
                     Element element = elementiterator.next();
                     if(element instanceof MapElem)
                     {
                        _adapterName = element.getChild("name").stringValue();
                     }
                  } while(true);
               }
               catch(Exception ex)
               {
                  
               }
            } 
            else
            {
               _adapterName = _target;
            }
            
            try
            {
               boolean passwordSupport = _conduit.getData(_target + ".capabilities.devicePasswordSupport").booleanValue(); 
               
               if (passwordSupport)
               {
                  // The request is a map {typeName: deviceIdList, typeData: [adapter],
                  // settingType: PrintServer} plus a list naming the single setting
                  // general.password.
                  mapelem.addChild("typeName", new StringElem("deviceIdList"));
                  listelem1.add(new StringElem(_adapterName));
                  mapelem.addChild("typeData", listelem1);
                  mapelem.addChild("settingType", new StringElem("PrintServer"));
                  listelem.add(new StringElem("general.password"));
                  try
                  {
                     // Only a map reply whose general.password child holds current sets
                     // _passwordString. Any other shape, or a failure, leaves it unchanged.
                     Element element2 = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(mapelem).add(listelem));
                     if(element2 instanceof MapElem && element2.hasChild("general.password"))
                     {
                        MapElem mapelem2 = (MapElem)element2.getChild("general.password");
                        if(mapelem2.hasChild("current"))
                        {
                           _passwordString = mapelem2.getChild("current").stringValue();
                        }
                     }
                  }//try
                  catch(Exception exception3) {
                     
                  }
               }//if devicepassword
            }//try 
            catch(Exception ex)
            {
               
            }//catch
         }//not prtSnmp
      }//_setflag
      // end password check if
      if (_resetOnSynchronization)
      {
         try
         {
            // Fetches the persistent data object for 'user' and observes it first. It then reads
            // the current value once and feeds it to event, so _confirmReset is correct before any
            // change arrives.
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
            _conduit.addObserver
               (_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this);
            
            event(_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", 
                    _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmDeviceReset")));
         } 
         catch (OutputConduitException oce)
         {
         }
      }
   }


   /**
    * Acts only on reset callbacks; while reset on synchronization is off, failures such as those
    * from refreshDevice are ignored. Each failure counts as an answered call, the last answer
    * restores the page, and an error message names the device from _names.
    */
   public void methodFailed(MethodException methodExc)
   {
      if (_resetOnSynchronization)
      {
         // Example: with three targets the count goes 3, 2, 1, 0. Only the reply that reaches zero
         // schedules the page swap, whether it succeeded or failed.
         _outstandingCalls--;
         if (_outstandingCalls == 0)
         {
            // remove label and add actual page
            SwingUtilities.invokeLater(
               new Runnable()
               {
                  public void run()
                  {
                     remove(_resetLabel);
                     add(_centerPanel, BorderLayout.CENTER);
                     revalidate();
                     repaint();
                     
                     // refresh data
                     refresh();
                  }
               });
         }
         
         eventOccurred(this, 
                       MessageFormat.format(_labels.getString("ErrorResetingX"), 
                                            new Object [] {_names.get(methodExc.getObjName())}),
                                            MVEventListener.EVENT_ERRORMESSAGE);
      }
   }


   /**
    * A false result is not a success. It goes to methodFailed with a new exception, so the counter
    * still drops exactly once and an error message is shown.
    */
   public void methodSucceeded(String objName, String action, ListElem params, Element result)
   {
      if (_resetOnSynchronization)
      {
         if (result.booleanValue())
         {
            _outstandingCalls--;
            
            if (_outstandingCalls == 0)
            {
               // remove label and add actual page
               SwingUtilities.invokeLater(
                  new Runnable()
                  {
                     public void run()
                     {
                        remove(_resetLabel);
                        add(_centerPanel, BorderLayout.CENTER);
                        revalidate();
                        repaint();

                        // refresh data
                        refresh();
                     }
                  });
            }
            
            eventOccurred(this, 
                          MessageFormat.format(_labels.getString("FinishedResetingX"), 
                                               new Object [] {_names.get(objName)}),
                          MVEventListener.EVENT_STATUSMESSAGE);
         }
         else
         {
            methodFailed(new MethodException(objName, action, params, null));
         }
      }
   }


   /**
    * Reloads the proxy's values and raises a clean event on this page, which disables the buttons
    * again if they exist.
    */
   public void refresh()
   {
      // The buttons are null on pages without the apply resource, and the resulting
      // NullPointerException is ignored.
      try
      {
         _undoButton.setEnabled(false);
      }
      catch(NullPointerException npe1)
      {
      }
      try
      {
         _applyButton.setEnabled(false);
      }
      catch(NullPointerException npe)
      {
      }
      _settingsPage.refresh();
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }


   /**
    * Enabling or disabling the page always switches both buttons off; the next dirty event turns
    * them on again.
    */
   public void setEnabled(boolean isEnabled)
   {
      super.setEnabled(isEnabled);
      ((JComponent)_settingsPage).setEnabled(isEnabled);

      if (_applyButton != null)
      {
         _undoButton.setEnabled(false);
         _applyButton.setEnabled(false);
      }
   }
   
   /**
    * Shuts down the proxy first, then removes the ConfirmDeviceReset observer registered in
    * initialize. A NullPointerException during removal is ignored.
    */
   public void shutDown()
   {
      super.shutDown();
      if (_settingsPage != null)
      {
         _settingsPage.shutDown();
      }
      if (_resetOnSynchronization)
      {
         try
         {
            _conduit.removeObserver
               (_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this, new RemoveObserverAdapter());
         }
         catch (NullPointerException npe)
         {
         }
      }
   }


   /**
    * The confirmation dialog appears only when a reset will follow and the user's preference asks
    * for it. Answering No leaves the page untouched.
    */
   public void synchronize(SynchronizationListener l)
   {
      final SynchronizationListener listener = l;

      // Get confirmation from user if device reset is required.
      if (! _resetOnSynchronization || ! _confirmReset ||
          JOptionPane.showConfirmDialog
          (this, _labels.getString("DevicesWillBeReset") + "\n" + _labels.getString("VerifyReset"), _labels.getString("ConfirmDeviceReset"), 
           JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
      {
         // The page is disabled while the proxy synchronizes, and each outcome re-enables it; the
         // reset path does so inside resetDevices.
         setEnabled(false);

         _settingsPage.synchronize
            (new SynchronizationListener()
            {
               public void synchronizationFailed(VisualProxy sender)
               {
                  listener.synchronizationFailed(sender);

                  SwingUtilities.invokeLater(
                    new Runnable()
                    {
                       public void run()
                       {
                          setEnabled(true);
                       }
                    });
               }

               public void synchronizationSucceeded(VisualProxy sender)
               {
                  listener.synchronizationSucceeded(sender);

                  // Posted to the conduit, so the blocking getName and method calls in
                  // resetDevices and refreshDevice run there and not inside this callback.
                  if (_resetOnSynchronization)
                  {
                     _conduit.post(new Runnable()
                                   {
                                      public void run()
                                      {
                                         resetDevices();
                                      }
                                   });
                  }
                  else
                  {
                     if (_refreshOnSynchronization)
                     {
                        _conduit.post(new Runnable()
                                        {
                                           public void run()
                                              {
                                                 refreshDevice();
                                              }
                                        });                                 
                     }

                     SwingUtilities.invokeLater(
                        new Runnable()
                        {
                           public void run()
                           {
                              setEnabled(true);
                           }
                        });

                     // HostTablePage and UserTablePage are not reloaded after a successful apply.
                     if (!(_params.get("Settings").toString().
                        equals("HostTablePage") || _params.get("Settings").
                        toString().equals("UserTablePage")))
                     {
                        // Rebuilt away from the thread that delivers results, as panels such as
                        // the SNMP trap destinations wait for results while they are built.
                        _conduit.post(new Runnable()
                                      {
                                         public void run()
                                         {
                                            _settingsPage.refresh();
                                         }
                                      });
                     }
                  }
               }
            });
         // The clean event is raised as soon as synchronization starts, without waiting for the
         // outcome.
         eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
      }
   }

   
   /**
    * Asks each target to refresh, with this page as listener. The callbacks do nothing, because
    * they act only when reset is configured and this method is used only when it is not. An
    * exception stops the remaining targets, since the try encloses the whole loop.
    */
   protected void refreshDevice()
   {
      try
      {
         StringTokenizer tokenizer = new StringTokenizer(_target, ";");
         while (tokenizer.hasMoreTokens())
         {
            String dev = tokenizer.nextToken();
            _conduit.callMethod(dev, "refresh", this);
         }
      }
      catch (Exception e)
      {
      }
   }
   

   /**
    * Runs on the conduit after a successful apply. It collects display names, swaps the scroll
    * pane for a reset label, sets _outstandingCalls to the number of targets and then issues one
    * reset per target. methodSucceeded and methodFailed count the answers down and restore the
    * page at zero.
    */
   protected void resetDevices()
   {
      StringTokenizer tokenizer = new StringTokenizer(_target, ";");
      while (tokenizer.hasMoreTokens())
      {
         String dev = tokenizer.nextToken();
         // A failed getName only leaves that device out of _names, so its messages show null in
         // place of the name.
         try
         {
            _names.put(dev, _conduit.callMethod(dev, "getName").stringValue());
         }
         catch (MethodException me)
         {
         }
      }

      if (_resetLabel == null)
      {
         // A single target, with no semicolon, is named in the label; several targets get the
         // generic text.
         _resetLabel = new JLabel(_target.indexOf(";") == -1 ?
                                  MessageFormat.format(_labels.getString("ResetingX"),
                                                       new Object [] {_names.get(_target)}) : 
                                  _labels.getString("ResettingDevices"));
         _resetLabel.setBorder
            (BorderFactory.createCompoundBorder
             (BorderFactory.createLineBorder(Color.gray),
              BorderFactory.createEmptyBorder(10, 10, 10, 10)));
         _resetLabel.setBackground(Color.white);
         _resetLabel.setOpaque(true);
      }

      SwingUtilities.invokeLater(
         new Runnable()
         {
            public void run()
            {
               remove(_centerPanel);
               // setEnabled(true) here re-enables the page that synchronize disabled, and it also
               // switches both buttons off.
               setEnabled(true);
               add(_resetLabel, BorderLayout.CENTER);
               revalidate();
               repaint();
            }
         });

      // The count is set before the first reset call, so an early answer cannot drive it to zero
      // while calls remain.
      StringTokenizer dummy = new StringTokenizer(_target, ";");
      _outstandingCalls = dummy.countTokens();

      while (dummy.hasMoreTokens())
      {
         String dev = dummy.nextToken();
         eventOccurred(this, MessageFormat.format(_labels.getString("ResetingX"),
                                                  new Object [] {_names.get(dev)}), 
                       MVEventListener.EVENT_STATUSMESSAGE); 
         _conduit.callMethod(dev, "reset", this);
      }
   }
}
