/*
 * Lets a user change a print server's device password from a three-field form. initialize must run
 * first: it asks settingManager's GetSettingInfo for general.password and caches that setting's
 * current value and variableInformation. Typing in any field recolours the indicator light, green
 * when the new and confirm entries match, and Apply is enabled only while it is green. onApply
 * checks the length, checks that the new entry differs from the old one and that the old one
 * matches the cache, then reads the setting again. Only then does setPassword send SetSetting, and
 * on SUCCESS it calls initialize again to refresh the cache.
 */
package com.dranotia.clientui.device.password;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.HiddenStringElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SetDevicePassword extends MVPanel implements EventListener, DocumentListener
{
    /**
     * Target string taken from the "Target" property. GetSettingInfo gets it whole as a single
     * typeData entry, while setPassword splits it on ';'.
     */
    String           _printer;

    MVPButton        _applyButton;
    MVPButton        _cancelButton;

    /**
     * Set only by initialize and null until then. onApply compares the uppercased entry against it
     * with equals, so a null value sends every attempt to the existing-password mismatch message.
     */
    private String    _currentPassword;

  private JPasswordField   _oldPassword=new JPasswordField(17);
   private JPasswordField   _newPassword=new JPasswordField(17);
    private JPasswordField      _confirmPassword=new JPasswordField(17);
  /**
   * Green when the new and confirm texts are equal; checkStatusOfLights reads this colour to
   * decide whether Apply is enabled.
   */
  private IndicatorLight _light2 = new IndicatorLight (Color.GREEN);

    /**
     * The variableInformation map from the latest GetSettingInfo reply, sent back as "info" by
     * setPassword. A reply without it leaves the previous value, or null, in place.
     */
    Element		_variableInfo;

    public SetDevicePassword(OutputConduit conduit, Hashtable props)
    {
        super (conduit);

        _printer = (String)props.get ("Target");

        setLayout (new BorderLayout());
        setBorder (BorderFactory.createEmptyBorder(5,5,5,5));
        setBackground(Color.white);

        buildGUI ();
    }

    public void buildGUI ()
    {
        JPanel  topPanel = new JPanel (new BorderLayout());
        JPanel  centerPanel = new JPanel (new GridBagLayout());
        centerPanel.setBackground(Color.white);
        GridBagConstraints  gbc = new GridBagConstraints();

        // create our layout constraints
        gbc.anchor  = GridBagConstraints.NORTHWEST;
        gbc.gridx   = 0;
        // gridy starts at GridBagConstraints.RELATIVE (-1), so this increment puts the first row
        // at 0 and the later increments give rows 1 and 2.
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.insets  = new Insets (3, 3, 3, 3);

       centerPanel.add(new MVPLabel ("CurrentPassword", _oldPassword), gbc);

        // create a textfield to enter the password in
        gbc.gridx++;
        gbc.weightx = 1.0;

        _oldPassword.getDocument().addDocumentListener(this);
        centerPanel.add (_oldPassword, gbc);

       gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy++;
       centerPanel.add(new MVPLabel ("NewPassword", _newPassword), gbc);
        gbc.gridx++;
       _newPassword.getDocument().addDocumentListener(this);
        centerPanel.add(_newPassword, gbc);

       gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 1.0;
       centerPanel.add(new MVPLabel ("ConfirmNewPassword", _confirmPassword), gbc);
        gbc.gridx++;
        _confirmPassword.getDocument().addDocumentListener(this);
        centerPanel.add(_confirmPassword, gbc);
        // The confirm row has two extra columns: the light at gridx 2 and the help button at gridx
        // 3.
        gbc.gridx++;
        gbc.weightx = 0.1;
        _light2.setBackground(Color.white);

        centerPanel.add(_light2,gbc);
        // add the help button
        MVPHelpButton   helpButton = new MVPHelpButton (_confirmPassword, "AccountConfirmPassword");
        helpButton.setBackground(Color.white);
        gbc.gridx++;
        centerPanel.add (helpButton, gbc);


       JPanel  buttPanel = new JPanel (new FlowLayout (FlowLayout.RIGHT, 5, 0));
       buttPanel.setBackground(Color.white);
        _applyButton = new MVPButton ("Apply");
        // Apply starts disabled; only changedUpdate, through checkStatusOfLights, turns it on.
        _applyButton.setEnabled(false);
        _applyButton.addActionListener(new ActionListener ()
        {
            public void actionPerformed(ActionEvent e)
            {
                onApply ();
            }
        });

  buttPanel.add (_applyButton);

       topPanel.add (centerPanel, BorderLayout.WEST);

        add (topPanel, BorderLayout.WEST);
        add (buttPanel, BorderLayout.SOUTH);
    }

    public void initialize ()
    {
        // Request shape: a device map (typeName deviceIdList, typeData list holding the target,
        // settingType PrintServer) and a list of setting names, passed to GetSettingInfo as a
        // two-element list.
        MapElem dev      = new MapElem ();
        ListElem settings   = new ListElem ();
        ListElem data       = new ListElem ();

        dev.addChild ("typeName", new StringElem ("deviceIdList"));
        data.add (new StringElem (_printer));
        dev.addChild ("typeData", data);
        dev.addChild ("settingType", new StringElem("PrintServer"));
        settings.add (new StringElem("general.password"));

        try
        {
            Element reply = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(dev).add(settings));

            // Any other reply shape, or a reply without general.password or current, leaves the
            // cached fields unchanged and shows no message.
            if (reply instanceof MapElem)
            {
                MapElem		passwordInfo = (MapElem)reply;

                if (passwordInfo.hasChild("general.password"))
                {
                    MapElem	password = (MapElem)passwordInfo.getChild("general.password");

                    if (password.hasChild("variableInformation"))
                        _variableInfo = (MapElem)password.getChild("variableInformation");

                    if (password.hasChild("current"))
                    	_currentPassword = password.getChild("current").stringValue();
                }
            }
        }
        catch (Exception e)
        {
            // Failures here are reported with the raw exception text rather than a localized
            // label.
            eventOccurred(this, e.toString(), MVEventListener.EVENT_ERRORMESSAGE);
        }
    }

    /**
     * Checks run in order, and each of the first three failures clears all three fields and
     * disables Apply. The confirm field is not read here; the match between new and confirm is
     * enforced only through the enabled state of Apply.
     */
    public void onApply()
    {
        MapElem dev      = new MapElem ();
	ListElem settings   = new ListElem ();
	ListElem data       = new ListElem ();

	dev.addChild ("typeName", new StringElem ("deviceIdList"));
	data.add (new StringElem (_printer));
	dev.addChild ("typeData", data);
	dev.addChild ("settingType", new StringElem("PrintServer"));
	settings.add (new StringElem("general.password"));

	String currentInputPassword=new String(_oldPassword.getPassword());
	String newInputPassword=new String(_newPassword.getPassword());


	// Lengths 1 to 8 pass: "secret12" (8) is accepted, while "secret123" (9) and an empty field
	// are rejected. The empty case can be reached because empty new and confirm fields are equal,
	// which turns the light green.
	if(newInputPassword.length()>0 && newInputPassword.length()<9)
	{
		// The comparison ignores case: an old entry "Pass1" and a new entry "PASS1" both uppercase
		// to "PASS1" and are rejected.
		if(currentInputPassword.toUpperCase().equals(newInputPassword.toUpperCase()))
		{
			_oldPassword.setText ("");
			_confirmPassword.setText ("");
			_newPassword.setText ("");
			_applyButton.setEnabled(false);
			eventOccurred(this,new String(_labels.getString("Oldpasswordmatcheswithnewpassword")),MVEventListener.EVENT_ERRORMESSAGE);
		}
		else if(!currentInputPassword.toUpperCase().equals(_currentPassword))
		{
			// Reached when the uppercased current entry differs from the value cached by
			// initialize. The cached value is compared unchanged, so it can only match if it is
			// stored in uppercase.
			_oldPassword.setText ("");
			_confirmPassword.setText ("");
			_newPassword.setText ("");
			_applyButton.setEnabled(false);
			eventOccurred(this,new String(_labels.getString("Existingpasswordmismatch")),MVEventListener.EVENT_ERRORMESSAGE);
		}
		else
		{
			try
			{
				// The setting is read again instead of relying on the cache, so a password changed
				// since initialize is caught before SetSetting. This read also refreshes the
				// _variableInfo that setPassword sends.
				Element reply = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(dev).add(settings));
			if (reply instanceof MapElem)
			{
				MapElem		passwordInfo = (MapElem)reply;

				if (passwordInfo.hasChild("general.password"))
				{
					MapElem	password = (MapElem)passwordInfo.getChild("general.password");

					if (password.hasChild("variableInformation"))
						_variableInfo = (MapElem)password.getChild("variableInformation");

					if (password.hasChild("current"))
					{
						String curpass = new String(password.getChild("current").stringValue());

						// A mismatch here, unlike the earlier branches, keeps the field contents
						// and the Apply state. A reply without current sends nothing and shows no
						// message.
						if (curpass.equals(new String(_oldPassword.getPassword()).toUpperCase()))
							setPassword();
						else
							eventOccurred(this,new String(_labels.getString("InvalidPassword")),MVEventListener.EVENT_ERRORMESSAGE);
					}
				}
				}
			}
			catch (Exception e)
			{
				// Exceptions from this request or from the MapElem casts end up here with a
				// generic failure label, and the fields keep their contents.
				eventOccurred(this,new String(_labels.getString("Failedtosetpasswordfortheselecteddevice")),MVEventListener.EVENT_ERRORMESSAGE);
			}
		}
	}
	else
	{
		eventOccurred(this,new String(_labels.getString("InvalidPasswordLength")),MVEventListener.EVENT_ERRORMESSAGE);
		_oldPassword.setText ("");
		_confirmPassword.setText ("");
		_newPassword.setText ("");
		_applyButton.setEnabled(false);
	}
    }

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
		// The repaint is deferred to the event thread, while the light and the button are updated
		// directly within this listener call.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				repaint();
			}
		});

		// Two empty fields count as equal, so clearing all the fields turns the light green.
		if(new String(_newPassword.getPassword()).equals(new String(_confirmPassword.getPassword())))
			_light2.setColor(Color.green);
		else
			_light2.setColor(Color.red);

		checkStatusOfLights();
	}

	void checkStatusOfLights()
	{
		// Apply depends only on whether new and confirm match; the current-password field has no
		// effect on it.
		if(_light2.getColor()==Color.green)
			_applyButton.setEnabled(true);
		else
			_applyButton.setEnabled(false);
	}

	/**
	 * No-op: this panel ignores events delivered through EventListener.
	 */
	public void event(String key, String msg, Element data) {}

        /**
         * Builds the SetSetting parameters: a fresh session id from GetUniqueId, the device
         * request, a list holding one setting map, and a NullElem in fourth place. The new
         * password is uppercased and wrapped in a HiddenStringElem. The target is split on ';' so
         * that each device id becomes its own typeData entry, e.g. "a;b" gives [a, b].
         */
        public void setPassword()
        {
            ListElem    params                  = new ListElem();
            ListElem    settings                = new ListElem();
            MapElem     complexSettingRequest   = new MapElem();
            MapElem     newPassword             = new MapElem();
            ListElem    typeData                = new ListElem();

          complexSettingRequest.addChild("settingType", new StringElem("PrintServer"));
          complexSettingRequest.addChild("typeName", new StringElem("deviceIdList"));

	  String newInputPassword=new String(_newPassword.getPassword());
          newPassword.add("setting", new StringElem("general.password")).add("value", new HiddenStringElem(newInputPassword.toUpperCase()));
          newPassword.addChild("info", _variableInfo);

		StringTokenizer		tokenizer = new StringTokenizer (_printer, ";");

		while (tokenizer.hasMoreTokens())
			typeData.add (tokenizer.nextToken());
		
		complexSettingRequest.addChild("typeData", typeData);

          try
          {
              Element  sessionId   = _conduit.callMethod("settingManager", "GetUniqueId");
              settings.add(newPassword);

              params.add(sessionId).add(complexSettingRequest).add(settings).add(NullElem.getInstance());

              Element         reply = _conduit.callMethod("settingManager", "SetSetting", params);

                 // reset all the values
		 _oldPassword.setText ("");
		_confirmPassword.setText ("");
		_newPassword.setText ("");
		_applyButton.setEnabled(false);


          // The reply holds one child per result, each with a state. Each SUCCESS child posts a
          // status message and reruns initialize so the cache holds the new value; any other state
          // posts a failure, so a reply covering several devices can show both.
          for (Enumeration e = reply.getChildren(); e.hasMoreElements();)
          {
              Element     result = (Element)e.nextElement();
                Element state = (Element)result.getChild("state");

              if(state.stringValue().equals("SUCCESS"))
              {
                eventOccurred(this,new String(_labels.getString("Successfullysetpasswordfortheselecteddevice")),MVEventListener.EVENT_STATUSMESSAGE);
		initialize();
              }
              else
              	eventOccurred(this,new String(_labels.getString("Failedtosetpasswordfortheselecteddevice")),MVEventListener.EVENT_ERRORMESSAGE);
          }
          }
            catch (Exception e)
            {
              // A failure in GetUniqueId or SetSetting lands here before the reset above, so the
              // entries stay in the fields for another attempt.
              eventOccurred(this,new String(_labels.getString("Failedtosetpasswordfortheselecteddevice")),MVEventListener.EVENT_ERRORMESSAGE);
            }
        }
}
