package com.dranotia.clientui.device.printer.statistics;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// The email address configuration screen.
public class EmailSettings extends MVPanel implements ScheduledService {

  /**
   * _initialData stays null unless the HashMap constructor finds an "InitialData" entry. In that
   * case initialize() loads the form from it and never queries the back-end.
   */
  JTextField      _SMTPServer;
  JTextField      _emailAddress;
  JTextField      _fromAddress;
  JTextField      _ccAddress;
  JTextField      _userID;
  JPasswordField  _password;
  Element         _initialData;


  private final static String BLANK_STRING = "";


  /**
   * Builds a three-column grid with one row per field: label, field, help button. Every edit to a
   * field reports completeness as event 10 when isComplete() holds, otherwise 9.
   */
  public EmailSettings(final OutputConduit conduit)
  {
    super(conduit);

    // The panel that contains the email configuration fields.
    JPanel pnlEmailConfig = new JPanel();
    pnlEmailConfig.setLayout(new GridBagLayout());
    pnlEmailConfig.setBorder(BorderFactory.createEmptyBorder(0,5,5,5));

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 3, 0, 3);
    gbc.weightx = 0.5;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.EAST;

    // The SMTP server config field.
    _SMTPServer = new JTextField(BLANK_STRING, 15);
    pnlEmailConfig.add(new MVPLabel("SMTPServer", _SMTPServer), gbc);
    gbc.gridx++;
    pnlEmailConfig.add(_SMTPServer, gbc);
    gbc.gridx++;
    pnlEmailConfig.add(new MVPHelpButton(_SMTPServer, "SMTPServer"), gbc);

    // The field for the destination email address.
    gbc.gridy++;
    gbc.gridx = 0;
    _emailAddress = new JTextField(BLANK_STRING, 15);
    pnlEmailConfig.add(new MVPLabel("EmailAddressTo", _emailAddress), gbc);
    gbc.gridx++;
    pnlEmailConfig.add(_emailAddress, gbc);
    gbc.gridx++;
    pnlEmailConfig.add(new MVPHelpButton(_emailAddress, "EmailAddress"), gbc);

    // The field for the from email address.
    gbc.gridy++;
    gbc.gridx = 0;
    _fromAddress = new JTextField(BLANK_STRING, 15);
    pnlEmailConfig.add(new MVPLabel("EmailAddressFrom", _fromAddress), gbc);
    gbc.gridx++;
    pnlEmailConfig.add(_fromAddress, gbc);
    gbc.gridx++;
    pnlEmailConfig.add(new MVPHelpButton(_fromAddress, "From"), gbc);

    // The field for the CC email address (Optional).
    gbc.gridy++;
    gbc.gridx = 0;
    _ccAddress = new JTextField(BLANK_STRING, 15);
    pnlEmailConfig.add(new MVPLabel("CcOptional", _ccAddress), gbc);
    gbc.gridx++;
    pnlEmailConfig.add(_ccAddress, gbc);
    gbc.gridx++;
    pnlEmailConfig.add(new MVPHelpButton(_ccAddress, "CC"), gbc);

    // The field for the SMTP User ID (Optional).
    gbc.gridy++;
    gbc.gridx = 0;
    _userID = new JTextField(BLANK_STRING, 15);
    pnlEmailConfig.add(new MVPLabel("UserIDOptional", _userID), gbc);
    gbc.gridx++;
    pnlEmailConfig.add(_userID, gbc);
    gbc.gridx++;
    pnlEmailConfig.add(new MVPHelpButton(_userID, "SMTPID"), gbc);

    // The field for the SMTP password (Optional).
    gbc.gridy++;
    gbc.gridx = 0;
    _password = new JPasswordField(BLANK_STRING, 15);
    pnlEmailConfig.add(new MVPLabel("PasswordOptional", _password), gbc);
    gbc.gridx++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    pnlEmailConfig.add(_password, gbc);
    gbc.gridx++;
    pnlEmailConfig.add(new MVPHelpButton(_password, "SMTPPassword"), gbc);

    // Restrict what can be typed into the SMTP server field.
    AddressDocument addressDoc = new AddressDocument(true, true, false, false);
    // setDocument replaces the field's document, so the listener below must be attached after this
    // call. Attached earlier, it would sit on the discarded document and never fire.
    _SMTPServer.setDocument(addressDoc);

    _SMTPServer.getDocument().addDocumentListener(new DocumentListener()
    {
      // This method is used if attribute/set style change.
      public void changedUpdate(DocumentEvent e)
      {
        // Edits to the server, To, From and CC fields fire event 2 before the completeness event.
        // User ID and password edits fire only the completeness event.
        eventOccurred(this, new String(_labels.getString("EmailSettings")), MVEventListener.EVENT_DIRTY);
        eventOccurred(this, new String(_labels.getString("EmailSettings")),
            (isComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));
      }

      // Gives notification of insertion.
      public void insertUpdate(DocumentEvent e) { changedUpdate(e); }

      // Gives notification of removal.
      public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
    });

    _emailAddress.getDocument().addDocumentListener(new DocumentListener()
    {
      // This method is used if attribute/set style change.
      public void changedUpdate(DocumentEvent e)
      {
        eventOccurred(this, new String(_labels.getString("EmailSettings")), MVEventListener.EVENT_DIRTY);
        eventOccurred(this, new String(_labels.getString("EmailSettings")),
            (isComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));
      }

      // Gives notification of insertion.
      public void insertUpdate(DocumentEvent e) { changedUpdate(e); }

      // Gives notification of removal.
      public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
    });

    _fromAddress.getDocument().addDocumentListener(new DocumentListener()
    {
      // This method is used if attribute/set style change.
      public void changedUpdate(DocumentEvent e)
      {
        eventOccurred(this, new String(_labels.getString("EmailSettings")), MVEventListener.EVENT_DIRTY);
        eventOccurred(this, new String(_labels.getString("EmailSettings")),
            (isComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));
      }

      // Gives notification of insertion.
      public void insertUpdate(DocumentEvent e) { changedUpdate(e); }

      // Gives notification of removal.
      public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
    });

    _ccAddress.getDocument().addDocumentListener(new DocumentListener()
    {
      // This method is used if attribute/set style change.
      public void changedUpdate(DocumentEvent e)
      {
        eventOccurred(this, new String(_labels.getString("EmailSettings")), MVEventListener.EVENT_DIRTY);
        eventOccurred(this, new String(_labels.getString("EmailSettings")),
            (isComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));
      }

      // Gives notification of insertion.
      public void insertUpdate(DocumentEvent e) { changedUpdate(e); }

      // Gives notification of removal.
      public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
    });

    _userID.getDocument().addDocumentListener(new DocumentListener()
    {
      // This method is used if attribute/set style change.
      public void changedUpdate(DocumentEvent e)
      {
        eventOccurred(this, new String(_labels.getString("EmailSettings")),
            (isComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));
      }

      // Gives notification of insertion.
      public void insertUpdate(DocumentEvent e) { changedUpdate(e); }

      // Gives notification of removal.
      public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
    });

    _password.getDocument().addDocumentListener(new DocumentListener()
    {
      // This method is used if attribute/set style change.
      public void changedUpdate(DocumentEvent e)
      {
        eventOccurred(this, new String(_labels.getString("EmailSettings")),
            (isComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));
      }

      // Gives notification of insertion.
      public void insertUpdate(DocumentEvent e) { changedUpdate(e); }

      // Gives notification of removal.
      public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
    });

    // Add the email configuration panel to the screen.
    setLayout(new GridBagLayout());
    GridBagConstraints gbcMain = new GridBagConstraints();
    gbcMain.anchor = GridBagConstraints.NORTHWEST;
    gbcMain.fill = GridBagConstraints.NONE;
    gbcMain.weightx = 1;
    gbcMain.weighty = 1;
    gbcMain.insets = new Insets(10, 3, 3, 3);
    gbcMain.gridx = 0;
    gbcMain.gridy = 0;
    add(pnlEmailConfig, gbcMain);
  }

  /**
   * configData must not be null. Without an "InitialData" entry the panel loads its values from
   * the back-end in initialize().
   */
  public EmailSettings(final OutputConduit conduit, final HashMap configData)
  {
    this(conduit);

    if (configData.containsKey("InitialData"))
    {
      _initialData = (Element)configData.get("InitialData");
    }
  }


  // ScheduledService Interface
  public Element getRunData()
  {
    // Wraps the form under "emailConfig", the same key initialize() reads from _initialData. Run
    // data passed back in as initial data therefore restores the form.
    MapElem map = (MapElem)getData();
    MapElem run_data = new MapElem();
    run_data.addChild("emailConfig", map);
    return run_data;
  }


  public void initialize()
  {
    if (_initialData != null)
    {
      // setData changes Swing fields, so it is queued on the event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          setData(_initialData.getChild("emailConfig"));
        }
      });
    }
    else try
    {
      // Call the back-end to get the current address configuration.
      MapElem query = new MapElem();
      query.addChild("name", new StringElem("emailConfig"));
      // The rule call runs on the calling thread; only setData moves to the event thread. On a
      // RuleException the fields keep their current contents.
      final Element data = _conduit.callRule("CallService",
                                             new ListElem().add("Statistics")
                                                           .add("Configure")
                                                           .add(new ListElem().add("Get")
                                                                              .add(query)));
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          setData(data);
        }
      });
    }
    catch (RuleException ex) { }
  }

  /**
   * Event 3 is fired at once, before the posted initialize() has reloaded the fields.
   */
  public void refresh()
  {
    // This method is asynchronous. We generate a new thread for it.
    _conduit.post(new Runnable()
    {
      public void run() { initialize(); }
    });

    // Notify registered UIs that a refresh has occurred.
     eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }

  // MVPanel Interface
  // Enable/Disable the entire page.
  public void setEnabled(boolean isEnabled)
  {
     super.setEnabled(isEnabled);
    _SMTPServer.setEnabled(isEnabled);
    _emailAddress.setEnabled(isEnabled);
    _fromAddress.setEnabled(isEnabled);
    _ccAddress.setEnabled(isEnabled);
    _userID.setEnabled(isEnabled);
    _password.setEnabled(isEnabled);
  }

  public void synchronize(final SynchronizationListener listener)
  {
    // Invalid data fails the listener right away and nothing is sent. Otherwise the outcome is
    // reported from the posted task, and event 3 is broadcast without waiting for it.
    if (hasValidData())
    {
       // The form is read here, on the calling thread, so the values sent are those at call time,
       // not those when the posted task runs.
       final MapElem data = new MapElem();
       data.addChild("name", new StringElem("emailConfig"));
       data.addChild("data", getData());

      // This method is asynchronous. We generate a new thread for it.
      _conduit.post(new Runnable()
      {
        public void run()
        {
          try
          {
            // Call the back-end to set the current address configuration.
            _conduit.callRule("CallService",
                new ListElem().add("Statistics")
                              .add("Configure")
                              .add(new ListElem().add("Set")
                                                 .add(data)));
            listener.synchronizationSucceeded(EmailSettings.this);
          }
          catch (RuleException e)
          {
            listener.synchronizationFailed(EmailSettings.this);
          }
        }
      });

      // Broadcast the refresh message.
      eventOccurred(this,
                 new String(_labels.getString("EmailSettings")),
                 MVEventListener.EVENT_CLEAN);

    }
    else listener.synchronizationFailed(this);
  }

  /**
   * Checks server, To, From and CC in that order and reports only the first failure. An empty CC
   * field is accepted. The dialog is queued on the event thread, so the result returns without
   * waiting for the user.
   */
  public boolean hasValidData()
  {
    boolean shouldSave = true;
    String errorMessage = BLANK_STRING;

    // Get the email data from the form.
    MapElem data = (MapElem)getData();

    // Verify the data
    // Use JOptionDialog box to inform user of fault.
    if (!isValidServer(data.getChild("smtpServer").stringValue()))
    {
      shouldSave = false;
      errorMessage = _labels.getString("PleaseEnterValidSMTP");
    }
    else if (!isValidEmail(data.getChild("emailTo").stringValue()))
    {
      shouldSave = false;
      errorMessage = _labels.getString("PleaseEnterValidEmailAddress");
    }
    else if (!isValidEmail(data.getChild("emailFrom").stringValue()))
    {
      shouldSave = false;
      errorMessage = _labels.getString("PleaseEnterValidFromAddress");
    }
    else if (new String(data.getChild("ccList").stringValue()).length() > 0
          && !isValidEmailList(data.getChild("ccList").stringValue()))
    {
      shouldSave = false;
      errorMessage = _labels.getString("PleaseEnterValidCcAddress");
    }

    if (!shouldSave)
    {
      final String errorMsg = errorMessage;
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          JOptionPane.showMessageDialog(  EmailSettings.this, errorMsg,
                                          VisualProxy._labels.getString("ErrorApplyingEmailChanges"),
                                          JOptionPane.ERROR_MESSAGE);
        }
      });
    }
    return shouldSave;
  }

  protected Element getData()
  {
    MapElem data = new MapElem();
    data.addChild("smtpServer", new StringElem(_SMTPServer.getText()));
    data.addChild("emailTo", new StringElem(_emailAddress.getText()));
    data.addChild("emailFrom", new StringElem(_fromAddress.getText()));
    data.addChild("ccList", new StringElem(_ccAddress.getText()));
    data.addChild("user", new StringElem(_userID.getText()));
    data.addChild("password", new StringElem(String.valueOf(_password.getPassword())));
    return data;
  }

  protected void setData(Element data_arg)
  {
    _SMTPServer.setText(data_arg.getChild("smtpServer").stringValue());
    _emailAddress.setText(data_arg.getChild("emailTo").stringValue());
    _fromAddress.setText(data_arg.getChild("emailFrom").stringValue());
    _ccAddress.setText(data_arg.getChild("ccList").stringValue());
    _userID.setText(data_arg.getChild("user").stringValue());
    _password.setText(data_arg.getChild("password").stringValue());

    // Fires the refresh event, then recomputes completeness. The setText calls above also trigger
    // each field's listener.
    eventOccurred(this, new String(_labels.getString("EmailSettings")), MVEventListener.EVENT_CLEAN);
    eventOccurred(this, new String(_labels.getString("EmailSettings")),
      (isComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE));
  }

  // True when the required fields have plausible lengths.
    private  boolean isComplete()
    {
        // More than 5 characters means at least 6, the same minimum isValidEmail enforces. The
        // server only needs to be non-empty.
        if(_emailAddress.getText().length() > 5 &&
           _fromAddress.getText().length() > 5 &&
           _SMTPServer.getText().length() > 0)
            return true;

        return false;
    }

  /**
   * This method tests the string passed to it to verify tht it is a valid Email Address
   * by matching it's syntax with the following criteria and trying to detect common mistakes
   * made.
   * 1. Detect invalid characters
   * 2. Detemine whether there is a domain name and a user name
   * 3. Assesses whether the domain name contains atleast one period'.'
   *
   * @param address   the email address to be tested
   *
   * @return
   *          true if the address is valid else false
   */

  private boolean isValidEmail(String address)
  {
      String testAddress = address.trim();

      // At least six characters, an '@', and none of the rejected characters or sequences.
      if (    testAddress.length() < 6 ||
              testAddress.indexOf("@") == -1 ||
              testAddress.indexOf(",") != -1 ||
              testAddress.indexOf("#") != -1 ||
              testAddress.indexOf("!") != -1 ||
              testAddress.indexOf(" ") != -1 ||
              testAddress.indexOf("..") != -1 ||
              testAddress.indexOf("@.") != -1 )
        {
            return false;
        }

        if (    testAddress.lastIndexOf('@') > testAddress.length() - 5 ||

              testAddress.lastIndexOf('.') > testAddress.length() - 3 ||

              testAddress.lastIndexOf('.') < testAddress.length() - 4 ||

              testAddress.indexOf("@") != testAddress.lastIndexOf("@"))
        {
            return false;
        }

        // An '@' at index 0 passes the checks above, so an empty user part is rejected here.
        if(testAddress.startsWith("@") || testAddress.endsWith("@"))
            return false;


      return true;
  }





  // This function validates a list of email ids.
    private boolean isValidEmailList(String list)
    {
      StringTokenizer st = new StringTokenizer(list.trim(),",");
      String address = BLANK_STRING;

      while(st.hasMoreTokens())
      {
          address = st.nextToken().trim();
          if(!isValidEmail(address)) return false;
      }
      return true;
    }

    // This function checks for invalid characters and simple syntax for server Id
    private boolean isValidServer(String server)
    {
        String testServer =  server.trim().toLowerCase();

        // Any of these characters anywhere rejects the name. Dots are allowed unless doubled,
        // leading or trailing.
        char []invalidChars = {'\"','/','\\',';',',',':','*','?','~','[',']','>','<','|','+',' ','!','@','#','$','%','^','&','(',')','+'};
        for(int i=0;i<invalidChars.length;i++)
        {
            if(testServer.indexOf(invalidChars[i]) != -1) return false;
        }

        if( testServer.indexOf("..") != -1 ||
            testServer.startsWith(".") ||
            testServer.endsWith("."))

        return false;
        else
        return true;
    }
}
