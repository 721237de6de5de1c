package com.dranotia.markvision;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.util.MVPButton;

import core.Element;
import core.HiddenStringElem;
import core.ListElem;

import java.awt.Toolkit;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Connects to one server, checks its version and, when it has users, asks for an account and
 * password.
 */
class SingleServerLoginDialog extends AbstractServerLoginDialog implements MethodListener, RuleListener
{

  public SingleServerLoginDialog(String connectHostName, boolean sslRequired, boolean sslClientAuth, String initPwdAccountText, 
                                 String initPwdCloseButtonText, boolean autoLogin, String sessionLoginName, String sessionPassword )
  {
    super(sslRequired, sslClientAuth, initPwdAccountText, initPwdCloseButtonText);

    // Auto-login pre-fills the fields, with null names or passwords taken as empty.
    if( autoLogin )
    {
      _autoLogin = true;
      _account.setText( sessionLoginName == null ? "" : sessionLoginName);
      _password.setText( sessionPassword == null ? "" : sessionPassword);
    }

    // Set the hostname we connected to so others can query our instance...
    //
    _connectedHostname = connectHostName;

    String extra = "";

    // Any failure while connecting or sending the version rule falls through to the error box at
    // the end, with a reason line appended.
    try
    {
      // Try to establish a connection with the server
      //
      _conduit = new Conduit(_connectedHostname, sslRequired, sslClientAuth, "SSLCoreService");

      // Check the server version first
      //
      _conduit.callRule("version", new ListElem(), this);

      // The real work is done once the conduit returns.
      //
      synchronized (_sync)
      {
        try
        {
          // Blocks the constructing thread until _sync is notified; an interrupt is treated the
          // same way. The dialog is then disposed on the event thread and the error box is
          // skipped.
          _sync.wait();
        }
        catch (InterruptedException ex)
        {
        }

        SwingUtilities.invokeLater(new Runnable()
        {

          public void run()
          {
            dispose();
          }
        });

        return;
      }

    }
    catch (UnknownHostException uhe)
    {
      extra = "\n" + _labels.getString("UnknownHost");
    }
    catch (ConnectException ce)
    {
      extra = "\n" + _labels.getString("ConnectionRefused");
    }
    catch (RemoteException re)
    {
      String msg = re.getMessage();
      try
      {
        // Keeps the text from "core.ObjectStoreException" onward for parsing. A null message falls
        // back to the generic Error text.
        msg = msg.substring(msg.indexOf("core.ObjectStoreException"));
        extra = "\n" + parseErrorMessage(msg, "Maximum number of non-local sessions reached:");
      }
      catch (NullPointerException npe)
      {
        extra = "\n" + _labels.getString("Error");
      }
      catch (IndexOutOfBoundsException ioe)
      {
        extra = "\n" + _labels.getString("Error");
      }
    }
    catch (Exception rex)
    {
      extra = "\n" + _labels.getString("Error");
    }

    // If you get this far, there was an exception
    JOptionPane.showMessageDialog(this, MessageFormat.format(_labels.getString("ErrorConnectingToX"), new Object[]{ _connectedHostname }) + extra, _labels
        .getString("Error"), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Called when a method call fails.
   * 
   * @param ruleEx The details of the exception
   */
  public void methodFailed(MethodException ruleEx)
  {
    // Any failed method call ends the wait as not logged in.
    super.methodFailed(ruleEx);

    // Stop waiting for the login on a method failure
    setLoggedIn(false);
  }

  /**
   * Called when a method call succeeds and returns some data.
   * 
   * @param id The name of the object the method was called on
   * @param method The name of the method that was called
   * @param arguments The arguments that were passed to the method (may be null if none)
   * @param result The data that the method sent back, typically the name of
   * another object (may be null if none)
   */
  public void methodSucceeded(String id, String method, ListElem arguments, Element result)
  {
    // Call the method on the user object
    if (method.equals("getUsers"))
    {
      // A server with no users is logged into without a prompt.
      if (result.getNumChildren() > 0) // We have users, display the login dialog
      {
        // Auto-login is attempted only with a non-blank account; otherwise the login dialog is
        // shown.
        if (_autoLogin && _account.getText().trim().length() > 0 )
        {
          _conduit.callRule("SetCurrentUser",
                            new ListElem().add(_account.getText()).add( new HiddenStringElem( String.valueOf( _password.getPassword()))),
                            new RuleListener()
                            {
                              public void ruleSucceeded(String name, ListElem arguments, Element result)
                              {
                                // A "message" child means authentication failed. Its value is a
                                // label key, and the application exits with status 1 after showing
                                // it.
                                if( result.hasChild("message") )
                                {
                                  String msg = result.getChild("message").stringValue();
                                  JOptionPane.showMessageDialog(null, _labels.getString(msg), _labels.getString("Error"), JOptionPane.ERROR_MESSAGE);
                                  SwingUtilities.invokeLater(new Runnable(){  public void run(){_password.setText(null);}});
                                  System.exit(1);
                                }
                                // end if - failed to authenticate user
                                setLoggedIn( true );
                              } // end ruleSucceeded()
                              // A failed SetCurrentUser ends the wait as not logged in here;
                              // ruleFailed below leaves this rule to this listener.
                              public void ruleFailed(RuleException ruleEx) { setLoggedIn(false); }
                            });
        } // end if - auto-login enabled and initial account name exists
        else
        {
          initializeGui();

          // Add in the account/password fields
          //
          createAccountPasswordPanel(true);

          // Set the focus
          //
          _account.requestFocus();

          // Add the bottom buttons
          //
          createButtonPanel();
          _loginButton.setType(MVPButton.DEFAULT_BUTTON);

          pack();

          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {// Place the dialog in the center of the screen
              // Runs after pack(), so the real size is used to center the dialog on the screen.
              setLocation((Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width) / 2, (Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height) / 2);
              setVisible(true);
            }
          });
        } // end else - no auto-login
      }
      else
      {
        setLoggedIn(true);
      }
    }
  }

  /**
   * Called when a rule call succeeds and returns some data.
   * 
   * @param ruleID The name of the rule that was called
   * @param arguments The arguments that were passed to the rule (may be null if none)
   * @param result The data that the rule sent back, typically the name of
   * another object (may be null if none)
   */
  @Override
  public void ruleSucceeded(String ruleID, ListElem arguments, Element result)
  {

    // The superclass runs first because the mismatch check below reads _versionMismatch.
    super.ruleSucceeded(ruleID, arguments, result);

    // A version mismatch ends the wait as not logged in.
    if (ruleID.equals("version"))
    {
      if (_versionMismatch)
      {
        setLoggedIn(false);
      }
    }
  }

  /**
   * Called when a rule call fails.
   * 
   * @param ruleEx The details of the exception
   */
  @Override
  public void ruleFailed(RuleException ruleEx)
  {
    super.ruleFailed(ruleEx);

    // A failed SetCurrentUser does not end the wait; every other rule failure does.
    if (!ruleEx.getRule().equals("SetCurrentUser"))
    {
      setLoggedIn(false);
    }

  }

} // end class SingleServerLoginDialog
