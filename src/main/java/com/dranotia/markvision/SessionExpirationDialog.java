/*
 * Asks the user to re-enter a password once the session has expired, then re-authenticates over
 * the conduit. The constructor resolves the user name first, trying the current user and then
 * falling back to the administrator account, and only then builds a modal screen. Pressing OK
 * hands a SetCurrentUser call to the conduit's posted work, so the blocking rule never runs on the
 * event thread. Cancel and window close both route through onDialogClose.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.HiddenStringElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionExpirationDialog extends MVPDialog
{
  /**
   * The log
   */
  private final Log LOG = LogFactory.getLog(SessionExpirationDialog.class);
  /**
   * A parent frame
   */
  private final AbstractMvpClientFrame _frame;
  /**
   * A password field
   */
  private JPasswordField _password = new JPasswordField(17);
  /**
   * The name of the current user, or of the administrator as a fallback.
   */
  private String _currentUserName;
  /**
   * A conduit.
   */
  private OutputConduit _conduit;

  public SessionExpirationDialog(AbstractMvpClientFrame frame, OutputConduit conduit)
  {
    super(frame);
    _frame = frame;
    _conduit = conduit;
    String accountsId = null;
    try
    {
      // GetCurrentUser returns an object id, and getName is then called on that id; only a
      // RuleException from either call leads to the administrator fallback.
      Element currentUser = _conduit.callRule("GetCurrentUser");
      _currentUserName = _conduit.callMethod(currentUser.stringValue(), "getName").stringValue();
    }
    catch (RuleException re)
    {
      try
      {
        accountsId = _conduit.callRule("GetAccounts").stringValue();
        Element admin = _conduit.callMethod(accountsId, "getAdmin");
        _currentUserName = _conduit.callMethod(admin.stringValue(), "getName").stringValue();
      }
      catch (RuleException re1)
      {
        // If the fallback also fails, _currentUserName keeps its prior value, which is null, and
        // that value is what onOk later sends to SetCurrentUser.
        LOG.debug("SessionExpirationDialog() - Administrator Login Failed", re1.getDetail());
      }
      catch (MethodException me1)
      {
        LOG.debug("SessionExpirationDialog() - Administrator Login Failed" + me1.getDetail());
      }
    }
    catch (MethodException me)
    {
      // A MethodException here skips the administrator fallback entirely and is only logged.
      if (LOG.isDebugEnabled())
      {
        LOG.debug("SessionExpirationDialog() - Method Call Failed: " + me.getMessage());
      }
    }
    // The screen is built whether or not a user name was found.
    buildScreen();
  }

  /**
   * Shut down the frame when the dialog is closed.
   */
  public void onDialogClose()
  {
    // Closing this dialog ends the whole client frame, not just the dialog.
    _frame.shutDown();
  }

  /**
   * Setup a screen.
   */
  private void buildScreen()
  {
    // Display the Relevant Message
    setTitle(MarkVisionFrame.LABELS.getString("EnterPassword"));
    setModal(true);
    setResizable(false);

    MVPLabel labelMsg = new MVPLabel("CurrentSessionExpiredReenterPassword");

    JPanel messagePanel = new JPanel(new FlowLayout());
    messagePanel.add(labelMsg);

    MVPLabel passwordLabel = new MVPLabel("Password", 11, _password);
    JPanel passwordPanel = new JPanel(new FlowLayout());
    passwordPanel.add(passwordLabel);
    passwordPanel.add(_password);

    MVPButton ok = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
    ok.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onOk();
      }
    });

    MVPButton cancel = new MVPButton("Cancel", MVPButton.CANCEL_BUTTON);
    cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onDialogClose();
      }
    });

    JPanel buttonPanel = new JPanel(new FlowLayout());
    buttonPanel.add(ok);
    buttonPanel.add(cancel);

    JPanel content = (JPanel) getContentPane();
    content.setLayout(new BorderLayout());
    content.add(messagePanel, BorderLayout.NORTH);
    content.add(passwordPanel, BorderLayout.CENTER);
    content.add(buttonPanel, BorderLayout.SOUTH);

    pack();
    setLocationRelativeTo(_frame);
  }

  private void onOk()
  {
    // The wait cursor is set on the event thread here and cleared later by a runnable queued from
    // the conduit thread.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    _conduit.post(new Runnable()
    {
      public void run()
      {
        try
        {
          // The char array from the password field is turned into a String and wrapped in
          // HiddenStringElem before being passed as the rule's second argument.
          Element setUserResult = _conduit.callRule("SetCurrentUser",
                                                    new ListElem().add(_currentUserName).add( new HiddenStringElem( String.valueOf( _password.getPassword()))));
          // A true state closes the dialog and restarts the session timeout. A false state asks
          // again; a rule failure shuts the frame down.
          boolean userRemoved = setUserResult.getChild("state").booleanValue();
          if (userRemoved)
          {
            // Hide and dispose are queued to the Swing thread, while setupSessionTimeout below
            // runs directly on the conduit thread.
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                SessionExpirationDialog.this.hide();
                SessionExpirationDialog.this.dispose();
              }
            });
            _frame.setupSessionTimeout(_conduit);
          } 
          else
          {
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                displayBadPasswordDialog();
              }
            });
          }
          // The cursor reset is queued after the close or bad-password runnable, so it runs after
          // that runnable in event-queue order.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
          });
        }
        catch (RuleException re)
        {
          // This runs on the conduit thread, not the event thread, and shuts the frame down
          // without clearing the wait cursor.
          onDialogClose();
        }
      }
    });
  }
  private void displayBadPasswordDialog()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    // The modal dialog is hidden while the error box is shown, and show() then redisplays it so
    // the user can try again; show() on a modal dialog blocks until it is closed again.
    hide();
    JOptionPane.showMessageDialog(_frame, MarkVisionFrame.LABELS.getString("PasswordDoesNotMatch"),
                                  MarkVisionFrame.LABELS.getString("Error"), JOptionPane.ERROR_MESSAGE);
    show();
  }
}
