/*
 * A Swing panel that puts a device settings page behind authentication and authorization checks on
 * the ';'-separated device IDs passed as "Target". The constructor checks each device and then
 * shows one of three things: a password prompt when a single device is unauthorized, a message
 * when several are unauthorized or any device is unauthenticated, or the settings page itself
 * through enableSettingPage. onOk compares the typed password with the one initialize read from
 * the setting manager, then adds the adapter to the session authorized device list held by
 * LocalConduit and shows the page. Apply asks for confirmation, synchronizes the page, then resets
 * or refreshes every target; methodSucceeded and methodFailed count the reset replies in
 * _outstandingCalls and bring the page back when the count reaches zero.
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
import com.dranotia.util.MVPContextHelpButton;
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

/**
 * The panel is its own listener for several roles: DataListener for authorized device list
 * replies, SetDataListener for writing that list, MethodListener for reset and refresh replies,
 * DocumentListener for the password field, and EventListener for the confirm-reset personal
 * setting.
 */
public class SettingsPageForPortAccess extends MVPanel implements  EventListener, MethodListener, DataListener, DocumentListener, SetDataListener
{
   private static final long serialVersionUID = -8698212482256229283L;

   // target
   String                       _target;

   /** A flag that represents whether to refresh the device after synchronizing. */
   boolean                      _refreshOnSynchronization = false;

   /** The scroll pane that holds the settings page. */
   InnerScrollPane                        _centerPanel;

   /** The visual proxy provided by a settings rule. */
   VisualProxy                  _settingsPage;

   /** The apply button. */
   MVPButton                       _applyButton;

   /** The undo button. */
   MVPButton                       _undoButton;

   /** The AuthenticationFlag used by the component/device */
   boolean                      _authenticationFlag = true;

   /** A flag that represents whether to reset the device after synchronizing. */
   boolean                      _resetOnSynchronization;

   /** A flag that represents whether the page being used is a PortAccess page or not. */
   boolean                      _isPortAccessPage;

   /** The objet ID for the object that stores persistent data. */
   String                       _persistentData;

   /** Relates each target object to its device name. */
   Hashtable<String, String>               _names = new Hashtable<>(20);

   // property used for the AuthorizedDeviceList.
   Hashtable<String, String>               _localConduitDeviceList = new Hashtable<>();

   // An instance of local conduit
   private LocalConduit         _localConduit = LocalConduit.getInstance();

   /** The number of reset calls that are outstanding. */
   int                          _outstandingCalls;

   /** A label displayed when the page is being reset */
   JLabel                       _resetLabel = null;

   /** Whether device resets are to be confirmed, as read from the personal settings. */
   boolean                      _confirmReset = true;

   /** A temporary variable used to keep track of changes events */
   boolean                      isFirstDirty = false;

   /** A device password page; not used by this panel. */
   VisualProxy _devicePasswordPage;

   /** The field in which the device password is entered */
   private JPasswordField _oldPassword = new JPasswordField(17);

   /** The OK button for when we prompt for and enter a password */
   private MVPButton _okButton = null;

   /** Stores the password as it was specified by the device settings manager */
   private String _passwordString;

   /** Local flag that is true when only a single device is selected */
   private boolean _setFlag;

   /** Local flag that is true when all target devices are authorized */
   private boolean _authorizedFlag;

   /** Table containing the parameters to use */
   private Hashtable _params;

   /**
    * Holds the device that a correct password authorizes. initialize sets it to the target itself
    * or, for a prt target, to the name of its last MapElem connected device. onOk uses it as the
    * key in the authorized list.
    */
   private String _adapterName = new String();

   /**
    * Constructs an instance of <i>SettingsPageForPortAccess</i>.
    */
   public SettingsPageForPortAccess(OutputConduit conduit, Hashtable params)
   {
      super(conduit, true, false);


      // params must hold a String under "Target". A null value would make the first
      // StringTokenizer below throw NullPointerException out of the constructor.
      _target = (String) params.get("Target");
      // The table is shared, not copied, so the Settings default added below also shows up in the
      // caller's table and in the parameters enableSettingPage passes to the settings proxy.
      _params = params;


      // The Settings value is the key prefix for every _core lookup that follows. With this
      // default, enableSettingPage also marks the page as a port access page.
      if (!params.containsKey("Settings"))
         _params.put("Settings", "PortAccessPage");

      setLayout(new BorderLayout());


      int numDev = 0;
      _setFlag = true;
      _authorizedFlag = true;


      // First pass: clears _authorizedFlag at the first device that checkTargetAuthorizedState
      // rejects. An empty target has no tokens, so all three flags stay true.
      StringTokenizer st = new StringTokenizer(_target, ";");


      //target here is the device ID. Check whether authorized or not.
      while (st.hasMoreTokens())
      {
         String instDeviceID = st.nextToken();

         // Each check also sends an asynchronous request for the session authorized device list,
         // which dataUpdate receives.
         if ( !checkTargetAuthorizedState(instDeviceID))
         {
            _authorizedFlag = false;
            break;
         }
      }

      //check for AuthenticationFlag
      StringTokenizer stAuth = new StringTokenizer(_target, ";");
      while (stAuth.hasMoreTokens())
      {
         String instDeviceID = stAuth.nextToken();
         // Second pass: clears _authenticationFlag at the first unauthenticated device.
         boolean AuthFlag = checkTargetAuthenticationState(instDeviceID);

         if (AuthFlag == false)
         {
            _authenticationFlag = false;
            break;
         }
      }

      //check for multiple device selection
      StringTokenizer stSet = new StringTokenizer(_target, ";");
      // Third pass only counts tokens. "a" leaves _setFlag true, while "a;b" clears it when the
      // second token is reached.
      while (stSet.hasMoreTokens())
      {
         numDev++;
         String instDeviceID = stSet.nextToken();
         if (numDev > 1)
         {
            _setFlag = false;
            break;
         }
      }


   // Authentication is tested first. If any device is unauthenticated, the outer else shows its
   // message whatever the authorization state is.
   if (_authenticationFlag)
      {
      //a single device is selected
      if (_setFlag && !_authorizedFlag)         //AuthorizedFlag = false : prompt for device level Password
         {
         // Password prompt for the one unauthorized device: a message row, a password row, and an
         // OK button that calls onOk.
         JPanel circle = new JPanel(new GridBagLayout());
         circle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
         circle.setBackground(Color.white);
         GridBagConstraints ct = new GridBagConstraints();
         ct.anchor = GridBagConstraints.NORTHWEST;
         ct.gridx = 0;
         ct.gridy = 0;
         ct.weightx = 1.0;
         ct.weighty = 1.0;
         ct.gridwidth = 3;

         circle.add(new MVPLabel("UnauthorizeddeviceSingle"), ct);

         JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
         p.setBackground(Color.white);
         p.add(new MVPLabel("DevicePassword"));
         // Listening to the field's document lets changedUpdate enable OK only while the field
         // holds text.
         _oldPassword.getDocument().addDocumentListener(this);
         p.add(_oldPassword);
         ct.gridx = 0;
         // gridy is raised twice, from 0 to 2, so the password row sits below the message and row
         // 1 stays empty.
         ct.gridy++;
         ct.gridy++;
         ct.gridwidth = 1;
         circle.add(p, ct);


         add(circle, BorderLayout.NORTH);

         //the panel for the buttons
         JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
         buttonPanel.setBackground(Color.white);

         _okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
         // OK starts disabled because the field is empty.
         _okButton.setEnabled(false);         //initially not active

         _okButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               onOk();
            }
         });
         buttonPanel.add(_okButton);
         add(buttonPanel, BorderLayout.CENTER);

         // Layout and focus are deferred to the event queue, so they run after the constructor has
         // added every component.
         SwingUtilities.invokeLater(new Runnable()
         {
            @Override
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
                 // Several devices with at least one unauthorized: only a message is shown, with
                 // no password field, so the page cannot be unlocked from this panel.
                 JPanel circle = new JPanel(new GridBagLayout());
                 circle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                 circle.setBackground(Color.white);
                 GridBagConstraints ct = new GridBagConstraints();
                 ct.anchor = GridBagConstraints.NORTHWEST;
                 ct.gridx = 0;
                 ct.gridy = 0;
                 ct.weightx = 1.0;
                 ct.weighty = 1.0;

                 circle.add(new MVPLabel("Oneormoreunauthorizeddevices"), ct);
                 add(circle, BorderLayout.NORTH);

                 SwingUtilities.invokeLater(new Runnable()
                 {
                    @Override
                    public void run()
                    {
                       revalidate();
                       repaint();
                    }
                 });

         }
      else
         {
                 // Every device is authenticated and authorized, whatever their number, so the
                 // settings page is built at once.
                 enableSettingPage();
         }

        }
   else
   {
      //place a small panel that reports the unauthenticated devices
      JPanel circle = new JPanel(new GridBagLayout());
      // Message-only panel for the case where at least one device failed
      // checkTargetAuthenticationState.
      circle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      circle.setBackground(Color.white);
      GridBagConstraints ct = new GridBagConstraints();
      ct.anchor = GridBagConstraints.NORTHWEST;
      ct.gridx = 0;
      ct.gridy = 0;
      ct.weightx = 1.0;
      ct.weighty = 1.0;

      circle.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), ct);
      add(circle, BorderLayout.NORTH);

      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            revalidate();
            repaint();
         }
      });

   }

}

   /**
    * Checks the authentication state of a target device.
   */
   boolean checkTargetAuthenticationState(Object o)
   {
      // Starts as false, so any failure in the lookups below counts the device as unauthenticated.
      boolean isAuthenticatedDevice = false;
      String _adName = new String();

      String target = (String) o;

      // Request the session's authorized device list
      Vector refreshData = new Vector(1,1);
      refreshData.addElement("SessionBased.AuthorizedDeviceList");
      // The request is sent before the null check below, and its reply goes to dataUpdate. This
      // method does not read the list itself.
      _localConduit.getData(refreshData, this);

      // A null or empty target counts as authenticated.
      if (target == null || target.equals(""))
         return true;

      // Drops the first 22 characters, which is the length of "deviceFactory.devices.", the prefix
      // initialize tests. A target shorter than 22 characters throws
      // StringIndexOutOfBoundsException here.
      String prtTarget = target.substring(22);

      // prtSnmp has to be tested before prt, because "prtSnmp..." also starts with "prt". These
      // targets pass without any query.
      if (prtTarget.startsWith("prtSnmp"))
       return true;
      else if (prtTarget.startsWith("prt"))
      {
         try
         {
            // For other prt targets, the name of the last MapElem among connectedDevices is used.
            // If there is none, or the lookup throws, _adName stays empty and the query below goes
            // to ".getDeviceAuthenticationState".
            ElementIterator ei = _conduit.getData(target+".connectedDevices").iterator();
            while (ei.hasNext())
            {
                Element e = ei.next();
                if (e instanceof MapElem)
                {
                   _adName = e.getChild("name").stringValue();
                }
            }
         }
         catch(Exception n)
         {
               // Need to do nothing
         }
      }
      else
         _adName = (String)o;

      //get "getDeviceAuthenticationState". result will be boolean value
       try
       {
         //Check for device authentication state.
         BooleanElem devStateElem = (BooleanElem)_conduit.getData(_adName+".getDeviceAuthenticationState");
         // A missing value or a non-BooleanElem result lands in the catch, which leaves the result
         // false.
         boolean devState = (devStateElem).booleanValue();

         if (devState == true)
      isAuthenticatedDevice= true;
             else
           isAuthenticatedDevice = false;
       }
       catch(Exception e)
       {
         //Need to do nothing
       }


      return isAuthenticatedDevice;
   }

   /**
    * Observer callback for the ConfirmDeviceReset personal setting. initialize also calls it
    * directly with the stored value. element must not be null.
    */
   public void event(String objectName, String eventID, Element element)
   {
      _confirmReset = element.booleanValue();
   }

   @Override
   public boolean eventOccurred(Object source, Object data, int type)
   {
      // Acts only when MVPanel's handler accepts the event, and returns that handler's result.
      if (super.eventOccurred(source, data, type))
      {

         if (type == MVEventListener.EVENT_DIRTY)          //enable apply and undo
         {
            String status = "";

            try
            {
               // Re-reads the flag on every dirty event. Boolean(String) is true only for "true"
               // in any case, so "TRUE" gives true, "yes" gives false, and a missing key gives
               // false.
               _refreshOnSynchronization = new Boolean(_core.getValue((String)_params.get("Settings") + ".refreshOnSynchronization")).booleanValue();
            }
            catch (MissingResourceException e)
            {
               _refreshOnSynchronization = false;
            }

            if (_core.containsKey("SettingsPanel.settings." + data + ".supportText"))
            status = _core.getValue("SettingsPanel.settings." + data + ".supportText");

            // Component 0 is _centerPanel, the first child that enableSettingPage adds. Apply is
            // enabled only when IndicatorLightStatusCheck reports all its lights green.
            boolean b = IndicatorLightStatusCheck.areAllIndicatorLightsGreen(getComponent(0), IndicatorLightStatusCheck.SETTINGS_PAGE);

            if (b)
            {
               _applyButton.setEnabled(true);
               _undoButton.setEnabled(true);
               // With green lights, undo is already on, so the flag only records that a dirty
               // event has been seen since the last clean event.
               if (isFirstDirty == false)              //fire event only if first dirty event
                  isFirstDirty = true;
            }
            else
            {
               _applyButton.setEnabled(false);
               // With a light that is not green, apply goes off. Undo is switched on only by the
               // first dirty event after a clean event.
               if (isFirstDirty == false)
               {
                  _undoButton.setEnabled(true);
                  isFirstDirty = true;
               }
            }

         }

         else if (type == MVEventListener.EVENT_CLEAN)          //disable apply and undo
         {
            // A clean event turns both buttons off and rearms the first-dirty tracking.
            _undoButton.setEnabled(false);
            _applyButton.setEnabled(false);
            isFirstDirty = false;
         }
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * A failed request leaves _localConduitDeviceList as it was.
    */
   public void dataRequestFailed(GetDataException e)
   {
   }

   public void dataUpdate(Hashtable table)
   {
       // Reply to the requests sent by the check methods. The reply must hold a MapElem under this
       // key, and the child's objectValue must be a Hashtable, which replaces the local table
       // outright.
       MapElem element = (MapElem)table.get("SessionBased.AuthorizedDeviceList");
       if (element.hasChild("AuthorizedDeviceList"))
          _localConduitDeviceList = (Hashtable)element.getChild("AuthorizedDeviceList").objectValue();
   }

   /**
    * Checks the authorization state of a target device.
   */
   boolean checkTargetAuthorizedState(Object o)
   {
      // A device is authorized if its adapter reports itself authorized or its name is in the
      // session list. Any failure leaves all three flags false.
      boolean isAuthorizedDevice = false;
      boolean isAuthorizedDeviceFromEmbedded = false;
      boolean isAuthorizedDeviceList = false;
      String _adName = new String();
        String target = (String) o;
      // Request the session's authorized device list
      Vector refreshData = new Vector(1,1);
      refreshData.addElement("SessionBased.AuthorizedDeviceList");
      // Same asynchronous request as the authentication check. The containsKey test below reads
      // the table as it stands when that line runs.
      _localConduit.getData(refreshData, this);

      if (target == null || target.equals(""))
         return true;

      // Same 22-character prefix strip and prtSnmp, prt and plain-name handling as in
      // checkTargetAuthenticationState.
      String prtTarget = target.substring(22);

      if (prtTarget.startsWith("prtSnmp"))
       return true;
      else if (prtTarget.startsWith("prt"))
      {
         try
         {
            ElementIterator ei = _conduit.getData(target+".connectedDevices").iterator();
            while (ei.hasNext())
            {
                Element e = ei.next();
                if (e instanceof MapElem)
                {
                   _adName = e.getChild("name").stringValue();
                }
            }
         }
         catch(Exception n)
         {
               //Nothing to do.
         }
      }
      else
         _adName = (String)o;

       try
       {
         //Check for adapter authorized state.
         BooleanElem adapterElem = (BooleanElem)_conduit.getData(_adName+".getAdapterAuthorizedState");
         // Authorization reported by the adapter itself.
         isAuthorizedDeviceFromEmbedded= ((adapterElem).booleanValue());

         //check for LocalConduitDeviceList
         isAuthorizedDeviceList = _localConduitDeviceList.containsKey(_adName);

         // Adapter false and name absent gives false. Either one true gives true.
         if (isAuthorizedDeviceFromEmbedded == false && isAuthorizedDeviceList == false)
            isAuthorizedDevice= false;
         else
            isAuthorizedDevice= true;
       }
       catch(Exception e)
       {
         //Need to do nothing.
       }
      return isAuthorizedDevice;
   }

   /**
    * Insert and remove both go to changedUpdate, so every edit re-evaluates the OK button.
    */
   public void insertUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   public void removeUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   public void changedUpdate(DocumentEvent e)
   {
      // The check runs on the event queue after the document change has finished.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
                 // Deleting the last character leaves length 0, which disables OK.
                 String newPassword = _oldPassword.getText();
                 //enable OK only when something is typed in the text field
                 if (newPassword.length() > 0)
                       _okButton.setEnabled(true);
            else
                 _okButton.setEnabled(false);

            repaint();
          }
      });
   }

   void onOk()
   {
      MapElem mapElem = new MapElem();
      String authString;

      try
      {
         char[] charPassword = _oldPassword.getPassword();
         authString = new String(charPassword);

         // The typed text is upper-cased and compared with equals, so typing "abc" matches a
         // stored "ABC". When initialize found no password, _passwordString is null and nothing
         // matches.
         if (authString.toUpperCase().equals(_passwordString))
         {
             // The adapter's name becomes the value stored under its ID key.
             String strAdapterName = _conduit.getData(_adapterName + ".getName").stringValue();
             _localConduitDeviceList.put(_adapterName,strAdapterName);

             // The whole table is written back as the session list. Its result arrives in
             // setDataSucceeded or setDataFailed.
             mapElem.add("AuthorizedDeviceList",_localConduitDeviceList);
          Hashtable updateData = new Hashtable(1);
          updateData.put("SessionBased.AuthorizedDeviceList", mapElem);
             _localConduit.setData(updateData, this);

              // The field is cleared and OK disabled before the prompt is swapped out for the
              // settings page.
              _oldPassword.setText("");
              _okButton.setEnabled(false);

              eventOccurred(this, new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")), MVEventListener.EVENT_STATUSMESSAGE);

              // Calls enableSettingPage, the same method the constructor uses when every device
              // passed both checks.
              enableSettingPage();
         }
         else
         {
            _oldPassword.setText("");
            // A wrong password clears the field, which also disables OK through changedUpdate, and
            // reports an error message. Any exception in this method, for example from getName,
            // ends it with no message.
            eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);
         }
      }
      catch (Exception e)
      {
      }
   }

   // Replaces the panel's content with the settings page and its buttons.
   void enableSettingPage()
   {
      // Removes the password prompt or message. The deferred revalidate runs after the new
      // children have been added.
      removeAll();
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            revalidate();
            repaint();
         }
      });

      // The proxy is built from _params, which carry Target and Settings.
      _settingsPage = _conduit.requestVisualProxy("clientui.device.settings.ComponentSettingsPage", _params);


      // Dirty, open, clean, every message type from FIRST_MESSAGE to LAST_MESSAGE, busy and
      // not-busy events are all routed to eventOccurred.
      _settingsPage.registerForEvent(MVEventListener.EVENT_DIRTY, this);
      _settingsPage.registerForEvent(MVEventListener.EVENT_OPEN, this);
      _settingsPage.registerForEvent(MVEventListener.EVENT_CLEAN, this);
      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; ++i)
         _settingsPage.registerForEvent(i, this);

      _settingsPage.registerForEvent(MVEventListener.EVENT_BUSY, this);
      _settingsPage.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

      // The cast requires the proxy to be a JComponent.
      _centerPanel = new InnerScrollPane((JComponent)_settingsPage, true);
      _centerPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
      _centerPanel.getViewport().setBackground(Color.white);
      add(_centerPanel, BorderLayout.CENTER);

      try
      {
         // The button bar exists only when <Settings>.apply is "true". Otherwise, or when the key
         // is missing, _applyButton and _undoButton stay null and resets are off.
         boolean apply = new Boolean(_core.getValue((String)_params.get("Settings") + ".apply")).booleanValue();
         if (apply)
         {
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());

            try
            {
               _refreshOnSynchronization = new Boolean(_core.getValue((String)_params.get("Settings") + ".refreshOnSynchronization")).booleanValue();
            }
            catch (MissingResourceException e)
            {
               _refreshOnSynchronization = false;
            }

            boolean isResetFlagSet = false;

            try
            {
               // isResetFlagSet becomes true whenever this key exists, whatever its value, so
               // "false" turns resets off but still shows the reset warning.
               _resetOnSynchronization = new Boolean(_core.getValue((String)_params.get("Settings") + ".resetOnSynchronization")).booleanValue();
               isResetFlagSet = true;
            }
            catch (MissingResourceException e)
            {
               _resetOnSynchronization = false;
               try
               {
                  // Without resetOnSynchronization, the warning depends only on resetWarningOnly.
                  isResetFlagSet = new Boolean(_core.getValue((String)_params.get("Settings") + ".resetWarningOnly")).booleanValue();
               }
               catch (MissingResourceException n)
               {
                  isResetFlagSet = false;
               }
            }

            try
            {
               String status = "";

               if (_params.containsKey("Settings"))
               {
                  // The match ignores case, so "portaccesspage" also marks a port access page.
                  if (((String)_params.get("Settings")).equalsIgnoreCase("PortAccessPage"))
                     _isPortAccessPage = true;
                  else
                     _isPortAccessPage = false;
               }
            }
            catch (MissingResourceException e)
            {
                System.out.println("_isMVPUseThisPort@EXP:"+_isPortAccessPage);
                _isPortAccessPage = false;
            }

            if (isResetFlagSet)
            {
               JLabel resetWarning = new JLabel("** "+_labels.getString("DevicesWillBeReset"));
               Font font = resetWarning.getFont();
               resetWarning.setFont (FontFactory.getInstance().deriveFont(font, Font.BOLD));
               // The reset warning and the port access warning both go to BorderLayout.CENTER.
               // When both apply, only the port access warning, added later, is laid out.
               panel.add(resetWarning, BorderLayout.CENTER);
            }

            if (_isPortAccessPage)
            {
               JLabel portACLWarning = new JLabel("** "+_labels.getString("MVPUseThisPortText"));
               Font font = portACLWarning.getFont();
               portACLWarning.setFont (FontFactory.getInstance().deriveFont(font, Font.BOLD));
               portACLWarning.setForeground(Color.RED);
               panel.add(portACLWarning, BorderLayout.CENTER);
            }

            JPanel p2 = new JPanel();
            p2.setLayout(new FlowLayout(FlowLayout.RIGHT));
            p2.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

            _undoButton = new MVPButton("Undo", MVPButton.PLAIN_BUTTON);
            _undoButton.setMnemonic('U');
            _undoButton.setEnabled(false);

            _undoButton.addActionListener(new ActionListener()
            {
               @Override
               public void actionPerformed(ActionEvent e)
               {
                  // Undo discards edits through refresh.
                  refresh();
               }
            });
            p2.add(_undoButton);

            _applyButton = new MVPButton("Apply", MVPButton.PLAIN_BUTTON);
            _applyButton.setMnemonic('A');
            _applyButton.setEnabled(false);
            _applyButton.addActionListener(new ActionListener()
            {
               @Override
               public void actionPerformed(ActionEvent e)
               {
                  // Apply calls the inherited no-argument synchronize.
                  synchronize();
               }
            });
            p2.add(_applyButton);

            // The port access page gets a context help button.
            if (_isPortAccessPage)
               p2.add(new MVPContextHelpButton(_conduit, "tips_tcp-ip-port-access"));

            panel.add(p2, BorderLayout.EAST);
            add(panel, BorderLayout.SOUTH);
         }
         else
            _resetOnSynchronization = false;
      }
      catch (MissingResourceException e)
      {
         _resetOnSynchronization = false;
      }
   }


   /**
    * Runs after onOk's list write succeeds. Raises a local event so that device lists are
    * refreshed.
    */
   public void setDataSucceeded(Vector keys)
   {
      //this is to refresh the devicelist
      _localConduit.notifyLocalEvent("modifiedLocalEntry");
   }

   public void setDataFailed(SetDataException pE)
   {
      //do nothing
   }

   @Override
   public boolean getScrollableTracksViewportHeight()
   {
      // Returns true only inside a JViewport shorter than the preferred height. The panel is then
      // sized to the viewport and the inner scroll pane does the scrolling; otherwise the outer
      // viewport uses the preferred height.
      return getParent() instanceof JViewport && ((JViewport)getParent()).getHeight() < getPreferredSize().height;
   }

   /**
    * Reads the device password for a single target and, when resets are
    * enabled, the reset confirmation setting.
    */
   @Override
   public void initialize()
   {
      /* Get the password string */
      if (_setFlag)
      {
            // For a single target, asks settingManager.GetSettingInfo for general.password on one
            // PrintServer device and keeps its "current" value as _passwordString for onOk.
            MapElem originator = new MapElem();
            ListElem nameList = new ListElem();
            ListElem typeList = new ListElem();
            // These tests use the full target string with its "deviceFactory.devices." prefix.
            // prtSnmp targets get no password lookup.
            if (!_target.startsWith("deviceFactory.devices.prtSnmp"))
            {
               if (_target.startsWith("deviceFactory.devices.prt"))
               {
                  try
                  {
                        ElementIterator ei = _conduit.getData(_target+".connectedDevices").iterator();
                        while (ei.hasNext())

                        {
                          Element e = ei.next();
                          if (e instanceof MapElem)
                          {
                              // As in the check methods, the last MapElem connected device's name
                              // wins.
                              _adapterName = e.getChild("name").stringValue();
                          }
                        }
                  }
                  catch(Exception n)
                  {
                        //Nothing to do.
                  }
               }
               else
                    _adapterName = _target;

                 originator.addChild("typeName", new StringElem("deviceIdList"));
                 typeList.add(new StringElem(_adapterName));
                  originator.addChild("typeData", typeList);
                  originator.addChild("settingType", new StringElem("PrintServer"));

                  nameList.add(new StringElem("general.password"));

                  try
                  {
                    Element element = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(originator).add(nameList));

                    // When there is no general.password entry or "current" value, or the call
                    // throws, _passwordString stays null.
                    if (element instanceof MapElem && element.hasChild("general.password"))
                    {
                        MapElem settingInfo = (MapElem)element.getChild("general.password");

                        if (settingInfo.hasChild("current"))
                        {
                           _passwordString = settingInfo.getChild("current").stringValue();
                        }
                     }
                  }
                  catch (Exception e)
                  {
                    //Need to do nothing.
                  }
            }
      }

      // Only enableSettingPage sets this flag, so the block runs only when the constructor built
      // the page, that is, when every device passed both checks.
      if (_resetOnSynchronization)
      {
         try
         {
            // Registers for later changes, then passes the stored value to event so _confirmReset
            // starts from it. On OutputConduitException, _confirmReset stays true.
            _persistentData = _conduit.callRule("GetPersistentData", (new ListElem()).add("user")).stringValue();
            _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this);

            event(_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset",
                  _conduit.callMethod(_persistentData, "getData", (new ListElem()).add("MarkVision").add("PersonalSettings.ConfirmDeviceReset")));
         }
         catch (OutputConduitException e)
         {
         }
      }
   }

   /**
    * Refresh replies also come here, but they are ignored unless resets are on, and synchronize
    * posts refreshes only when they are off.
    */
   public void methodFailed(MethodException pException)
   {
      if (_resetOnSynchronization)
      {
         --_outstandingCalls;

         // The last reset reply puts _centerPanel back in place of the reset label and refreshes
         // the page.
         if (_outstandingCalls == 0)
         {
            SwingUtilities.invokeLater(new Runnable()
            {
               @Override
               public void run()
               {
                  remove(_resetLabel);
                  add(_centerPanel, BorderLayout.CENTER);

                  revalidate();
                  repaint();


                  refresh();
               }
            });
         }

         // The device name comes from _names, which resetDevices fills. If getName failed for that
         // device, the message shows null.
         eventOccurred(this, MessageFormat.format(_labels.getString("ErrorResetingX"), new Object[] {_names.get(pException.getObjName())}), MVEventListener.EVENT_ERRORMESSAGE);
      }
   }

   public void methodSucceeded(String objName, String methodName, ListElem params, Element retValue)
   {
      if (_resetOnSynchronization)
      {
         // A false return is sent to methodFailed, so each device decrements the counter exactly
         // once. For "a;b" the count goes from 2 to 1 to 0, and the page comes back after the
         // second reply.
         if (retValue.booleanValue())
         {
            --_outstandingCalls;
            if (_outstandingCalls == 0)
            {
               SwingUtilities.invokeLater(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     remove(_resetLabel);
                     add(_centerPanel, BorderLayout.CENTER);

                     revalidate();
                     repaint();

                     refresh();
                  }
               });
            }

            eventOccurred(this, MessageFormat.format(_labels.getString("FinishedResetingX"), new Object[] {_names.get(objName)}), MVEventListener.EVENT_STATUSMESSAGE);
         }
         else
         {
            methodFailed(new MethodException(objName, methodName, params, null));
         }
      }
   }


   /**
    * Disables the apply and undo buttons and refreshes the settings page.
    */
   @Override
   public void refresh()
   {
      try
      {
         // The buttons are null when enableSettingPage skipped the button bar, and the
         // NullPointerException is swallowed.
         _undoButton.setEnabled(false);
      }
      catch(NullPointerException e){}
      try
      {
         _applyButton.setEnabled(false);
      }
      catch(NullPointerException e){}
      _settingsPage.refresh();
      // The clean event resets isFirstDirty and leaves both buttons off.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }

   /**
    * Enables or disables this component.
    *
    * @param enabled <i>true</i> to enable; <i>false</i> to disable.
    */
   @Override
   public void setEnabled(boolean enabled)
   {
      super.setEnabled(enabled);
      ((JComponent)_settingsPage).setEnabled(enabled);
      // Both buttons are created together, so testing one for null covers both. They are turned
      // off even when enabling and come back only with the next dirty event.
      if (_applyButton != null)
      {
         _undoButton.setEnabled(false);
         _applyButton.setEnabled(false);
      }
   }

   /**
    * Shuts down access to the MVCore and core functionality.
    */
   @Override
   public void shutDown()
   {
      super.shutDown();
      if (_settingsPage != null)
         _settingsPage.shutDown();

      // Mirrors initialize, which registers the observer only when resets are on.
      if (_resetOnSynchronization)
      {
         try
         {
            _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.ConfirmDeviceReset", this, new RemoveObserverAdapter());
         }
         catch (NullPointerException e) {}
      }
   }

   /**
    * Asks for confirmation, then synchronizes the settings page and resets
    * or refreshes the target devices as configured.
    */
   @Override
   public void synchronize(final SynchronizationListener listener)
   {


      // Answering No discards the edits through refresh. With either answer, EVENT_CLEAN fires at
      // the end without waiting for the synchronization result.
      if (JOptionPane.showConfirmDialog(this, _labels.getString("PortAccessWarningMessage"), _labels.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
      {
         // The panel stays disabled while synchronizing. On failure, on the refresh path, or
         // inside resetDevices, it is re-enabled through invokeLater so that this runs on the
         // event dispatch thread.
         setEnabled(false);
         _settingsPage.synchronize(new SynchronizationListener()
         {
            public void synchronizationFailed(VisualProxy proxy)
            {
               listener.synchronizationFailed(proxy);

               SwingUtilities.invokeLater(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     setEnabled(true);
                  }
               });
            }

            public void synchronizationSucceeded(VisualProxy proxy)
            {
               listener.synchronizationSucceeded(proxy);

               if (_resetOnSynchronization)
               {
                  // Resets are handed to _conduit.post instead of running inside this callback.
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
                  // Targets are refreshed only when resets are off.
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

                  SwingUtilities.invokeLater(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                              setEnabled(true);
                  }
               });

               // The host table and user table pages are not refreshed here.
               if ( !_params.get("Settings").toString().equals("HostTablePage") && !_params.get("Settings").toString().equals("UserTablePage"))
                     _settingsPage.refresh();
               }

            }
         });
      }

      else
      {
         refresh();
      }

      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }

   /**
    * Refreshes the devices that are affected by this panel.
    */
   protected void refreshDevice()
   {
      // Calls refresh on each target with this panel as listener. The first exception stops the
      // remaining devices.
      try
      {
         StringTokenizer tokenizer = new StringTokenizer(_target, ";");

         while (tokenizer.hasMoreTokens())
         {
            String objName = tokenizer.nextToken();

            _conduit.callMethod(objName, "refresh", this);
         }
      }
      catch (Exception e) {
      }
   }

   /**
    * Resets the devices that are affected by this panel.
    */
   protected void resetDevices()
   {
      try
      {
         // First pass: fetches each device name synchronously for the labels. A MethodException
         // stops the pass, so later devices have no name in _names.
         StringTokenizer tokenizer = new StringTokenizer(_target, ";");

         while (tokenizer.hasMoreTokens())
         {
            String objName = tokenizer.nextToken();

            _names.put(objName, _conduit.callMethod(objName, "getName").stringValue());
         }
      }
      catch (MethodException e) {

         // this is suppose to be empty.
      }

      // The label is built once and reused, so its text comes from the first reset. A single
      // target "x" gets ResetingX with x's name, and "a;b" gets ResettingDevices.
      if (_resetLabel == null)
      {
         _resetLabel = new JLabel(_target.indexOf(";") == -1 ? MessageFormat.format(_labels.getString("ResetingX"), new Object[] {_names.get(_target)}): _labels.getString("ResettingDevices"));
         _resetLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
         _resetLabel.setBackground(Color.white);
         _resetLabel.setOpaque(true);
      }

      // Swaps the settings page for the reset label. setEnabled(true) here also leaves both
      // buttons off.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            remove(_centerPanel);
            setEnabled(true);
            add(_resetLabel, BorderLayout.CENTER);

            revalidate();
            repaint();
         }
      });

      StringTokenizer tokenizer = new StringTokenizer(_target, ";");

      // The counter is set before any call goes out, so that each reply decrements from the full
      // count; three targets start at 3.
      _outstandingCalls = tokenizer.countTokens();
      while (tokenizer.hasMoreTokens())
      {
         String objName = tokenizer.nextToken();

         eventOccurred(this, MessageFormat.format(_labels.getString("ResetingX"), new Object[] {_names.get(objName)}), MVEventListener.EVENT_STATUSMESSAGE);

         // Asynchronous reset. Replies go to methodSucceeded or methodFailed.
         _conduit.callMethod(objName, "reset", this);
      }
   }
}
