/*
 * Builds a Swing form for the proxy and network-license settings of one or more targets, reads
 * those settings with two "getSettings" calls and writes them back with two "setSettings" calls.
 * initialize fetches the framework version once. For a single selection it queries the
 * systemManager and licensemanager elements, builds rows only for settings the fetched data lists,
 * installs input-limiting documents, fills the fields, and then attaches this panel as a listener
 * on each text document. Each text edit runs checkportValues, which turns seven indicator lights
 * green or red and reports the panel dirty only while all of them are green. synchronize reads the
 * lights to choose which port and heartbeat texts to send and finishes by reporting the panel
 * clean.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The two fetched result elements, _sysManagerElem and _licManagerElem, are shared state.
 * queryServer sets them. buildGUI's availability checks, setValues and the heartbeat range lookups
 * in checkportValues then read them.
 */
public class FrameworkManagementSettings extends AbstractEmbeddedSolutions implements DocumentListener
{
	private static final long serialVersionUID = -8653293878275763832L;
	private JCheckBox _userProxy = new JCheckBox();

	private JTextField _proxyServerHTTPS = new JTextField(15);
	private JTextField _proxyPortHTTPS = new JTextField(15);

	private JTextField _proxyServerHTTP = new JTextField(15);
	private JTextField _proxyPortHTTP = new JTextField(15);
	private JTextField _noProxy = new JTextField(15);
	
	private JTextField _server1 = new JTextField(15);
	private JTextField _server2 = new JTextField(15);
	private JTextField _server3 = new JTextField(15);
	
	private JTextField _port1 = new JTextField(15);
	private JTextField _port2 = new JTextField(15);
	private JTextField _port3 = new JTextField(15);

	private JTextField _hrtbeatPeriod = new JTextField(15);
	private JTextField _hrtbeatRetries = new JTextField(15);
	
	private MVPButton _reset;
	/**
	 * Both stay null until queryServer succeeds. If a later query fails, they keep whatever the
	 * previous successful query returned.
	 */
	private Element _sysManagerElem;
	private Element _licManagerElem;

	/**
	 * Each light gates one field. _light1 is the HTTPS proxy port, _light2 to _light4 are license
	 * ports 1 to 3, _light5 is the heartbeat period, _light6 is the heartbeat retries and _light7
	 * is the HTTP proxy port. Green means the text is acceptable, and synchronize reads these
	 * colours when it picks the values to send.
	 */
	private IndicatorLight _light1 = new IndicatorLight(Color.green);
	private IndicatorLight _light2 = new IndicatorLight(Color.green);
	private IndicatorLight _light3 = new IndicatorLight(Color.green);
	private IndicatorLight _light4 = new IndicatorLight(Color.green);
	private IndicatorLight _light5 = new IndicatorLight(Color.green);
	private IndicatorLight _light6 = new IndicatorLight(Color.green);
	private IndicatorLight _light7 = new IndicatorLight(Color.green);
	/**
	 * Read once from the JVM locale when the panel is constructed. queryServer sends them only to
	 * frameworks of version 2 or above.
	 */
	private String _sysLang = System.getProperty("user.language");
	private String _sysContry = System.getProperty("user.country");

	/**
	 * Fetched lazily on the first initialize and kept afterwards, so later initialize calls do not
	 * query it again.
	 */
	private Element _frameworkVersion;
	
	public FrameworkManagementSettings(OutputConduit conduit, Hashtable labels)
	{
		super(conduit, labels);
	}

	public void initialize()
	{
		super.initialize();

		// Caching the version here means queryServer can choose the right argument shape for
		// getSettings.
		if(_frameworkVersion == null)
		{
		      _frameworkVersion = ESFUtil.getESFFrameworkVersion(_conduit, _target);
		}
		
		// Without a single selection, both manager elements remain null. isIncapable then returns
		// true and checkAvailability returns true for every setting, so the full form is built
		// with empty fields.
		if( _singleSelection )
			queryServer();

		// queryServer must run before this check, because isIncapable and buildGUI's
		// checkAvailability calls both read the fetched elements.
		if( isIncapable())
			buildGUI();

		// Replacing a field's document throws away its text, so the documents are installed before
		// setValues fills the fields. The documents buildGUI set on some fields are replaced here
		// as well.
		setDocs();

		if( _singleSelection )
			setValues();

		registerForEvent(MVEventListener.EVENT_CLEAN, this);

		revalidate();

		// Listeners are attached last for two reasons. Filling the fields in setValues therefore
		// does not fire dirty events, and the listeners sit on the documents setDocs just
		// installed, not on discarded ones.
		addDocListener();
	}

	/**
	 * Any failure to read "data", including a null element when nothing was queried, counts as
	 * available, so the row is shown. Otherwise the row is shown only if the data has a child
	 * named by setting, and getChild throwing NoSuchElementException serves as the existence test.
	 */
	protected boolean checkAvailability(String setting)
	{
		Element dataElem = null;

		try
		{
			dataElem = _sysManagerElem.getChild("data");
		}
		catch(Exception e)
		{
			return true; 
		}
		
		boolean bool = false;
		
		try
		{
			dataElem.getChild(setting);
			bool = true;
		}
		catch(NoSuchElementException nse)
		{
			bool = false;
		}
		
		return bool;
	}

	/**
	 * Returns false only when both the systemManager and licensemanager sitecode factoryDefault
	 * values read "<Access Denied>" (case-insensitive). In that case initialize does not build the
	 * form. An element that is missing or unreadable at any level gives true.
	 */
	protected boolean isIncapable()
	{
		boolean bool = true;
		Element sData = null;
		Element lData = null;

		try
		{
			sData = _sysManagerElem.getChild("data");
			lData = _licManagerElem.getChild("data");
		}
		catch(Exception e)
		{
			return bool; 
		}
		
		try
		{
			String sVal = sData.getChild("sitecode").getChild("factoryDefault").toString();
			String  lVal = lData.getChild("sitecode").getChild("factoryDefault").toString();
			if( sVal.equalsIgnoreCase("<Access Denied>") && lVal.equalsIgnoreCase("<Access Denied>") )
				bool =  false;
			else
				bool = true;
		}
		catch( NoSuchElementException nsEx)
		{
			bool= true; //we take the default to be true
		}

		return bool;
	}
	
	/**
	 * One GridBagConstraints object is reused for every row. Each row therefore resets gridx to 0
	 * and advances gridy. Changes to weightx and insets carry into later rows until they are set
	 * again. For example, the 0.1 weight and the (5,2,5,2) insets from a proxy-port row also apply
	 * to the HTTPS server row.
	 */
	protected void buildGUI()
	{
		setLayout(new GridBagLayout());
		GridBagConstraints outsideConstraints = new GridBagConstraints();
		outsideConstraints.anchor = GridBagConstraints.NORTHWEST;
		outsideConstraints.gridx = 0;
		outsideConstraints.gridy = 0;
		outsideConstraints.insets = new Insets(5, 5, 5, 5);
		setBackground(Color.white);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(Color.white);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(5, 5, 5, 5);
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.weightx = 1;
		constraints.weighty = 1;

		MVPLabel lblConfigL = new MVPLabel("ConfigurationLabel");
		lblConfigL.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 11));
		panel.add(lblConfigL, constraints);
		constraints.gridy++;

		// The proxy rows are each added only when the fetched systemManager data lists the
		// matching setting, so missing rows simply close up the grid.
		if( checkAvailability("settings.useprinterproxy"))
		{
			MVPLabel lblEnableUserProxy = new MVPLabel("UserProxySettingsLabel");
			panel.add(lblEnableUserProxy, constraints);
	
	
			constraints.gridx++;
			_userProxy.setBackground(Color.white);
			// The checkbox has no document, so a click marks the panel dirty directly without
			// running the port validation.
			_userProxy.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
				}
			});
			panel.add(_userProxy, constraints);
	
			constraints.gridx = 0;
			constraints.gridy++;
		}

		if( checkAvailability("settings.http.proxyurl"))
		{
			MVPLabel lblHTTPProxyServer = new MVPLabel("HTTPProxyServerLabel");
			panel.add(lblHTTPProxyServer, constraints);
	
			constraints.gridx++;
			panel.add(_proxyServerHTTP, constraints);
	
			constraints.gridx = 0;
			constraints.gridy++;
		}

		if( checkAvailability("settings.http.proxyport"))
		{
			MVPLabel lblHTTPProxyPort = new MVPLabel("HTTPProxyPortLabel");
			panel.add(lblHTTPProxyPort, constraints);

			constraints.gridx++;
			panel.add(_proxyPortHTTP, constraints);
			constraints.gridx++;
			constraints.weightx = 0.1;
			constraints.insets = new Insets(5, 2, 5, 2);
			// The light takes the third grid column, beside its port field, so the field's
			// validity shows next to it.
			panel.add(_light7, constraints);

			constraints.gridx = 0;
			constraints.gridy++;
	
		}

		if( checkAvailability("settings.proxyurl"))
		{	   	
			MVPLabel lblHttpsProxyServer = new MVPLabel("HTTPSProxyServerLabel");
			panel.add(lblHttpsProxyServer, constraints);
	
			constraints.gridx++;
			panel.add(_proxyServerHTTPS, constraints);
			constraints.gridx = 0;
			constraints.gridy++;
		}

		if( checkAvailability("settings.proxyport"))
		{
			MVPLabel lblHttpsProxyPort = new MVPLabel("HTTPSProxyPortLabel");
			panel.add(lblHttpsProxyPort, constraints);

			constraints.gridx++;
			panel.add(_proxyPortHTTPS, constraints);
			constraints.gridx++;
			constraints.weightx = 0.1;
			constraints.insets = new Insets(5, 2, 5, 2);
			panel.add(_light1, constraints);
			constraints.gridx = 0;
			constraints.gridy++;
		}

		if( checkAvailability("settings.proxyexclusions")) 
		{		
			// This resets the narrower insets a preceding proxy-port row may have left, before the
			// exclusions label is placed.
			constraints.insets = new Insets(5, 5, 5, 5);
			MVPLabel lblNoProxy = new MVPLabel("NoProxyForLabel");
			panel.add(lblNoProxy, constraints);

			constraints.gridx++;
			panel.add(_noProxy, constraints);
			constraints.gridx = 0;
			// Advancing two rows leaves a blank row above the license heading. When the exclusions
			// row is absent, no such gap appears.
			constraints.gridy += 2;
		}

		// The license and heartbeat rows below are always added, whatever the availability checks
		// returned.
		MVPLabel lblLicense = new MVPLabel("NetworkLicenseLabel");
		lblLicense.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 11));
		panel.add(lblLicense, constraints);
		constraints.gridy++;
	

		//Adding license info
		MVPLabel lblServer1 = new MVPLabel("Server1Label");
		panel.add(lblServer1, constraints);
		constraints.gridx++;
		panel.add(_server1, constraints);
		// Skipping a column leaves column 2 empty. The port label, port field and light then fall
		// in columns 3, 4 and 5.
		constraints.gridx += 2;
		MVPLabel lblPort1  = new MVPLabel("Port1Label");
		panel.add(lblPort1, constraints);
		constraints.gridx++;
		panel.add(_port1, constraints);
		constraints.gridx++;
		constraints.weightx = 0.1;
		panel.add(_light2, constraints);		
		constraints.gridx = 0;
		constraints.gridy++;

		MVPLabel lblServer2 = new MVPLabel("Server2Label");
		panel.add(lblServer2, constraints);
		constraints.gridx++;
		// initialize calls setDocs after buildGUI, and setDocs replaces these documents, so the
		// final limits come from there.
		_server2.setDocument(new LimitInputCharactersDocument(128));
		panel.add(_server2, constraints);
		constraints.gridx+=2;
		MVPLabel lblPort2  = new MVPLabel("Port2Label");
		panel.add(lblPort2, constraints);
		constraints.gridx++;
		_port2.setDocument(new CustomDoc(128));
		panel.add(_port2, constraints);
		constraints.gridx++;
		constraints.weightx = 0.1;
		panel.add(_light3, constraints);		
		constraints.gridx = 0;
		constraints.gridy++;
		
		MVPLabel lblServer3 = new MVPLabel("Server3Label");
		panel.add(lblServer3, constraints);
		constraints.gridx++;
		_server1.setDocument(new LimitInputCharactersDocument(128));
		panel.add(_server3, constraints);	
		constraints.gridx+=2;
		MVPLabel lblPort3  = new MVPLabel("Port3Label");
		panel.add(lblPort3, constraints);
		constraints.gridx++;
		_port3.setDocument(new CustomDoc(128));
		panel.add(_port3, constraints);	
		constraints.gridx++;
		constraints.weightx = 0.1;
		panel.add(_light4, constraints);		
		constraints.gridx = 0;
		constraints.gridy++;
		
    MVPLabel lblHbPriod  = new MVPLabel("HeartbeatPeriodLabel");
		panel.add(lblHbPriod, constraints);
		constraints.gridx++;
		// The heartbeat rows use only two field columns, so their lights sit in column 2, as the
		// proxy-port lights do.
		panel.add(_hrtbeatPeriod, constraints);	
		constraints.gridx++;
		constraints.weightx = 0.1;
		constraints.insets = new Insets(5, 2, 5, 2);
		panel.add(_light5, constraints);		
		constraints.gridx = 0;
		constraints.gridy++;
		
		// This restores the wider insets after the heartbeat period light, so the retries label
		// lines up with the labels above it.
		constraints.insets = new Insets(5, 5, 5, 5);		
		MVPLabel lblHbRetries  = new MVPLabel("HeartbeatRetriesLabel");
		panel.add(lblHbRetries, constraints);
		constraints.gridx++;
		panel.add(_hrtbeatRetries, constraints);	
		constraints.gridx++;
		constraints.weightx = 0.1;
		constraints.insets = new Insets(5, 2, 5, 2);
		panel.add(_light6, constraints);		

		this.setSize(new Dimension(500, 300));
		// The inner panel is added once at grid cell (0,0), anchored to the top-left of this
		// component.
		add(panel, outsideConstraints);
		revalidate();
		repaint();
	}

	/**
	 * Every change in any watched field re-validates all seven fields. The panel is reported dirty
	 * only when every light is green. Any red light, or a number too large to parse, reports clean
	 * instead, so the panel is not marked changed while an entry is invalid.
	 */
	public void changedUpdate(DocumentEvent e)
	{
		eventOccurred(this, new String(), checkportValues()?MVEventListener.EVENT_DIRTY:MVEventListener.EVENT_CLEAN);
	}

	/**
	 * Inserts and removals go through the same full check as attribute changes.
	 */
	public void insertUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e)
	{
		changedUpdate(e);
	}

	/**
	 * Runs later on the Swing event thread. Because the document listeners are attached by then,
	 * the text setValues writes fires change events and re-runs validation.
	 */
	public void refresh()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if( _singleSelection )
				{
					queryServer();
					setValues();
				}
			}
		});
	}

	/**
	 * The system and license settings are sent as two independent calls, so a failure in the first
	 * does not stop the second. The monitor is incremented before each call and closed with
	 * finalCall after both. The panel is reported clean at the end whatever the outcome.
	 */
	public void synchronize(SynchronizationListener listener)
	{
		SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);
		Element optionElem = null;
		MapElem optionValueSys = new MapElem();
		MapElem optionValueLic = new MapElem();

		// The checkbox state goes in as a boolean, not as a StringElem like the other entries.
		optionValueSys.add("settings.useprinterproxy", _userProxy.isSelected());
		optionValueSys.add("settings.http.proxyurl", new StringElem(_proxyServerHTTP.getText()));

                // An empty proxy port falls back to port 80.

                if (_proxyPortHTTP.getText().equals(""))
                {
                    optionValueSys.add("settings.http.proxyport",
                        new StringElem("80"));
                }
                else
                {
                    // The indicator light tells whether the value is valid. If it is red, the
                    // value is invalid and an empty string is sent instead.
                    optionValueSys.add("settings.http.proxyport",
                        new StringElem(_light7.getColor() == Color.green ? _proxyPortHTTP.getText() : ""));
                }
		optionValueSys.add("settings.proxyurl", new StringElem(_proxyServerHTTPS.getText()));

                if (_proxyPortHTTPS.getText().equals(""))
                {
                    optionValueSys.add("settings.proxyport",
                    new StringElem("80"));
                }
                else
                {
                    optionValueSys.add("settings.proxyport",
                    new StringElem(_light1.getColor() == Color.green ? _proxyPortHTTPS.getText() : ""));
                }
		// The exclusions text is sent as typed, with no validation.
		optionValueSys.add("settings.proxyexclusions", new StringElem(_noProxy.getText()));

		optionValueLic.add("settings.licenseServer1", new StringElem(_server1.getText()));
		optionValueLic.add("settings.licenseServer2", new StringElem(_server2.getText()));
		optionValueLic.add("settings.licenseServer3", new StringElem(_server3.getText()));
		
		// Unlike the proxy ports, an empty license port has a green light and is sent empty, with
		// no fallback. A red port, for example 70000, is also sent as an empty string.
		optionValueLic.add("settings.licensePort1", new StringElem(_light2.getColor()==Color.green?_port1.getText():""));
		optionValueLic.add("settings.licensePort2", new StringElem(_light3.getColor()==Color.green?_port2.getText():""));								
		optionValueLic.add("settings.licensePort3", new StringElem(_light4.getColor()==Color.green?_port3.getText():""));
		
		// An empty heartbeat field makes its light red, so empty or out-of-range text sends "2"
		// for the interval and "5" for the retry limit. For example, a period of 1 with a range of
		// 2 to 120 sends "2".
		optionValueLic.add("settings.heartbeatInterval", new StringElem(_light5.getColor()==Color.green?_hrtbeatPeriod.getText():"2"));
		optionValueLic.add("settings.retryLimit", new StringElem(_light6.getColor()==Color.green?_hrtbeatRetries.getText():"5"));		
						
		ListElem targets = new ListElem();
		// The target string is split on semicolons, so "a;b" becomes two targets. StringTokenizer
		// skips empty tokens, so "a;;b" also yields two.
		StringTokenizer strTok = new StringTokenizer(_target, ";"); 
		while (strTok.hasMoreTokens())
		{
			targets.add(new StringElem(strTok.nextToken()));
		}
		
		try
		{	
			// The call's argument has the shape [targets, ["systemManager", settings map]].
			optionElem = new ListElem();
			((ListElem) optionElem).add(new StringElem("systemManager"));
			((ListElem) optionElem).add(optionValueSys);

			monitor.incrementCalls();
		        Element resultElem = _conduit.callMethod("leap", "setSettings", new ListElem().add(
		        		targets).add(optionElem));

			monitor.methodSucceeded(null, null, null, null);
			// Per-target messages are produced only after the call itself returns.
			showMessage(resultElem,targets); 
		}
		catch (MethodException e)
		{
			eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges"), MVEventListener.EVENT_ERRORMESSAGE);
			monitor.methodFailed(e);
		}
		catch( Exception e)
		{
			System.out.println(" Exception "+e.getMessage());
		}

		try
		{
			optionElem = new ListElem();
			((ListElem) optionElem).add(new StringElem("licensemanager"));
			((ListElem) optionElem).add(optionValueLic);
			

			monitor.incrementCalls();
		        Element resultElemLic = _conduit.callMethod("leap", "setSettings", new ListElem().add(
		        		targets).add(optionElem));

			monitor.methodSucceeded(null, null, null, null);
			// A license result whose "data" child has any children is reported as a status
			// message, with the first child's name appended after a dash.
			if( resultElemLic.hasChild("data")&& (resultElemLic.getChild("data").getNumChildren()>0))
				eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges")+" - "+resultElemLic.getChild("data").getChildNames().nextElement(), MVEventListener.EVENT_STATUSMESSAGE);
			
		}
		catch (MethodException e)
		{
			eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges"), MVEventListener.EVENT_ERRORMESSAGE);
			monitor.methodFailed(e);
		}
		catch( Exception e)
		{
			System.out.println(" Exception "+e.getMessage());
		}		
		
		monitor.finalCall();
		// This is sent even when a call failed, so the panel always ends in the clean state.
		eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	}

	/**
	 * For each target URI, the display name is fetched with "getName" and falls back to an empty
	 * string if that call fails. The entry for that URI in the result is then examined: a "data"
	 * child that is a MapElem reports success, and anything else reports an error. Targets with no
	 * entry in the result produce no message at all.
	 */
	private void showMessage(Element resultElem,ListElem source)
	{
		for( Enumeration e = source.getChildren(); e.hasMoreElements() ;)
		{
			String uri = ((Element)e.nextElement()).stringValue();
			String name="";
			
			try
			{
				name =  _conduit.callMethod(uri, "getName", new ListElem()).stringValue();
			}
			catch( Exception esEx)
			{
				name = "";
			}
			
			if( resultElem.hasChild(uri))
			{

				Element result = resultElem.getChild(uri);

				if( result.hasChild("data") && result.getChild("data") instanceof MapElem)
				{
					// The successful per-target result is also printed to standard output.
					result.print(System.out,"Result Elem  :");																	
					
					eventOccurred(this, new String(_labels.getString("SuccessApplyingChanges") + ":"+name), MVEventListener.EVENT_STATUSMESSAGE);				
				}
				else
				{
					eventOccurred(this, _labels.getString("ErrorApplyingSettingsChanges")+":"+name, MVEventListener.EVENT_ERRORMESSAGE);									
				}
			}
		}
	}

	/**
	 * The listeners are detached before the base class shuts down.
	 */
	public void shutDown()
	{
		removeDocListener();
		super.shutDown();
	}

	/**
	 * This must run after setDocs, because listeners attach to the document objects current at
	 * this moment. A document installed later would have no listener.
	 */
	private void addDocListener()
	{
		_proxyServerHTTP.getDocument().addDocumentListener(this);
		_proxyPortHTTP.getDocument().addDocumentListener(this);

		_proxyServerHTTPS.getDocument().addDocumentListener(this);
		_proxyPortHTTPS.getDocument().addDocumentListener(this);
		_noProxy.getDocument().addDocumentListener(this);
		
		_server1.getDocument().addDocumentListener(this);
		_server2.getDocument().addDocumentListener(this);
		_server3.getDocument().addDocumentListener(this);
		
		_port1.getDocument().addDocumentListener(this);
		_port2.getDocument().addDocumentListener(this);
		_port3.getDocument().addDocumentListener(this);
		
		_hrtbeatPeriod.getDocument().addDocumentListener(this);
		_hrtbeatRetries.getDocument().addDocumentListener(this);
	}

	/**
	 * This removes the listener from the same current documents. The checkbox's action listener is
	 * left in place.
	 */
	private void removeDocListener()
	{
		_proxyServerHTTP.getDocument().removeDocumentListener(this);
		_proxyPortHTTP.getDocument().removeDocumentListener(this);

		_proxyServerHTTPS.getDocument().removeDocumentListener(this);
		_proxyPortHTTPS.getDocument().removeDocumentListener(this);
		
		_noProxy.getDocument().removeDocumentListener(this);
		
		_server1.getDocument().removeDocumentListener(this);
		_server2.getDocument().removeDocumentListener(this);
		_server3.getDocument().removeDocumentListener(this);
		
		_port1.getDocument().removeDocumentListener(this);
		_port2.getDocument().removeDocumentListener(this);
		_port3.getDocument().removeDocumentListener(this);	
		
		_hrtbeatPeriod.getDocument().removeDocumentListener(this);
		_hrtbeatRetries.getDocument().removeDocumentListener(this);		
	}

	/**
	 * For framework version 2 and above, the language and country go before the manager name.
	 * Older versions receive only the name. The whole _target string is passed as one element, not
	 * split as in synchronize. A MethodException is only printed, and both fields keep their
	 * earlier values, which are null on the first call.
	 */
	private void queryServer()
	{
		try
		{
		        if(_frameworkVersion!=null && ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion))
		        {
		                _sysManagerElem = _conduit.callMethod("leap", "getSettings",
					new ListElem().add(new StringElem(_target)).add(
					new ListElem().add(new StringElem(_sysLang)).add(new StringElem(_sysContry)).add(
					new StringElem("systemManager"))));

        			_licManagerElem = _conduit.callMethod("leap", "getSettings",
					new ListElem().add(new StringElem(_target)).add(
					new ListElem().add(new StringElem(_sysLang)).add(new StringElem(_sysContry)).add(
					new StringElem("licensemanager"))));
			}
			else
			{
		                _sysManagerElem = _conduit.callMethod("leap", "getSettings",
					new ListElem().add(new StringElem(_target)).add(
					new ListElem().add(
					new StringElem("systemManager"))));

        			_licManagerElem = _conduit.callMethod("leap", "getSettings",
					new ListElem().add(new StringElem(_target)).add(
					new ListElem().add(
					new StringElem("licensemanager"))));
			}			
		}
		catch (MethodException e)
		{
			System.out.println("Method Exception in FrameworkManagement:: " + e.getMessage());
		}
	}

	/**
	 * This requires both manager elements to be present and to have a "data" child. For server,
	 * URL and exclusions fields and the license ports, the factoryDefault text is shown unless it
	 * is empty, in which case userDefault is used. For the checkbox and both proxy ports, both
	 * arms of the conditional read userDefault.
	 */
	private void setValues()
	{
		Element _sysDataElem = _sysManagerElem.getChild("data");
		Element _licDataElem = _licManagerElem.getChild("data");
		
		if( _sysDataElem.hasChild("settings.useprinterproxy"))
		{
			 _userProxy.setSelected(_sysDataElem.getChild("settings.useprinterproxy").getChild("factoryDefault").
			stringValue().equals("")?_sysDataElem.getChild("settings.useprinterproxy").getChild("userDefault").booleanValue(): 
					_sysDataElem.getChild("settings.useprinterproxy").getChild("userDefault").booleanValue());
		}

		if( _sysDataElem.hasChild("settings.http.proxyurl"))
		{		
			_proxyServerHTTP.setText(_sysDataElem.getChild("settings.http.proxyurl").getChild("factoryDefault").
			stringValue().equals("")?_sysDataElem.getChild("settings.http.proxyurl").getChild("userDefault").stringValue(): 
					_sysDataElem.getChild("settings.http.proxyurl").getChild("factoryDefault").stringValue());
		}

		if( _sysDataElem.hasChild("settings.http.proxyport"))
		{		
			_proxyPortHTTP.setText(_sysDataElem.getChild("settings.http.proxyport").getChild("factoryDefault").
			stringValue().equals("")?_sysDataElem.getChild("settings.http.proxyport").getChild("userDefault").stringValue(): 
					_sysDataElem.getChild("settings.http.proxyport").getChild("userDefault").stringValue());
		}

		if( _sysDataElem.hasChild("settings.proxyurl"))
		{	

			_proxyServerHTTPS.setText(_sysDataElem.getChild("settings.proxyurl").getChild("factoryDefault").
			stringValue().equals("")?_sysDataElem.getChild("settings.proxyurl").getChild("userDefault").
					stringValue(): _sysDataElem.getChild("settings.proxyurl").getChild("factoryDefault").stringValue());
		}

		if( _sysDataElem.hasChild("settings.proxyport"))
		{
				
			_proxyPortHTTPS.setText(_sysDataElem.getChild("settings.proxyport").getChild("factoryDefault").
			stringValue().equals("")?_sysDataElem.getChild("settings.proxyport").getChild("userDefault").
					stringValue(): _sysDataElem.getChild("settings.proxyport").getChild("userDefault").stringValue());
		}

		if( _sysDataElem.hasChild("settings.proxyexclusions"))
		{
			_noProxy.setText(_sysDataElem.getChild("settings.proxyexclusions").getChild("factoryDefault").
			stringValue().equals("")?_sysDataElem.getChild("settings.proxyexclusions").getChild("userDefault").stringValue(): 
					_sysDataElem.getChild("settings.proxyexclusions").getChild("factoryDefault").stringValue());	
		}
		
		if( _licDataElem.hasChild("settings.licenseServer1"))
		{
			_server1.setText(_licDataElem.getChild("settings.licenseServer1").getChild("factoryDefault").
			stringValue().equals("")?_licDataElem.getChild("settings.licenseServer1").getChild("userDefault").stringValue(): 
					_licDataElem.getChild("settings.licenseServer1").getChild("factoryDefault").stringValue());
		}
		
		if( _licDataElem.hasChild("settings.licenseServer2"))
		{
			_server2.setText(_licDataElem.getChild("settings.licenseServer2").getChild("factoryDefault").
			stringValue().equals("")?_licDataElem.getChild("settings.licenseServer2").getChild("userDefault").stringValue(): 
					_licDataElem.getChild("settings.licenseServer2").getChild("factoryDefault").stringValue());			
		}
		
		if( _licDataElem.hasChild("settings.licenseServer3"))
		{
			_server3.setText(_licDataElem.getChild("settings.licenseServer3").getChild("factoryDefault").
			stringValue().equals("")?_licDataElem.getChild("settings.licenseServer3").getChild("userDefault").stringValue(): 
					_licDataElem.getChild("settings.licenseServer3").getChild("factoryDefault").stringValue());						
		}
		if( _licDataElem.hasChild("settings.licensePort1"))
		{
			_port1.setText(_licDataElem.getChild("settings.licensePort1").getChild("factoryDefault").
			stringValue().equals("")?_licDataElem.getChild("settings.licensePort1").getChild("userDefault").stringValue(): 
					_licDataElem.getChild("settings.licensePort1").getChild("factoryDefault").stringValue());	
		}
		
		if( _licDataElem.hasChild("settings.licensePort2"))
		{
			_port2.setText(_licDataElem.getChild("settings.licensePort2").getChild("factoryDefault").
			stringValue().equals("")?_licDataElem.getChild("settings.licensePort2").getChild("userDefault").stringValue(): 
					_licDataElem.getChild("settings.licensePort2").getChild("factoryDefault").stringValue());	
		}		

		if( _licDataElem.hasChild("settings.licensePort3"))
		{
			_port3.setText(_licDataElem.getChild("settings.licensePort3").getChild("factoryDefault").
			stringValue().equals("")?_licDataElem.getChild("settings.licensePort3").getChild("userDefault").stringValue(): 
					_licDataElem.getChild("settings.licensePort3").getChild("factoryDefault").stringValue());	
		}
		
		// For the heartbeat fields the order is reversed: userDefault is used when present,
		// otherwise factoryDefault, and the value is read as an integer and shown as text. For
		// example, a userDefault of 30 shows "30".
		if( _licDataElem.hasChild("settings.heartbeatInterval"))
		{
			
			_hrtbeatPeriod.setText(new Integer(
					_licDataElem.getChild("settings.heartbeatInterval").hasChild("userDefault")
					?_licDataElem.getChild("settings.heartbeatInterval").getChild("userDefault").intValue()
					:_licDataElem.getChild("settings.heartbeatInterval").getChild("factoryDefault").intValue()).toString());
		}		

		if( _licDataElem.hasChild("settings.retryLimit"))
		{
			_hrtbeatRetries.setText(new Integer(
					_licDataElem.getChild("settings.retryLimit").hasChild("userDefault")
					?_licDataElem.getChild("settings.retryLimit").getChild("userDefault").intValue()
					:_licDataElem.getChild("settings.retryLimit").getChild("factoryDefault").intValue()).toString());
		}
	}

	/**
	 * Text and URL fields accept up to 128 characters of any kind. Port and heartbeat fields use
	 * CustomDoc, so they accept digits only, also up to 128 characters.
	 */
	private void setDocs()
	{
		_proxyServerHTTP.setDocument(new LimitInputCharactersDocument(128));
		_proxyPortHTTP.setDocument(new CustomDoc(128));
		_proxyServerHTTPS.setDocument(new LimitInputCharactersDocument(128));
		_proxyPortHTTPS.setDocument(new CustomDoc(128));
		_noProxy.setDocument(new LimitInputCharactersDocument(128));
		_server1.setDocument(new LimitInputCharactersDocument(128));
		_port1.setDocument(new CustomDoc(128));
		_server2.setDocument(new LimitInputCharactersDocument(128));
		_port2.setDocument(new CustomDoc(128));
		_server3.setDocument(new LimitInputCharactersDocument(128));
		_port3.setDocument(new CustomDoc(128));
		_hrtbeatPeriod.setDocument(new CustomDoc(128, 60, 2));
		_hrtbeatRetries.setDocument(new CustomDoc(128,48,5));
	}

	/**
	 * Ports are valid from 1 to 65535, and an empty port counts as valid. An empty heartbeat field
	 * is invalid. The heartbeat ranges come from the license data's "start" and "end" values, or
	 * default to 2–120 and 1–5 when no license element exists. The method returns true only if all
	 * seven lights end up green. For example, port1 set to 70000 turns _light2 red and the method
	 * returns false.
	 */
	private boolean checkportValues()
	{
		boolean retVal = false;
		try
		{
			if( _proxyPortHTTPS.getText().trim().length()>0)
			{
				// The documents accept only digits, so parsing fails only on values beyond the int
				// range, such as 3000000000. The NumberFormatException is caught below, the method
				// returns false, and the lights for any later fields keep their previous colours.
				int value  = (new Integer(_proxyPortHTTPS.getText().trim())).intValue();
				boolean bool = value>=1 && value<=65535;
					_light1.setColor(bool?Color.green:Color.red);
			}
			else
				_light1.setColor(Color.green);	

			if( _port1.getText().trim().length()>0)
			{			
				int value  = (new Integer(_port1.getText().trim())).intValue();
				boolean bool = value>=1 && value <=65535;
				_light2.setColor(bool?Color.green:Color.red);	
			}
			else
				_light2.setColor(Color.green);			
				
				
			if(_port2.getText().trim().length()>0)
			{	
				int value  = (new Integer(_port2.getText().trim())).intValue();
				boolean bool = value>=1 && value <=65535;
				_light3.setColor(bool?Color.green:Color.red);	
			}
			else
			_light3.setColor(Color.green);	
			
			if(_port3.getText().trim().length() > 0)
			{
				int value  = (new Integer(_port3.getText().trim())).intValue();
				boolean bool = value>=1 && value <=65535;
				_light4.setColor(bool?Color.green:Color.red);	
			}
			else
				_light4.setColor(Color.green);	
			
			if(_hrtbeatPeriod.getText().trim().length() > 0)
			{
				int max = 120;
				int min = 2;
				
				if( _licManagerElem == null)
				{
					max = 120;
					min = 2;
				}
				else
				{
					// These limits are read again on every keystroke, so the ranges follow the
					// most recently queried license data.
					max = _licManagerElem.getChild("data").getChild("settings.heartbeatInterval").getChild("end").intValue();
					min = _licManagerElem.getChild("data").getChild("settings.heartbeatInterval").getChild("start").intValue(); 
				}
				
				int value  = (new Integer(_hrtbeatPeriod.getText().trim())).intValue();
				boolean bool = value>=min && value <=max;
				_light5.setColor( bool?Color.green:Color.red);	
			}
			else
				_light5.setColor(Color.red);			

			if(_hrtbeatRetries.getText().trim().length() > 0)
			{	
				int max = 5;
				int min = 5;
				
				if( _licManagerElem == null)
				{
					max = 5;
					min = 1;
				}
				else
				{
					max = _licManagerElem.getChild("data").getChild("settings.retryLimit").getChild("end").intValue();
					min = _licManagerElem.getChild("data").getChild("settings.retryLimit").getChild("start").intValue(); 
				}
				
				int value  = (new Integer(_hrtbeatRetries.getText().trim())).intValue();
				boolean bool = value>=min && value <=max;
				_light6.setColor( bool?Color.green:Color.red);	
			}
			else
				_light6.setColor(Color.red);		
			if( _proxyPortHTTP.getText().trim().length() > 0)
			{
				int value  = (new Integer(_proxyPortHTTP.getText().trim())).intValue();
				boolean bool = value>=1 && value <=65535;
				_light7.setColor(bool?Color.green:Color.red);
			}
			else 
				_light7.setColor(Color.green);
			
			retVal = ( _light1.getColor() == Color.green && _light2.getColor() == Color.green && 
					_light3.getColor() == Color.green && _light4.getColor() == Color.green &&
					_light5.getColor() == Color.green && _light6.getColor() == Color.green && _light7.getColor() == Color.green);
		}
		catch( NumberFormatException npx)
		{
			System.out.println("Number Format Exception "+npx.getMessage()+" "+npx.getCause());
		}

		return retVal;
	}


        /**
         * A document that keeps only decimal digits and rejects any insertion that would push the
         * total length past the character limit.
         */
        protected class CustomDoc  extends PlainDocument
        {

	        private static final long serialVersionUID = 7616574845384838278L;
	        /**
	         * Both constructors overwrite this default of zero.
	         */
	        int _characterLimits =0; 
	        int _maxVal =65535;
	        int _minVal = 1;

	        public CustomDoc(int characterLimits)
	        {
		        super();
		        _characterLimits=characterLimits;
	        }
	        public CustomDoc( int characterlimits, int maxVal, int minVal)
	        {
	        	super();
	        	_characterLimits = characterlimits;
	        	_maxVal = maxVal;
	        	_minVal = minVal;
	        }
	        /**
	         * The new limit applies only to later inserts. Text already in the document is not
	         * trimmed.
	         */
	        public void setLimit(int characterLimits)
	        {
		        _characterLimits=characterLimits;
	        }

	        public void insertString( int padding, String payload, AttributeSet attributes) throws BadLocationException
	        {
		        // The limit is checked against the unfiltered payload. With 126 characters
		        // present, pasting "a1b2" is rejected as four characters, even though only two
		        // digits would be kept.
		        if( payload != null && payload.length() + this.getLength()>_characterLimits)
		        {
			        throw new BadLocationException("Location beyond limit", padding);
		        }

		        char[] characters = payload.toCharArray();
		        char[] filtered = new char[characters.length];
		        int index =0;
		        // Non-digits are dropped silently, so pasting "80a81" inserts "8081".
		        for( int loop =0; loop < characters.length; loop++)
		        {
			        if( Character.isDigit(characters[loop]))
			        {
				        filtered[index] = characters[loop];
				        index++;
			        }
		        }
		        super.insertString(padding, new String(filtered,0,index), attributes);
	        }
        }
}
