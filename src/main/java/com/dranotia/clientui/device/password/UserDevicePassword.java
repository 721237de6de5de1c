/*
 * Asks for a device's password once per session and records the device as authorized in the local
 * conduit. The constructor checks each ';'-separated target with checkTargetAuthorizedState and
 * stops at the first unauthorized one. If the loop ends with _state true, it shows only an
 * authorized label; otherwise it shows the one-field form. initialize must run before Apply,
 * because onApply compares the entry with the current value it fetched. On a match, onApply stores
 * the target and its name under SessionBased.AuthorizedDeviceList, dataUpdate reloads that list,
 * and setDataSucceeded raises a modifiedLocalEntry local event.
 */
package com.dranotia.clientui.device.password;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UserDevicePassword extends MVPanel implements EventListener, DocumentListener, DataListener,SetDataListener
{
	String			_printer;

	MVPButton		_applyButton;
	MVPButton		_cancelButton;

    /**
     * The current value fetched by initialize, and null until then. In that case onApply's equals
     * call throws, and its catch reports the exception text.
     */
    private String          _passwordString;
	private JPasswordField	_oldPassword=new JPasswordField(17);
	private LocalConduit		_localConduit = LocalConduit.getInstance();
	/**
	 * Maps each target string to its device name. dataUpdate replaces it wholesale and onApply
	 * adds to it before writing it back as the session list.
	 */
	Hashtable			_localConduitDeviceList=new Hashtable();
	/**
	 * Holds the result for the last target checked. It stays false when the target string has no
	 * tokens, so the password form is shown.
	 */
	boolean			_state;

	Element			_variableInfo;

	public UserDevicePassword(OutputConduit	conduit, Hashtable props)
	{
		super (conduit);

		_printer = (String)props.get ("Target");

		setLayout (new BorderLayout());
		setBorder (BorderFactory.createEmptyBorder(5,5,5,5));
		setBackground(Color.white);

		StringTokenizer tokenizer = new StringTokenizer (_printer, ";");

		while (tokenizer.hasMoreTokens())
		{
			// The loop stops at the first unauthorized target. For example, "a;b;c" with b
			// unauthorized never checks c and leaves _state false.
			_state=checkTargetAuthorizedState(tokenizer.nextToken());

			if(!_state)
				break;
		}

		if(_state)
		{
			JPanel	centerPanel = new JPanel (new GridBagLayout());
			centerPanel.setBorder (BorderFactory.createEmptyBorder(10,10,10,10));
			centerPanel.setBackground(Color.white);

			GridBagConstraints	gbc = new GridBagConstraints();

			gbc.anchor	= GridBagConstraints.NORTHWEST;
			gbc.gridx	= 0;
			gbc.gridy   = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			centerPanel.add(new MVPLabel ("UserAuthorizedForTheDevice"), gbc);
			add (centerPanel, BorderLayout.NORTH);
			// The layout change is revalidated and repainted later, on the event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					revalidate();
					repaint();
				}
			});
		}
		else
			buildGUI ();
	}

	public void buildGUI ()
	{
		JPanel	topPanel = new JPanel (new BorderLayout());
		JPanel	centerPanel = new JPanel (new GridBagLayout());
		centerPanel.setBackground(Color.white);
		GridBagConstraints	gbc = new GridBagConstraints();

		gbc.anchor	= GridBagConstraints.NORTHWEST;
		gbc.gridx	= 0;
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.insets	= new Insets (3, 3, 3, 3);
		centerPanel.add(new MVPLabel ("DevicePassword", _oldPassword), gbc);
		gbc.gridx++;
		gbc.weightx = 1.0;
		_oldPassword.getDocument().addDocumentListener(this);
		centerPanel.add (_oldPassword, gbc);

		JPanel	buttPanel = new JPanel (new FlowLayout (FlowLayout.RIGHT, 5, 0));
		buttPanel.setBackground(Color.white);
		_applyButton = new MVPButton ("Apply", MVPButton.DEFAULT_BUTTON);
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
		MapElem dev = new MapElem ();
		ListElem settings = new ListElem ();
		ListElem data = new ListElem ();

		dev.addChild ("typeName", new StringElem ("deviceIdList"));
		data.add (new StringElem (_printer));
		dev.addChild ("typeData", data);
		dev.addChild ("settingType", new StringElem("PrintServer"));
		settings.add (new StringElem("general.password"));

		try
		{
			Element reply = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(dev).add(settings));

			if (reply instanceof MapElem)
			{
				MapElem passwordInfo = (MapElem)reply;

				if (passwordInfo.hasChild("general.password"))
				{
					MapElem	password = (MapElem)passwordInfo.getChild("general.password");

					if (password.hasChild("variableInformation"))
						_variableInfo = (MapElem)password.getChild("variableInformation");

					if (password.hasChild("current"))
					{
						_passwordString=new String(password.getChild("current").stringValue());
					}
				}
			}
		}
		catch (Exception e)
		{
			eventOccurred(this,e.toString(),MVEventListener.EVENT_ERRORMESSAGE);
		}
	}

  public void onApply()
  {
    MapElem Reply=new MapElem();

   // The length is taken from getText, and up to 8 characters pass. An empty field normally cannot
   // reach here, because Apply is enabled only when there is input.
   if(new String(_oldPassword.getText()).length()<9)
 {
    try
    {
        // The fetched value is compared with the uppercased entry, so the case of what is typed
        // does not matter.
        if((_passwordString).equals(new String(_oldPassword.getPassword()).toUpperCase()))
        {
		// The key is the full target string and the value is the name read from
		// "<target>.getName". The whole table is wrapped in a MapElem and written as one variable,
		// with this panel as the set-data listener.
		String printer=_conduit.getData(_printer+".getName").stringValue();
		_localConduitDeviceList.put(_printer,printer);
		Reply.add("AuthorizedDeviceList",_localConduitDeviceList);

		Hashtable varList = new Hashtable(1);
		varList.put(new String("SessionBased.AuthorizedDeviceList"), Reply);

		_localConduit.setData(varList, this);
		_oldPassword.setText ("");
		_applyButton.setEnabled(false);
		eventOccurred(this,new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")),MVEventListener.EVENT_STATUSMESSAGE);
        }
        else
        {
            eventOccurred(this,new String(_labels.getString("InvalidPassword")),MVEventListener.EVENT_ERRORMESSAGE);
             _oldPassword.setText ("");
	     _applyButton.setEnabled(false);
        }
    }
    catch (Exception e)
    {
        eventOccurred(this,e.toString(),MVEventListener.EVENT_ERRORMESSAGE);
    }
   }
  else
  {
	  eventOccurred(this,new String(_labels.getString("InvalidPasswordLength")),MVEventListener.EVENT_ERRORMESSAGE);
      _oldPassword.setText ("");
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
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				repaint();
			}
		});

		// Apply is enabled whenever the field holds at least one character.
		_applyButton.setEnabled((_oldPassword.getPassword().length>0) && (_oldPassword != null));
	}

	public void event(String key, String msg, Element data) {}

	/**
	 * Called after a successful local write. It raises modifiedLocalEntry so that other parts of
	 * the client listening on the local conduit can react to the new list.
	 */
	public void setDataSucceeded(Vector changed)
	{
		_localConduit.notifyLocalEvent("modifiedLocalEntry");
	}

	public void setDataFailed(SetDataException e) {}

	public void dataRequestFailed(GetDataException e) {}

	public void dataUpdate(Hashtable changed)
	{
		// Expects changed to contain the SessionBased.AuthorizedDeviceList entry as a MapElem. The
		// stored table then replaces the local one.
		MapElem sessionBasedList = (MapElem)changed.get("SessionBased.AuthorizedDeviceList");

		if (sessionBasedList.hasChild("AuthorizedDeviceList"))
			_localConduitDeviceList = (Hashtable)sessionBasedList.getChild("AuthorizedDeviceList").objectValue();
	}
	
	/**
	 * Returns true for a null or empty target, or when the target with its first 22 characters
	 * dropped starts with prtSnmp. Otherwise it resolves a device name and returns true if the
	 * adapter reports it authorized or the name is a key in the session list. Any exception during
	 * those reads leaves the result false.
	 */
	boolean checkTargetAuthorizedState(String printerTarget) 
	{
		boolean printerState=false;
		String name = new String();
		String target = printerTarget;

		if (target != null && !target.equals("")) 
		{
		   // A non-empty target shorter than 22 characters throws here, outside both try blocks,
		   // so the exception propagates to the constructor.
		   String subTarget = target.substring(22);

			Vector varNames = new Vector(1,1); 
			varNames.addElement("SessionBased.AuthorizedDeviceList"); 		
			// Requests the session list with this panel as listener. The containsKey check below
			// uses whatever _localConduitDeviceList holds at that moment.
			_localConduit.getData(varNames,this);

			// prtSnmp has to be tested before prt, since it also starts with prt.
			if(subTarget.startsWith("prtSnmp"))
				return true;
			else if(subTarget.startsWith("prt")) 
			{
				try 
				{
					ElementIterator i = _conduit.getData(target + ".connectedDevices").iterator();

					while (i.hasNext()) 
					{
						Element device = i.next();

						// With several connected devices, the name of the last MapElem wins. If
						// the read fails, name keeps its initial value and the adapter lookup
						// still runs with it.
						if (device instanceof MapElem)
							name = device.getChild("name").stringValue();
					}
				}
				catch (Exception e) 
				{
				}

            }  
			else
				name=target;

			try 
			{				
				// Either source is enough: the adapter's authorized flag or an entry in the
				// session list.
				boolean adapterState = _conduit.getData(name + ".getAdapterAuthorizedState").booleanValue();
				boolean localConduitState = _localConduitDeviceList.containsKey(name);
				
				if(adapterState||localConduitState)
					printerState=true;
				else
					printerState=false;
			}

			catch(Exception e)
			{
			}
		}
		else
			return true;
      return printerState;
	}
}
