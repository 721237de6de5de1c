package com.dranotia.markvision;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.HiddenStringElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Login window shared by the single- and multi-server variants. Waiters block on _sync and are
 * woken on a successful login, on Cancel, or on window close. They then read isLoggedIn() to tell
 * these apart.
 */
public abstract class AbstractServerLoginDialog extends JFrame implements MethodListener,
      RuleListener
{
   /** button to close login dialog */
   private MVPButton   _cancelButton = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);

   /** A list of strings (package names) of the client plugins. */
   private List        _clientPlugins = new LinkedList();

   /** <code>true</code> if a user logged in successfully */
   private boolean     _loggedIn;

   /*****************************************************************************************
    * Account field
    */

   MVPLabel          _accountLabel;
   JTextField        _account       = new JTextField(20);

   /*****************************************************************************************
    * Password field
    */

   MVPLabel          _passwordLabel;
   JPasswordField    _password      = new JPasswordField(20);

   /*****************************************************************************************
    * Bottom Button panel
    */

   /** button to login to mv */
   MVPButton           _loginButton   = new MVPButton("Login");

   /*****************************************************************************************
    * Other members
    */

   /** if <code>true</code> connect automatically using landscape settings */
   boolean             _autoLogin;

   /** Access to the client's MethodLandscape */
   Conduit             _conduit;

   /** the server to connect to */
   String              _connectedHostname;

   /** Access to the label resource */
   LabelResource       _labels        = LabelResourceManager.getLabelResource("Label");

   /** object for synchronization */
   Object              _sync          = new Object();

   /** if <code>true</code> setup web protocol logging */
   boolean             _logging;

   /** if <code>true</code> setup protocol tracing */
   boolean             _tracing;
   
   /** Version mismatch*/
   boolean 			   _versionMismatch;
   
   /** version synchronization dialog */
   VersionSyncDialog _versionSyncDialog;

   /** Error message key when Session problems encountered.*/
   static final String EXCEED_MAX_CLIENT_COUNT_ERROR_KEY = "ExceedMaxClientCount";

   /** Error message string for Session problems encountered */
   static final String EXCEED_MAX_CLIENT_COUNT_ERROR = "Maximum number of non-local sessions reached:";
   
   /** the mvp client accounts object name */
   private String _accountsObjectName;

   /** frame icon */
   String              _frameIcon;

   /** icon image to display with model */
   String              _splashIcon;

   /**
    * The system property extendedState=ICONIFIED makes the window start minimized.
    */
   public AbstractServerLoginDialog(boolean logging, boolean tracing, String frameIcon,
         String splashIcon)
   {
      _logging = logging;
      _tracing = tracing;
      _frameIcon = frameIcon;
      _splashIcon = splashIcon;

      String extendedState = System.getProperty("extendedState");

      if (extendedState != null && extendedState.equals("ICONIFIED"))
         setExtendedState(ICONIFIED);

   }

   /*****************************************************************************************
    * MethodListener interface
    */

   public void
   methodFailed(MethodException e)
   {
      // couldn't log into server
      displayErrorMessage("ErrorConnectingToX", new Object[]
                                                                 { _connectedHostname });
   }

   public void
   methodSucceeded(String objectName, String methodName, ListElem status, Element result)
   {
   }

   /*****************************************************************************************
    * RuleListener interface
    */

   public void
   ruleFailed(RuleException e)
   {
      // For SetCurrentUser, the first rule parameter is the account name shown in the message.
      // Every other failed rule is reported as a connection error to the host.
      if (e.getRule().equals("SetCurrentUser"))
      {
         displayErrorMessage("ErrorLoggingInAsXInvalidAccountNameOrPassword", new Object[]
                                                                                          { e
                                                                                                    .getParams()
                                                                                                    .getChild(
                                                                                                          0)
                                                                                                    .stringValue() });
         // clear the password field
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // Runs on the event thread. The password is cleared after a rejected login so it is
               // not resubmitted.
               _password.setText(null);
            }
         });

         // turn the login button back on
         _loginButton.setEnabled(true);
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
      else
      // couldn't log into server
      {
         displayErrorMessage("ErrorConnectingToX", new Object[]
                                                                    { _connectedHostname });
      }
   }

   /**
    * handles events from rules to the server.
    * 
    * @param ruleName rule to process
    * @param parms list of rule parameters.
    * @param result return element from the rule
    */
   public void
   ruleSucceeded(String ruleName, ListElem parms, Element result)
   {
      // Only the first two dot-separated parts of the object model version and of the granite
      // version must match. For example, server 3.1.7 and client 3.1.2 match, but 3.2.0 against
      // 3.1.0 does not. A server version with a single part counts as a mismatch.
      if (ruleName.equals("version"))
      {
         // check for mismatch in grantie/djh version and mvp version
         ConfigResource config = ConfigResourceManager.getConfigResource("MarkVision");
         String serverDjhVersion;
         if (result.hasChild("objectModel"))
            serverDjhVersion = result.getChild("objectModel").stringValue();
         else
            serverDjhVersion = _labels.getString("Unknown");

         String clientDjhVersion = config.getValue("ServerVersion.ObjectModel");
         StringTokenizer djhStringTok = new StringTokenizer(serverDjhVersion, ".");
         StringTokenizer clientDjhStringTok = new StringTokenizer(clientDjhVersion, ".");
         String serverGraniteVersion;
         if (result.hasChild("granite"))
            serverGraniteVersion = result.getChild("granite").stringValue();
         else
            serverGraniteVersion = _labels.getString("Unknown");

         String clientGraniteVersion = config.getValue("ServerVersion.Granite");
         StringTokenizer graniteStringTok = new StringTokenizer(serverGraniteVersion, ".");
         StringTokenizer clientGraniteStringTok = new StringTokenizer(clientGraniteVersion, ".");

         // When the server sends no version, the localized "Unknown" label is tokenized and
         // compared like a version.
         if (djhStringTok.nextToken().equals(clientDjhStringTok.nextToken()))
         {
            if (djhStringTok.hasMoreTokens()
                  && djhStringTok.nextToken().equals(clientDjhStringTok.nextToken()))
            {
               if (graniteStringTok.nextToken().equals(clientGraniteStringTok.nextToken()))
               {
                  if (graniteStringTok.hasMoreTokens()
                        && graniteStringTok.nextToken().equals(clientGraniteStringTok.nextToken()))
                  {
                     // Only a full match continues to account lookup and plugin discovery. Every
                     // other branch builds the same VersionSyncDialog, naming the versions of the
                     // part that differed.
                     _versionMismatch = false;
                     _conduit.callRule("GetAccounts", new ListElem(), this);
                     
                     // Find all the client components (if any) in the list of
                     // plugins.
                     getPlugins(result);
                  }
                  else
                  {
                     _versionMismatch = true;

                     _versionSyncDialog = new VersionSyncDialog(_conduit, this,
                           MessageFormat.format(
                                 _labels.getString("ErrorConnectingToX"), _connectedHostname),
                           MessageFormat.format(
                                 _labels.getString("WrongGraniteVersion"), clientGraniteVersion,
                                 serverGraniteVersion), serverDjhVersion, clientDjhVersion);
                  }
               }
               else
               {
                  _versionMismatch = true;

                  _versionSyncDialog = new VersionSyncDialog(_conduit, this,
                        MessageFormat.format(
                              _labels.getString("ErrorConnectingToX"), _connectedHostname),
                        MessageFormat.format(
                              _labels.getString("WrongGraniteVersion"), clientGraniteVersion,
                              serverGraniteVersion), serverDjhVersion, clientDjhVersion);
               }
            }
            else
            {
               _versionMismatch = true;
   
               _versionSyncDialog = new VersionSyncDialog(_conduit, this,
                     MessageFormat.format(
                           _labels.getString("ErrorConnectingToX"), _connectedHostname),
                     MessageFormat.format(
                           _labels.getString("WrongGraniteVersion"), clientDjhVersion,
                           serverDjhVersion), serverDjhVersion, clientDjhVersion);
            }
         }
         else
         {
            _versionMismatch = true;
   
            _versionSyncDialog = new VersionSyncDialog(_conduit, this,
                  MessageFormat.format(
                        _labels.getString("ErrorConnectingToX"), _connectedHostname),
                  MessageFormat.format(
                        _labels.getString("WrongGraniteVersion"), clientDjhVersion,
                        serverDjhVersion), serverDjhVersion, clientDjhVersion);
         }
      }
      else // one of the accounts rules
      if (ruleName.equals("GetAccounts"))
      {
         // remeber the accounts object name
         _accountsObjectName = result.stringValue();
         // The result of getUsers reaches methodSucceeded, which ignores it. Only a failure
         // produces a visible effect.
         _conduit.callMethod(_accountsObjectName, "getUsers", new ListElem(), this);
      }
      else if (ruleName.equals("SetCurrentUser"))
      {
         // attempted to login successfully
         String state = "";

         // The "state" child decides success. A "message" child on success carries the password
         // expiry notice.
         if (result.getChild("state").booleanValue())
         {
            // user is logged in
            if (result.hasChild("message"))
            {
               String message = result.getChild("message").stringValue();

               // The message holds the number of days until the password expires,
               // surrounded by fixed text: strip the 41 char prefix and the 6 char suffix
               message = message.substring(32 + 9, message.length() - 6).trim();
               JOptionPane.showMessageDialog(this, MessageFormat.format(_labels
                     .getString("ChangePasswordCurrentPasswordWillExpireInXDay(s)"),
                     new Object[]
                                { message }), _labels.getString("Warning"),
                     JOptionPane.WARNING_MESSAGE);
            }

            setLoggedIn(true);
         }
         else
         {
            // couldn't login for some reason...reason is in type/message key. Now separating LDAP
            // specific error types to be concatenated with LDAP basic error message string
            String errMessage = result.getChild("message").stringValue();
            // The three error keys below get a heading taken from the key without its "Verify"
            // prefix. For example, "VerifyLDAPAuthenticationParams" looks up the label
            // "LDAPAuthenticationParams". These errors do not clear the password field.
            if (errMessage.equals("VerifyLDAPAuthenticationParams")
                  || errMessage.equals("VerifyLDAPAuthenticationServer")
                  || errMessage.equals("VerifyKerberosAuthentication"))
            {
               JOptionPane.showMessageDialog(this, _labels.getString(errMessage.substring("Verify"
                     .length())) +
				   				" "+_labels.getString("Error")+" : \n" +
               		_labels.getString(errMessage) + "\n" +_labels.getString("ContactMVPAdministrator") ,
                      _labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
            else
            {
               JOptionPane.showMessageDialog(this, _labels.getString(errMessage), _labels
               		                            .getString("Error"), JOptionPane.ERROR_MESSAGE);

               // clear the password field
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     _password.setText(null);
                  }
               });
            }
         }

         // turn the login button back on
         _loginButton.setEnabled(true);
         // Reached after both accepted and rejected logins, undoing the wait cursor and button
         // disabling done when Login was clicked.
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
   }

   /*
    * Initialize the gui
    */
   void initializeGui()
   {
      try
      {
         setIconImage(ImageLoader.getImage(_frameIcon));
      }
      catch (IOException ioe)
      {
         System.err.println("Error loading Login dialog image: " + ioe.getMessage());
      }

      // Closing is handled by hand. It wakes the _sync waiters without setting the logged-in flag,
      // so they see isLoggedIn() false.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent e)
         {
            synchronized (_sync)
            {
               _sync.notifyAll();
            }

         }
      });

      setResizable(false);
      setTitle(_labels.getString("Login"));
      JPanel cp = (JPanel) getContentPane();
      cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
      cp.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

      try
      {
         JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
         // A missing splash image is only logged, and the window is built without it.
         p.add(new MVPLabel(new ImageIcon(ImageLoader.getImage(_splashIcon)), "SplashImage"));
         cp.add(p);
      }
      catch (IOException ioe)
      {
         System.err.println("Error loading Login dialog image: " + ioe.getMessage());
      }
   }

   /*
    * creates a panel for entering the account account and password
    */
   void createAccountPasswordPanel(boolean accountsExist)
   {
      JPanel p = new JPanel(new GridBagLayout());
      p.setBackground(Color.white);
      p.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(0, 0, 5, 5);
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.gridx = 0;
      gbc.gridy = 0;
      _accountLabel = new MVPLabel("AccountNameLabel", _account);
      // When no accounts exist, both fields and their labels are disabled.
      _accountLabel.setEnabled(accountsExist);
      p.add(_accountLabel, gbc);
      gbc.weightx = 1.0;
      gbc.gridx = 1;
      _account.setEnabled(accountsExist);
      p.add(_account, gbc);
      gbc.weightx = 0.0;
      // The password row takes all spare vertical space, which keeps both rows packed at the top.
      gbc.weighty = 1.0;
      gbc.gridx = 0;
      gbc.gridy = 1;
      _passwordLabel = new MVPLabel("Password", _password);
      _passwordLabel.setEnabled(accountsExist);
      p.add(_passwordLabel, gbc);
      gbc.weightx = 1.0;
      gbc.gridx = 1;
      _password.setEnabled(accountsExist);
      p.add(_password, gbc);
      ((JPanel) getContentPane()).add(p);
   }

   /*
    * Create a panel that holds the login and cancel buttons
    */
   void createButtonPanel()
   {
      // create the login button
      // attempt to connect when clicked

      JPanel p = new JPanel(new GridBagLayout());
      p.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.SOUTHEAST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = new Insets(0, 5, 0, 0);
      // Login starts enabled only if the account field already holds non-blank text.
      _loginButton.setEnabled(_account.getText().trim().length() > 0);
      _loginButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The button stays disabled until a SetCurrentUser reply arrives in ruleSucceeded or ruleFailed,
            // which prevents a second submission while the first is pending.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            _loginButton.setEnabled(false);
            onLogin();
            _account.requestFocus();
         }
      });
      gbc.weightx = 1.0;
      gbc.gridx = 0;
      gbc.gridy = 0;
      p.add(_loginButton, gbc);

      // disable connect button when account field is empty
      _account.getDocument().addDocumentListener(new DocumentListener()
      {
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
            // Any edit of the account name re-evaluates the button and clears the password, so a
            // password is never sent with a different account.
            _loginButton.setEnabled(_account.getText().trim().length() > 0);

            // clear the password field
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  _password.setText(null);
               }
            });
         }
      });

      _cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Cancel only wakes the waiters. The logged-in flag stays false.
            synchronized (_sync)
            {
               _sync.notifyAll();
            }
         }
      });

      gbc.weightx = 0.0;
      gbc.gridx = 1;
      p.add(_cancelButton, gbc);

      // add button panel
      ((JPanel) getContentPane()).add(p);
   }

   /**
    * Get the Client Plug-In list.
    * 
    * @return List The list of Client plug-ins retrieved from the server.
    */
   List getClientPlugins()
   {
      return _clientPlugins;
   }

   /**
    * Get the Conduit
    * 
    * @return the conduit
    */
   public Conduit
   getConduit()
   {
      return _conduit;
   }

   /**
    * Gets the servers IP address, username, password, flags, etc that the client used to log into
    * the server.
    * 
    * @return a list that contains: <br>
    * [0] - hostname of the server <br>
    * [1] - account name entered by the user <br>
    * [2] - password entered by the user <br>
    * [3] - true if protocol tracing should be enabled, otherwise false <br>
    * [4] - true if web protocol logging should be enabled, otherwise false <br>
    * [5] - windows frame icon to display <br>
    * [6] - splash screen image to display
    */
   public List
   getLoginParms()
   {
      // The index order is part of the contract documented above. Note that tracing comes before
      // logging here, the reverse of the constructor order. The password is returned as a plain
      // String.
      List loginParms = new ArrayList(7);
      loginParms.add(_connectedHostname);
      loginParms.add(_account.getText());
      loginParms.add(String.valueOf(_password.getPassword()));
      loginParms.add(Boolean.valueOf(_tracing));
      loginParms.add(Boolean.valueOf(_logging));
      loginParms.add(_frameIcon);
      loginParms.add(_splashIcon);

      return loginParms;
   }

   /**
    * Attempt to log into the server
    */
   void onLogin()
   {
      // Asynchronous: the outcome arrives in ruleSucceeded or ruleFailed with the rule name
      // "SetCurrentUser". The password travels wrapped in a HiddenStringElem.
      _conduit.callRule("SetCurrentUser",
            new ListElem().add(_account.getText()).add(
                  new HiddenStringElem(String.valueOf(_password.getPassword()))), this);
   }

   /**
    * Return true if the user successfully logged in
    * 
    * @return <code>true</code> if a user logged in successfully
    */
   public boolean
   isLoggedIn()
   {
      return _loggedIn;
   }
   
   /**
    * True if the user successfully logged in
    * 
    * @param loggedIn <code>true</code> if a user logged in successfully
    */
   void
   setLoggedIn(boolean loggedIn)
   {
      // The flag is set before notifying, so woken waiters read the new value.
      _loggedIn = loggedIn;
      synchronized (_sync)
      {
         _sync.notifyAll();
      }
   }

   /**
    * Parses the error description generated for a exceeded MVP connection error.
    * 
    * @param errorDescription the description provided by the error handler for the error thrown.
    * @param errorExpected the exception text expected to retrieve. If this text is in the error
    *           description something different to the default text can be retrieved.
    * @return the formatted message, or an empty string if the error can't be handled.
    */
   String
   parseErrorMessage(String errorDescription, String errorExpected)
   {
      String retVal = "";
      // Example: "error MaxNonLocalSessionReached 5" yields "5", which is formatted into the
      // ExceedMaxClientCount label. If the marker is absent, or errorExpected is not
      // EXCEED_MAX_CLIENT_COUNT_ERROR, the result is "".
      int errorFoundAt = errorDescription.indexOf("MaxNonLocalSessionReached");

      // Only handle the error if it is found and matches the text expected.
      if (errorFoundAt >= 0
            && errorExpected.equals(AbstractServerLoginDialog.EXCEED_MAX_CLIENT_COUNT_ERROR))
      {
         errorDescription = errorDescription.substring(errorFoundAt);
         errorDescription = errorDescription.substring("MaxNonLocalSessionReached".length());
         errorDescription = errorDescription.trim();

         retVal = MessageFormat.format(_labels.getString("ExceedMaxClientCount"), errorDescription);  
      }

      return retVal;
   }

   /**
    * displays an error message using JOptionPane.showMessageDialog(...);
    * 
    * @param errorKey error key for the error message to display
    * @param errorParams list of error parms to use with the error message
    */
   private void
   displayErrorMessage(String errorKey, Object[] errorParams)
   {
      JOptionPane.showMessageDialog(this, MessageFormat.format(_labels.getString(errorKey),
            errorParams), _labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
   }

   /**
    * This method checks if there are client plug-ins deployed on this server. If there are,
    * enumerate them and collect their client components in the plugin list.
    * 
    * @param result The result of the version rule.
    */
   private void getPlugins(Element result)
   {
      // Without a "plugins" child the previous list is kept unchanged.
      if (result.hasChild("plugins"))
      {
         // Clear the old list.
         _clientPlugins.clear();

         MapElem mapping = new MapElem();
         MapElem plugins = (MapElem) result.getChild("plugins");

         // Get the list of plugins.
         Enumeration pluginList = plugins.getChildren();

         // Sort it.
         SortedLinkedList temp = new SortedLinkedList();

         // Iterate over the plugin list.
         while (pluginList.hasMoreElements())
         {
            MapElem currentPlugin = (MapElem) pluginList.nextElement();

            // Create the new mapping->
            mapping.addChild(currentPlugin.getName(), currentPlugin);
            // Plugin names are collected in sorted order, so components are added grouped by
            // plugin name, not in server order.
            temp.add(currentPlugin.getName());
         }

         // Enumerate through the map
         for (int index = 0; index < temp.size(); index++)
         {
            MapElem pluginSpecifics = (MapElem) mapping.getChild((String) temp.get(index));

            try
            {
               // A plugin lacking "components" or "mvp_client" throws NoSuchElementException and
               // is skipped. Plugins already added are kept.
               MapElem components = (MapElem) pluginSpecifics.getChild("components");

               ListElem mvpClient = (ListElem) components.getChild("mvp_client");

               // Now enumerate these components and add them to the list.
               Enumeration enumerator = mvpClient.getChildren();

               // Enumerate the client stuff.
               while (enumerator.hasMoreElements())
               {
                  StringElem currentComponent = (StringElem) enumerator.nextElement();

                  // Push the current component onto the list.
                  _clientPlugins.add(currentComponent.stringValue());
               }
            }
            catch (NoSuchElementException nsee)
            {
               // If there are no client portions in the list, this is ok. Do nothing.
            }
         }
      }
   }

}
