package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printserver.embedded.ESFUtil;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.HiddenStringElem;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * This is the base class for panels that manage settings
 */
abstract public class SettingsPanel extends MVPanel implements ActionListener
{
    /**
     * Italic variant of the default label font, used for the names of connected devices.
     */
    public static final Font ITALIC_FONT =
        FontFactory.getInstance().deriveFont(UIManager.getFont("Label.font"), Font.ITALIC);

    protected String _target;
    String _key;
    ConfigResource _res;
    /**
     * Parameter names in configuration order. The constructor also puts each one in exactly one of
     * the lists below or in _specialProxyParameters. "dynamicEmbedded:" entries are in none of
     * them.
     */
    List<String> _params = new LinkedList<>();
    List _objectStoreParameters = new LinkedList();
    List _leapParameters = new LinkedList();
    List _variableManagerParameters = new LinkedList();
    Map<String,String> _specialProxyParameters = new HashMap<>(20);
    List _proxies = new LinkedList();
    List _controls = new LinkedList();
    /**
     * Maps a target id or connected device name to "PrintServer", "Printer", "SNMPPrinter" or the
     * connected device's category.
     */
    Map _deviceTypes = new HashMap(20);
    /**
     * Maps a target id to the names of its connected devices.
     */
    Map _connectedDevices = new HashMap(20);
    Map _connectedSuffixes = new HashMap(20);
    boolean _readonly;
    /**
     * Counts external calls still running. onCallInitiated fires only on a rise from zero, and
     * onAllCallsComplete only on a fall to exactly zero. For example, incrementCalls(3) from 0
     * fires the first; decrementCalls(2) then leaves 1, and one more decrementCalls() fires the
     * second. A decrement past zero fires nothing.
     */
    int _outstandingCalls = 0;
    ControlFactory _factory;
    boolean _isComposite;
    /**
     * Holds the setting of the last result processed, whether or not it is composite.
     */
    String _compositeSettingName;
    String _compositeSubSettingName;
    /**
     * Holds full sub-setting names, e.g. "Printer.Group.Port". _compositeSettingValues maps each
     * last segment, "Port", to its current value.
     */
    Vector _compositeSettings = new Vector();
    Map _compositeSettingValues = new HashMap();
    private Element _frameworkVersion;
    private Element _appInfo;
    protected boolean _isObjectStore;
    private String[] _targetDevices;

	protected SettingsPanel(OutputConduit conduit, String target, String key, ConfigResource settings, boolean namePanel,
			boolean disableDeviceSharing) {
		super(conduit, namePanel, disableDeviceSharing);

		_target = target;
		_key = key;
		_res = settings;

		try {
			// new Boolean(String) is true only for "true" in any case; any other value reads as
			// false.
			_readonly = new Boolean(_res.getValue(_key + ".readonly")).booleanValue();
		} catch (MissingResourceException er) {
			// if the key is missing, then the control isn't readonly
			_readonly = false;
		}

		try {
			_isObjectStore = new Boolean(_res.getValue(_key + ".isObjectStore")).booleanValue();
		} catch (MissingResourceException er) {
			// if the key is missing, then the control isn't an object store
			_isObjectStore = false;
		}

		// The factory is built after _readonly is known, so every control it makes shares that
		// flag.
		_factory = new ControlFactory(_readonly);

		if (_key.startsWith("EmbeddedFeaturesPage.panels.lesf")) {
			try {
				String language = System.getProperty("user.language");
				_targetDevices = _target.split(";");
				int length = _targetDevices.length;
				ListElem solutions = (ListElem) _conduit.callMethod("embeddedSolutions", "getInstalledSolutions", new ListElem().add(new StringElem(language)));
				if (solutions.getNumChildren() > 0) {
					for (int i = 0; i < solutions.getNumChildren(); i++) {
						String solutionId = solutions.getChild(i).getChild("id").stringValue();
						String solutionVersion = solutions.getChild(i).getChild("version").stringValue();
						String versionInfo = "";
						// versionInfo is overwritten by each device on framework 2 or above that
						// lists the solution, so the last such device in the target decides it.
						for (int j = 0; j < _targetDevices.length; j++) {
							getFrameworkVersion(_targetDevices[j]);
							if (_frameworkVersion != null
									&& ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion)) {

								try {
									_appInfo = _conduit.callMethod("leap", "getApplications",
											new ListElem().add(new StringElem(_targetDevices[j]))
													.add(new ListElem().add(new StringElem(language))
															.add(new StringElem("us"))));
									if (_appInfo != null && _appInfo.hasChild("data")) {
										for (ElementIterator it = _appInfo.getChild("data").iterator(); it
												.hasNext();) {
											Element child = it.next();
											if (child.getChild("id").stringValue().equalsIgnoreCase(solutionId)) {
												versionInfo = child.getChild("versionInfo").stringValue();
											}
										}
									}
								} catch (MethodException ex) {
									System.out.println("Exception : " + ex);
								}
							}

						}
						// The panel key must equal the prefix followed by id, version and
						// versionInfo joined without separators. For example, id "abc", version
						// "1.0" and an empty versionInfo give
						// "EmbeddedFeaturesPage.panels.lesf.abc1.0".
						if (("EmbeddedFeaturesPage.panels.lesf." + solutionId + solutionVersion + versionInfo)
								.equals(_key)) {
							// Forces object store mode, which also makes
							// createVariableManagerControls skip the variable manager.
							_isObjectStore = true;
							_params.add("DeviceName");
							// These entries go only into _params, not into any parameter category
							// list.
							_params.add("dynamicEmbedded:" + solutionId + solutionVersion + versionInfo + ":" + _labels
									.getString("State"));
							_params.add("dynamicEmbedded:" + solutionId + solutionVersion + versionInfo + ":" + _labels
									.getString("Version"));
							_params.add("dynamicEmbedded:" + solutionId + solutionVersion + versionInfo + ":" + _labels
									.getString("versionInfo"));
							MapElem packageInfo = (MapElem) _conduit
									.callMethod("embeddedSolutions", "getSolutionSpecificSettings",
											new ListElem().add(new StringElem(solutionId))
													.add(new StringElem(solutionVersion)));
							Element settingList = packageInfo.getChild("settings");
							// Labels fall back to "en" when the user's language has none.
							MapElem labels = (MapElem) (packageInfo.getChild("labels").hasChild(language)
									? packageInfo.getChild("labels").getChild(language)
									: packageInfo.getChild("labels").getChild("en"));
							for (ElementIterator it = settingList.iterator(); it.hasNext();) {
								String settingName = ((StringElem) it.next().getChild("name")).stringValue();
								_params.add("dynamicEmbedded:" + solutionId + solutionVersion + ":"
										+ labels.getChild(settingName).stringValue());
							}
						}
					}
				}

			} catch (Exception e) {
				// Any failure keeps the parameters added so far.
				e.printStackTrace();
			}
		} else {
			Enumeration keysEnum = _res.getKeys(_key + ".controls");
			int i = 0;
			while (keysEnum.hasMoreElements()) {
				// parse controls into parameters
				String cntrParam = _res.getValue(_key + ".controls." + (String) keysEnum.nextElement());
				_params.add(cntrParam);

				// check for existence of a custom proxy class to instantiate for this parameter
				try {
					// A configured proxy class takes precedence; such a parameter goes into no
					// other list.
					_specialProxyParameters.put(cntrParam, _core.getValue("SettingsPanel.settings." + cntrParam + ".proxy"));
				} catch (MissingResourceException er) {
					// now determine legacy objectstore vs variablemanager vs leap
					try {
						// Only the existence of keys matters here. A MissingResourceException
						// means the parameter has no settings entry.
						_core.getKeys("SettingsPanel.settings." + cntrParam);

						boolean useVM = false;
						
						try {
							// Only "true" selects the variable manager; "false" or any other value
							// selects the object store.
							useVM = new Boolean(_core.getValue("SettingsPanel.settings." + cntrParam + ".useVariableManager"))
									.booleanValue();
							
							if (useVM) {
								_variableManagerParameters.add(cntrParam);
							} else {
								_objectStoreParameters.add(cntrParam);
							}
						} catch (MissingResourceException err) {
							// default behavior is Object Store
							_objectStoreParameters.add(cntrParam);
						}
					} catch (MissingResourceException err) {
						// no settings entry: leap or variable manager parameter
						if (cntrParam.startsWith("PrintServer.Leap.")) {
							// Without a settings entry, the "PrintServer.Leap." prefix alone marks
							// a leap parameter.
							_leapParameters.add(cntrParam);
						} else {
							_variableManagerParameters.add(cntrParam);
						}
					}
				}

				// loop by one
				i++;
			}
		}
	}

    /**
     * Handles change events from any contained controls by firing event 2.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Any change in a contained control is passed on as event 2 with an empty string.
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }

    /**
     * Handles common events that control/proxy objects may generate
     *
     * @return true if the event was processed successfully.
     * @param source the source of the event
     * @param obj the associated data for the event
     * @param eventID the event that occurred
     */
    @Override
    public boolean eventOccurred(Object source, Object obj, int eventID)
    {
        // if the superclass processed the event, decrement the outstanding
        // call count for event 10
        if (!super.eventOccurred(source, obj, eventID))
            return false;
        else
        {
            // Event 10 is counted down only when the superclass accepted the event. Each proxy's
            // event 10 balances the increment queued when that proxy was requested.
            if (eventID == MVEventListener.EVENT_COMPLETE)
            {
                decrementCalls();
            }

            // processed
            return true;
        }
    }

    /**
     * Loads this panel's device information and then fires the onInitialize method,
     * which is where the real loading behavior of the panel lives.
     */
    @Override
    public final void initialize()
    {

        try
        {
            // sift through specified targets to create list of device types
            // to keep track of.  also initialize connected components for 
            // connected printers
            StringTokenizer tokizer = new StringTokenizer(_target, ";");
            // An OutputConduitException from any lookup skips the remaining targets and
            // onInitialize; the panel then shows the error label instead.
            while (tokizer.hasMoreTokens())
            {
                // get family ID; below -1 is a print server, up to 65536 a printer
                String devId = tokizer.nextToken();
                int familyID = _conduit.getData(devId + ".familyId").intValue();
                // Example: familyId -5 gives "PrintServer", -1 and 100 give "Printer", and 70000
                // gives "SNMPPrinter".
                String devType = familyID < -1 ? "PrintServer" :
                                     familyID <= 65536 ? "Printer" :
                                     "SNMPPrinter";

                // keep track of device type of target device
                _deviceTypes.put(devId, devType);

                // specific to non-SNMP devices: if any of the parameters is not of the
                // target's own type, query for connected devices
                if (!devType.equals("SNMPPrinter"))
                {
                    // Connected devices are fetched at most once per target, and only when some
                    // parameter is not for the target's own type.
                    paramLoop: for (Iterator itr = _params.iterator(); itr.hasNext();)
                    {
                        // check if this type of parameter isn't relevant
                        String param = (String)itr.next();
                        if (!param.startsWith(devType))
                        {
                            // now check if it is specific to a type of device connected to
                            // the target printer
                            List connected = new LinkedList();
                            Element params = _conduit.getData(devId + ".connectedDevices");
                            for (ElementIterator itr2 = params.iterator();
                                 itr2.hasNext();)
                            {
                                // get current element
                                Element deviceInfo = itr2.next();

                                // store device name in array list
                                String devName = deviceInfo.getChild("name").stringValue();
                                // Connected devices are typed by category so getTarget can match
                                // the category against parameter prefixes.
                                connected.add(devName);

                                // fetch category
                                _deviceTypes.put(devName,
                                                 _conduit.getData(devName + ".category").stringValue());

                                // now fetch suffix string to use if more than one device on target devInfo
                                if (params.getNumChildren() > 1)
                                {
                                    // Suffixes are stored under "targetId-deviceName" and only
                                    // when two or more devices are connected.
                                    String suffix = "";
                                    try
                                    {
                                        suffix = "(" + deviceInfo.getChild("connectedTo" + devType + "Via").stringValue() + ")";
                                    }
                                    catch (MissingResourceException er)
                                    {
                                        suffix = "(" + _labels.getString("Unknown") + ")";
                                    }

                                    // remember suffix
                                    _connectedSuffixes.put(devId + "-" + devName, suffix);
                                }
                            }

                            // finally store connected devices
                            _connectedDevices.put(devId, connected);

                            // breakout of parameters loop
                            break paramLoop;
                        }
                    }
                }
            }

            // let the subclass load its data
            onInitialize();

        }
        catch (final OutputConduitException er)
        {
            // The Swing changes are queued to the event thread.
            SwingUtilities.invokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        // clear the panel
                        removeAll();
                        setLayout(new BorderLayout());
                        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                        
                        // display an error label instead of the controls
                        JLabel realAlertLabel = new JLabel(_labels.getString("Error"));
                        realAlertLabel.setBackground(Color.white);
                        realAlertLabel.setOpaque(true);
                        realAlertLabel.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(Color.darkGray),
                            BorderFactory.createEmptyBorder(10, 10, 10, 10)));
                        add(realAlertLabel, BorderLayout.NORTH);
                        
                       revalidate();
                       repaint();
                    }
                }
            );
        }
    }
    
    /**
     * Shuts down this panel and any contained proxy object.
     */
    @Override
    public void shutDown()
    {
        // do default remove
        super.shutDown();
        
        // forward message to all embedded control
        for (Iterator itr = _proxies.iterator(); itr.hasNext();)
        {
            // forward to contained control
            ((VisualProxy)itr.next()).shutDown();
        }
    }

    /**
     * Tells this control to dump current UI state to data source
     */
    @Override
    public void synchronize(SynchronizationListener syncListener)
    {
        // create synchronization monitor
        SynchronizationMonitor syncMonitor = new SynchronizationMonitor(this, syncListener, false);

        // synchronize every visual proxy contained in this one
        for (Iterator itr = _proxies.iterator(); itr.hasNext();)
        {
            // increment outstanding call count early to avoid
            //  inadvertent completion
            syncMonitor.incrementCalls();

            // synchronize with this proxy...
            ((VisualProxy)itr.next()).synchronize(syncMonitor);
        }

        // set up and execute the post
        final Hashtable osParams = new Hashtable(50);
        final HashMap vmParams = new HashMap(10);
        // Each control adds its changed values: object store values go into osParams by URI, and
        // variable manager values go into vmParams as a list of setting maps per target key.
        for (Iterator itr = _controls.iterator(); itr.hasNext();)
        {
            ((Control)itr.next()).getUpdatedSettings(osParams, vmParams);
        }
        // When nothing changed, the monitor finishes at once so the listener still gets its
        // completion.
        if (osParams.size() > 0 || vmParams.size() > 0)
        {
            _conduit.post(
                new Runnable()
                {
                    public void run()
                    {
                        // post changes to object store
                        if (osParams.size() > 0)
                        {
                            try
                            {
                                // All object store changes go in one call; the failed keys come
                                // back in the exception.
                                _conduit.setData(osParams);
                            }
                            catch (SetDataException er)
                            {
                                // contact server to lookup "name" for each failure.  report an
                                // error using this name and the parameter name
                                HashMap nameCache = new HashMap();
                                for (Enumeration temp = er.getParams().keys();
                                     temp.hasMoreElements();)
                                {
                                    // A failed name lookup skips only that setting's report; the
                                    // loop continues.
                                    try
                                    {
                                        // get params
                                        String uri = (String)temp.nextElement();
                                        // Example: in "deviceFactory.devices.ABC.Tray.Size" the
                                        // search for '.' starts after the 22-character prefix.
                                        // This gives nameURI "deviceFactory.devices.ABC" and
                                        // suffix ".Tray.Size". Each failed key must have a '.'
                                        // after the device id.
                                        String nameURI = uri.substring(0, uri.indexOf(".",
                                                                    "deviceFactory.devices.".length()));
                                        String suffix = uri.substring(nameURI.length());

                                        // update name cache
                                        if (!nameCache.containsKey(nameURI))
                                        {
                                            // The cache keeps the lookup to one getName call per
                                            // device, even when several of its settings failed.
                                            nameCache.put(nameURI, _conduit.callMethod(nameURI, "getName").stringValue());
                                        }

                                        // make sure param type is already as broad as we can calculate
                                        String devType = (String)_deviceTypes.get(nameURI);
                                        // devType plus suffix rebuilds the configured parameter
                                        // name, e.g. "Printer.Tray.Size". That name is used to
                                        // find the display label in _charac.
                                        if (!_objectStoreParameters.contains(devType + suffix))
                                        {
                                            // change dev type to the first characteristics key
                                            //  that matches; if none matches, the last key is used
                                            for (Enumeration enum2 = _charac.getKeys();
                                                 enum2.hasMoreElements(); devType = (String)enum2.nextElement())
                                            {
                                                if (_objectStoreParameters.contains(devType + suffix))
                                                {
                                                    break;
                                                }
                                            }
                                        }

                                        // fire one error per failed setting
                                        eventOccurred(SettingsPanel.this,
                                                      _labels.getString("ErrorApplyingSettingsChanges") +
                                                          " - " + (String)nameCache.get(nameURI) + " " +
                                                          "(" + _labels.getString(_charac.getValue(devType + suffix)) + ")",
                                                      MVEventListener.EVENT_ERRORMESSAGE);
                                    }
                                    catch (MethodException er2)
                                    {
                                        // an error on the name lookup is not reported
                                    }
                                }
                            }
                        }

                        // then post changes to variable manager
                        String errorMsg = _labels.getString("XCouldNotBeAppliedToYZ");
                        // The flag is declared outside the URI loop. Once a composite member is
                        // seen, every later URI set in this post also sends the composite list.
                        boolean vm_composite_setting_modified = false;
                        for (Iterator itr = vmParams.keySet().iterator(); itr.hasNext();)
                        {
                            // parse settings URI
                            String uri = (String)itr.next();
                            // Each key is "devId;dev2;...". The first id's type becomes
                            // settingType, and all ids form the target list.
                            StringTokenizer tokenizer = new StringTokenizer(uri, ";");

                            // create XML "deviceIdListType" type
                            String devId = tokenizer.nextToken();
                            MapElem devList = new MapElem();
                            devList.addChild("settingType", new StringElem((String)_deviceTypes.get(devId)));
                            devList.addChild("typeName", new StringElem("deviceIdList"));
                            ListElem innerList = new ListElem();
                            innerList.add(devId);
                            while (tokenizer.hasMoreTokens())
                            {
                                innerList.add(tokenizer.nextToken());
                            }
                            devList.addChild("typeData", innerList);

                            // now trim input for all settings
                            for (ElementIterator itr2 = ((ListElem)vmParams.get(uri)).iterator();
                                 itr2.hasNext();)
                            {
                                Element settingMapElem = itr2.next();
                                if (settingMapElem.hasChild("value"))
                                {
                                    settingMapElem.setChild("value",
                                                            new StringElem(settingMapElem.getChild("value").stringValue().trim()));
                                }
                                
                                if (settingMapElem.hasChild("setting"))
                                {
                                    // hide password and PIN values
                                    String settingName = ((StringElem) settingMapElem.getChild("setting")).stringValue();
                                    // Matching is by substring of the upper-cased name, so any
                                    // setting whose name contains "PASSWORD" or "PIN" is sent as a
                                    // hidden string.
                                    if (settingName.toUpperCase().indexOf("PASSWORD") != -1 || settingName.toUpperCase().indexOf("PIN") != -1)
                                    {
                                        settingMapElem.setChild("value",
                                                new HiddenStringElem(settingMapElem.getChild("value").stringValue().trim()));
                                    }
                                    
                                    if (isMemberOfCompositeSetting(settingName)) {
                                        vm_composite_setting_modified = true;
                                        // The field name is the part after the last '.', e.g.
                                        // "Group.Port" gives "Port". This matches the key used
                                        // when the composite values were loaded.
                                        String fieldName = settingName.substring(settingName.lastIndexOf('.') + 1);
                                        _compositeSettingValues.put(fieldName, settingMapElem.getChild("value"));
                                    }
                                }
                            }
                            ListElem dataArray = null;
                            String opString = "modify";
                            if (vm_composite_setting_modified) {
                            	// The composite is sent under its name without the first segment,
                            	// e.g. "Printer.Group.Comp" becomes "Group.Comp". It carries every
                            	// stored field value, not only the edited ones.
                            	dataArray = getNewCompositeSetSettingList(_compositeSettingName.substring(_compositeSettingName.indexOf('.') + 1), opString);
                            } else {
                            	dataArray = (ListElem)vmParams.get(uri);
                            }
                            
                            // post changes to this URI set
                            try
                            {
                                // Each URI set adds one monitor call, balanced by methodSucceeded
                                // or methodFailed. Any MethodException in the set, including a
                                // failed getName, reports the whole set as failed. finalCall runs
                                // after all sets, so the listener hears once that the post is
                                // done.
                                syncMonitor.incrementCalls();
                                Element results =
                                    _conduit.callMethod("settingManager", "SetSetting",
                                                        new ListElem().add(_conduit.callMethod("settingManager", "GetUniqueId"))
                                                                      .add(devList).add(dataArray)
                                                                      .add(NullElem.getInstance()));

                                // parse results looking for any errors
                                for (Enumeration temp = results.getChildNames(); temp.hasMoreElements();)
                                {
                                    // get name and status
                                    String devURI = (String)temp.nextElement(), devName;
                                    Element status = results.getChild(devURI);
                                    // Only states "ERROR" and "WARNING" produce reports; any other
                                    // state is taken as success.
                                    String statusStr = status.getChild("state").stringValue();
                                    if (statusStr.equals("ERROR"))
                                    {
                                        // fetch device name to display embedded into error message
                                        devName = _conduit.callMethod(devURI, "getName").stringValue();                                       
                                        
                                        // fire one error per failed setting
                                        eventOccurred(SettingsPanel.this,
                                                      _labels.getString("ErrorApplyingSettingsChanges") +
                                                          " - " + devName, MVEventListener.EVENT_ERRORMESSAGE);
                                    }
                                    else if (statusStr.equals("WARNING"))
                                    {
                                        // get results from status
                                        Element warnings = status.getChild("results");

                                        // fetch device name to display embedded into error message
                                        devName = _conduit.callMethod(devURI, "getName").stringValue();

                                        // walk list of variable manager parameters, and display errors
                                        // for each relevant parameter
                                        for (Iterator r = _variableManagerParameters.iterator(); r.hasNext();)
                                        {
                                            String param = (String)r.next();
                                            // Warning keys are matched by prefix against the
                                            // parameter without its type, e.g. "Tray.Size" for
                                            // "Printer.Tray.Size". One parameter may therefore
                                            // report several warnings.
                                            String shortParam = param.substring(param.indexOf(".") + 1);
                                            for (Enumeration keyEnum = warnings.getChildNames();
                                                keyEnum.hasMoreElements();)
                                            {
                                                String temp2 = (String)keyEnum.nextElement();
                                                if (temp2.startsWith(shortParam))
                                                {
                                                    // the exact status code is here in the results
                                                    eventOccurred(SettingsPanel.this,
                                                                  MessageFormat.format(errorMsg,
                                                                      new Object[]{getParameterDisplay(param),
                                                                          devName,
                                                                          _labels.getString(
                                                                              warnings.getChild(temp2).stringValue())}),
                                                                  MVEventListener.EVENT_ERRORMESSAGE);
                                                }
                                            }
                                        }
                                    }
                                }

                                // clean up
                                syncMonitor.methodSucceeded(null, null, null, null);
                            }
                            catch (MethodException er)
                            {
                                // presume all failed...
                                syncMonitor.methodFailed(er);
                            }
                        }

                        // tell sync monitor we're done
                        syncMonitor.finalCall();
                    }
                }
            );
        }
        else
        {
            syncMonitor.finalCall();
        }

        // also contact parent, so it can do necessary housekeeping
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }
    
    /**
     * Builds a ListElem object representing a getNewCompositeSetSetting XML Structure
     * from the current composite setting values.
     */
    private ListElem getNewCompositeSetSettingList(String settingName, String operationCode)
	{
		// define some variables we'll need
		ListElem results = new ListElem();
		// Result: a one-entry list holding operation, setting and value, where value maps each
		// field name to a string.
		MapElem compoundSetResult = new MapElem();

		// add in the operation code
		compoundSetResult.add("operation", new StringElem(operationCode));

		// add in the setting name
		compoundSetResult.add("setting", new StringElem(settingName));

		// now, add in the value structure
		MapElem compoundSettings = new MapElem();
		for (Iterator r = _compositeSettingValues.keySet().iterator(); r.hasNext();)
		{
			String key = (String)r.next();
			Object value = _compositeSettingValues.get(key);
			StringElem current;
			// Numbers are sent in their string form; any other value must already be a StringElem
			// for the cast.
			if (value instanceof IntegerElem)
			{
				current = new StringElem(((IntegerElem)value).stringValue());
			}
			else
			if (value instanceof NumberElem)
			{
				current = new StringElem(((NumberElem)value).stringValue());
			}
			else
			{
				current = (StringElem)value;
			}

			// add this key/value to the set
			compoundSettings.add(key, current);
		}

		// setup the main setting structure
		compoundSetResult.add("value", compoundSettings);
		results.add(compoundSetResult);

		// send out the results
		return results;
	}
    
    protected boolean isMemberOfCompositeSetting(String name) {
    	for (int i = 0; i < _compositeSettings.size(); i++) {
    		String compSetting = (String)_compositeSettings.get(i);
    		// Stored names drop their first segment before comparing, e.g. "Printer.Group.Port"
    		// matches "Group.Port" but not the full name.
    		if (compSetting.substring(compSetting.indexOf('.')+1).equals(name)) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Builds a control of the correct type for the specified parameter.
     *
     * @param target the target for the parameter
     * @param param the parameter being displayed
     * @return null if no control was built, else the control built on that parameter
     */
    protected JComponent createComponent(String target, String param, MVEventListener mvEvent)
    {
        return createComponent(target, null, param, mvEvent);
    }

    /**
     * Returns a HashMap of the parameters as keys with values being the JComponent built on the parameter.
     */
    protected HashMap createComponents(String target, MVEventListener mvEvent)
    {
        return createComponents(target, null, _params, mvEvent);
    }

    /**
     * Returns a HashMap of the parameters as keys with values being the JComponent built on the parameter.
     */
    protected HashMap createComponents(String target, List params, MVEventListener mvEvent)
    {
        return createComponents(target, null, params, mvEvent);
    }

    /**
     * Builds a control of the correct type for the specified parameter.
     *
     * @param target the target for the parameter
     * @param wildcard the string that will replace "*" in the parameter
     * @param param the parameter being displayed
     * @return null if no control was built, else the control built on that parameter
     */
    protected JComponent createComponent(String target, String wildcard, String param,
                                         MVEventListener mvEvent)
    {
        // defer to create components, then parse results
        return (JComponent)createComponents(target, wildcard,
                                            Collections.singletonList(param), mvEvent).get(param);
    }

    /**
     * Returns a HashMap of the parameters as keys with values being the JComponent built on the parameter.
     * If wildcard is set, every "*" in the parameters is replaced with it.
     *
     * @param target the target for all parameters
     * @param wildcard the string that will replace "*" in every parameter
     * @return hashmap with parameter/control pairs
     */
    protected HashMap createComponents(String target, String wildcard, MVEventListener mvEvent)
    {
        return createComponents(target, wildcard, _params, mvEvent);
    }

    /**
     * Returns a HashMap of the parameters as keys with values being the JComponent built on the parameter.
     * If wildcard is set, every "*" in the parameters is replaced with it.
     *
     * @param target the target for all parameters
     * @param wildcard the string that will replace "*" in every parameter
     * @param params the list of parameters being displayed
     * @return hashmap with parameter/control pairs
     */
    protected HashMap createComponents(final String target, final String wildcard,
                                       final List params, final MVEventListener mvEvent)
    {
        // increment outstanding calls on the event queue
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    // This increment and the decrement at the end are both queued on the event
                    // thread. Proxy increments are queued between them, so onAllCallsComplete
                    // cannot fire while this method's controls are still being requested.
                    incrementCalls();
                }
            }
        );

        // build the controls of every kind, keyed by parameter + target
        HashMap controls = new HashMap(20);
        int compositeCount = _compositeSettings.size();
        // Order matters: these methods set _isComposite and fill _compositeSettings, which the
        // block below reads.
        createVisualProxyControls(target, wildcard, params, controls, mvEvent);
        createObjectStoreControls(target, wildcard, params, controls);
        createVariableManagerControls(target, params, controls);
        createLeapObjectStoreControls(target, params, controls);

        // now loop through each parameter and position controls and their labels or 
        // replace the controls with panels in the base GUI
        HashMap results = new HashMap(params.size());

        Insets smallRightInsets = new Insets(0, 0, 0, 0), smallLeftInsets = new Insets(0, 5, 0, 0), tmpInsets;
        

        // This changes the caller's list, and _params itself when one of the shorter overloads is
        // used. The first entry is taken to be the composite setting and is replaced by the
        // sub-settings appended at the end, so the list must be modifiable.
        if (_compositeSettings.size() > compositeCount) {
        	// remove the name of the composite setting from the params
        	// list to prevent it being re-rendered. 
        	params.remove(0);
        	for (int c = compositeCount; c < _compositeSettings.size(); c++) {
        		params.add(_compositeSettings.get(c));
        	}
        }
        

        for (Iterator itr = params.iterator(); itr.hasNext();)
        {
            String param = (String)itr.next();
            
            // make certain that exact device is targeted if a semicolon is already present
            if (target.indexOf(';') != -1)
            {
                // Controls are keyed by parameter name followed by target, e.g.
                // "Printer.Tray.Size" plus "dev1".
                if (controls.containsKey(param + target))
                {
                    results.put(param, controls.get(param + target));
                }
            }
            else
            {
                // fetch list of valid properties
                StringTokenizer tokens = new StringTokenizer(getTarget(target, param), ";");
                switch (tokens.countTokens())
                {
                    // When no target applies, the parameter gets no entry in the result map.
                    case 0:
                        { break; }
                    case 1:
                    {
                        // no need for a panel for just one simple control
                        String targ = tokens.nextToken();
                        if (controls.containsKey(param + targ))
                            results.put(param, controls.get(param + targ));
                        break;
                    }
                    default:
                    {
                        // construct GridBagLayout panel utilizing two columns, with
                        // first column being the controls, and second being the device names
                        boolean containsSubpage = false;
                        // Rows are sorted by display name, and connNameMap maps a name back to its
                        // device. Two devices with the same suffix therefore share one row.
                        HashMap connNameMap = new HashMap(tokens.countTokens());
                        SortedLinkedList nameList = new SortedLinkedList();
                        while (tokens.hasMoreTokens())
                        {
                            // The names are the suffixes stored by initialize, which exist only
                            // when the target has more than one connected device.
                            String currToken = tokens.nextToken(),
                                   currName = (String)_connectedSuffixes.get(target + "-" + currToken);
                            nameList.add(currName);
                            connNameMap.put(currName, currToken);

                            // mark that the panel should be built if any token has a matching control
                            containsSubpage |= controls.containsKey(param + currToken);
                        }

                        if (containsSubpage)
                        {
                            // The panel passes colour and enabled changes on to every row, so it
                            // behaves as one control.
                            JPanel powerPanel = new JPanel(new GridBagLayout()){
                                @Override
                                public void setBackground(Color col)
                                {
                                    super.setBackground(col);
                                    int c = getComponentCount();
                                    for (int i=0; i<c; i++)
                                    {
                                        getComponent(i).setBackground(col);
                                    }
                                }

                                @Override
                                public void setEnabled(boolean enab)
                                {
                                    super.setEnabled(enab);
                                    int c = getComponentCount();
                                    for (int i=0; i<c; i++)
                                    {
                                        getComponent(i).setEnabled(enab);
                                    }
                                }

                                @Override
                                public void setForeground(Color col)
                                {
                                    super.setForeground(col);
                                    int c = getComponentCount();
                                    for (int i=0; i<c; i++)
                                    {
                                        getComponent(i).setForeground(col);
                                    }
                                }

                                @Override
                                public String toString()
                                {
                                    String rStr = "";
                                    // Components are added in pairs, control then name, so the
                                    // text reads "control name;control name".
                                    for (int i=0, c=getComponentCount(); i<c; i+=2)
                                    {
                                        rStr +=
                                            (rStr.length() > 0 ? ";" : "") +
                                            getComponent(i).toString() + " " +
                                            getComponent(i+1).toString();
                                    }
                                    return rStr;
                                }
                            };

                            powerPanel.setBackground(Color.white);
                            GridBagConstraints gbc = new GridBagConstraints();
                            gbc.anchor = GridBagConstraints.NORTHWEST;

                            String nextName;
                            JComponent auxComp;
                            gbc.gridy = 0;
                            for (Iterator itr2 = nameList.iterator(); itr2.hasNext();)
                            {
                                // get name, and fetch token matching this name
                                nextName = (String)itr2.next();
                                String nextToken = (String)connNameMap.get(nextName);

                                // set weight to 0 for all but last control
                                gbc.weighty = itr2.hasNext() ? 0 : 1;

                                // add control (or placeholder) to this panel
                                gbc.gridx = 0;
                                gbc.weightx = 0f;
                                tmpInsets = smallRightInsets;
                                gbc.insets = tmpInsets;
                                if (controls.containsKey(param + nextToken))
                                {
                                    auxComp = (JComponent)controls.get(param + nextToken);
                                }
                                else
                                {
                                    // The placeholder keeps rows paired when a device has no
                                    // control for this parameter.
                                    auxComp = new JLabel("--")
                                              {
                                                  @Override
                                                  public String toString()
                                                  {
                                                      return getText();
                                                  }
                                              };
                                }
                                powerPanel.add(auxComp, gbc);

                                // add name at current row and at column 1
                                ++gbc.gridx;
                                gbc.weightx = 1f;
                                tmpInsets = smallLeftInsets;
                                gbc.insets = tmpInsets;
                                JLabel connName = new JLabel(nextName)
                                                  {
                                                      @Override
                                                      public String toString()
                                                      {
                                                          return getText();
                                                      }
                                                  };
                                connName.setFont(ITALIC_FONT);
                                powerPanel.add(connName, gbc);

                                // update grid
                                ++gbc.gridy;
                            }
                            results.put(param, powerPanel);
                        }
                    }
                }
            }
        }

        // decrement outstanding calls on the event queue
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    decrementCalls();
                }
            }
        );

        // return completed panels array
        return results;
    }

    /**
     * Decrements the outstanding number of calls, notifying onAllCallsComplete
     * when none are left.
     *
     * @param count the number of calls to decrement the counter by
     */
    protected void decrementCalls(int count)
    {
        // update number of outstanding calls
        _outstandingCalls -= count;

        // if none left, then call onAllCallsComplete
        if (_outstandingCalls == 0)
            onAllCallsComplete();
    }

    /**
     * Just a convenience method
     */
    protected void decrementCalls()
    {
        decrementCalls(1);
    }

    /**
     * Returns true if some calls are still outstanding.
     *
     * @return true if some calls are still outstanding
     */
    protected boolean checkForOutstandingCalls()
    {
        return _outstandingCalls > 0;
    }

    /**
     * Returns a better readable, optionally category qualified parameter name.
     *
     * @param param the parameter to query for a better human-readable name
     * @return new and improved parameter string
     */
    protected String getParameterDisplay(String param)
    {
        // the computed value to return
        String result = "";

        // see if we should check for workflow/advanced categories
        try
        {
            // Only "true" enables categories; a missing key skips them.
            if (new Boolean(_res.getValue(_key + ".useParameterCategories")).booleanValue())
            {
                // load in tokenizer
                String tmpKey = "";
                // Example for "Printer.Tray.Size": tries ".Printer", then ".Printer.Tray", then
                // ".Printer.Tray.Size", and stops at the first category found.
                StringTokenizer tokens = new StringTokenizer(param, ".");
                while (tokens.hasMoreTokens())
                {
                    // add this token to current tmpKey
                    tmpKey += "." + tokens.nextToken();

                    try
                    {
                        // use the first category found along the parameter path
                        result = _labels.getString(_core.getValue("AdvancedFilterPanel.categories" + tmpKey)) + ": ";
                        break;
                    }
                    catch (MissingResourceException er)
                    {
                        // continue on, looking for more
                    }
                }
            }
        }
        catch (MissingResourceException er)
        {
            // means there is no need to deal with any of this handling
        }

        // get friendly name for param from the characteristics
        String name = "";
        try
        {
            // Any exception from the label lookup falls back to the raw name.
            name = _labels.getString(_charac.getValue(param));
            result += name;
        }
        catch (Exception e)
        {
            // fall back to the raw parameter name
            result += param;
        }

        // return result
        return result;
    }

    /**
     * Increments the outstanding call count by some number greater than zero.
     *
     * @param count the number to increase the call count prior to a method call
     */
    protected void incrementCalls(int count)
    {
        // call local method that handles panel modifications
        if (_outstandingCalls == 0)
            onCallInitiated();

        // update number of outstanding calls
        _outstandingCalls += count;
    }

    /**
     * Just a convenience method
     */
    protected void incrementCalls()
    {
        incrementCalls(1);
    }

    /**
     * Notification that all outstanding external calls have completed.
     */
    protected void onAllCallsComplete() { }

    /**
     * Notification that some non-zero number of external calls have begun.
     */
    protected void onCallInitiated() { }

    /**
     * Called at the end of initialize so subclasses can load their data.
     */
    protected abstract void onInitialize() throws OutputConduitException;

    /**
     * Creates the controls for the object store parameters in the given list.
     *
     * @param target target device list
     * @param wildcard the string that replaces "*" in the parameters
     * @param params list of parameters to create controls for
     * @param outControls map of all controls created here and in other creation methods
     */
    private void createObjectStoreControls(String target, String wildcard,
                                           List params, HashMap outControls)
    {
        // if target only specifies one target, fetch the data in one call,
        // else create the controls without data
        if (target.indexOf(';') == -1)
        {
            // collect the data URIs in order, remembering the parameter/target for each
            Vector coll = new Vector(params.size(), 2);
            HashMap paramMap = new HashMap(params.size());
            HashMap redunParamMap = new HashMap(1, 2f);
            for (Iterator itr = params.iterator(); itr.hasNext();)
            {
                String param = (String)itr.next();

                // object store parameter?  if not continue, doesn't fit this param
                // filter
                if (!_objectStoreParameters.contains(param))
                    continue;

                // we'll need the 'parameter' portion of the URI no matter what
                String shortParam;
                if (wildcard != null)
                {
                    // replace each asterisk with the wildcard string
                    shortParam = "";
                    // Delimiters come back as tokens, so each "*" arrives alone and is replaced.
                    // For example, "Printer.Tray*.Size" with wildcard "2" becomes ".Tray2.Size",
                    // keeping the leading '.'.
                    StringTokenizer tmpTok =
                        new StringTokenizer(param.substring(
                                                param.indexOf('.')), "*", true);
                    while (tmpTok.hasMoreTokens())
                    {
                        // substitute wildcard string for the asterisk
                        String nextTok = tmpTok.nextToken();
                        shortParam += nextTok.equals("*") ? wildcard : nextTok;
                    }
                }
                else
                {
                    // exception is here as a safety-net for StringIndex issues
                    try
                    {
                        // A parameter without '.' makes indexOf return -1 and substring throw.
                        // shortParam is then empty and the URI is the bare target.
                        shortParam = param.substring(param.indexOf('.'));
                    }
                    catch (Exception er)
                    {
                        er.printStackTrace();
                        shortParam = "";
                    }
                }

                // now loop each target calculated from the param
                StringTokenizer targets = new StringTokenizer(getTarget(target, param), ";");
                while (targets.hasMoreTokens())
                {
                    // add this setting to the request
                    String nextParam, nextTarget = targets.nextToken();

                    // record list of parameters *in the exact same order*
                    if (!coll.contains(nextParam = nextTarget + shortParam))
                    {
                        // The URI is the target followed by the short parameter, which keeps its
                        // leading '.'. For example, target "dev1" and "Printer.Tray.Size" give
                        // "dev1.Tray.Size". coll keeps first-seen order and holds each URI once. A
                        // later parameter resolving to the same URI is served from the same reply
                        // through redunParamMap, which keeps only one duplicate per URI.
                        coll.add(nextParam);
                        paramMap.put(nextParam, param + "\n" + nextTarget);
                    }
                    else
                    {
                        // map in map of duplicates
                        redunParamMap.put(nextParam, param + "\n" + nextTarget);
                    }
                }
            }

            // skip if there are no object store params to fetch
            if (coll.size() > 0)
            {
                // call get data, and wait for all results (which may
                // arrive in any order)
                final HashMap results = new HashMap(coll.size());
                final Object wakeup = new Object();//synch object
                // This thread holds the wakeup monitor from before getData until wait() releases
                // it. The listener notifies only inside synchronized (wakeup), so a reply on
                // another thread cannot notify before this thread is waiting, and no wakeup is
                // lost.
                synchronized (wakeup)
                {
                    final List completedCalls = new LinkedList();
                    _conduit.getData(coll, new DataListener()
                               {
                                   // Completion is counted by size: failed and returned URIs
                                   // together must add up to coll.size(). The empty-bodied loop
                                   // marks each failed URI as done so the wait can still end. A
                                   // failed URI never reaches results, so it gets no control.
                                   // Duplicate URIs are never in coll, so they add nothing to the
                                   // count.
                                   public void dataRequestFailed(GetDataException er)
                                   {
                                       // mark these has having been grabbed
                                       for (Enumeration keys = er.getParams().keys();
                                            keys.hasMoreElements(); completedCalls.add(keys.nextElement()));

                                       // if all calls have been completed, then
                                       //  exit the lock
                                       if (completedCalls.size() == coll.size())
                                       {
                                           // notify the waiting thread
                                           synchronized (wakeup)
                                           {
                                               wakeup.notifyAll();
                                           }
                                       }
                                   }

                                   public void dataUpdate(Hashtable params)
                                   {
                                       // map results that we got to with the original method names
                                       //  (thus accounting for parameter misordering)
                                       String uri;
                                       for (Enumeration keys = params.keys(); keys.hasMoreElements();)
                                       {
                                           uri = (String)keys.nextElement();
                                           // paramMap turns the returned URI back into
                                           // "param\ntarget", which is later split on '\n'.
                                           // Parameter and target names must therefore not contain
                                           // a newline.
                                           results.put(paramMap.get(uri), params.get(uri));

                                           // if this was a dupe, then handle as well
                                           if (redunParamMap.containsKey(uri))
                                           {
                                               results.put(redunParamMap.get(uri), params.get(uri));
                                           }
                                           // save this one for completion check
                                           completedCalls.add(uri);
                                       }

                                       // if all calls have been completed, then
                                       //  exit the lock
                                       if (completedCalls.size() == coll.size())
                                       {
                                           // notify the waiting thread
                                           synchronized (wakeup)
                                           {
                                               wakeup.notifyAll();
                                           }
                                       }
                                   }
                               });

                    // block until everything has returned
                    if (completedCalls.size() < coll.size())
                    {
                        // The listener may already have run on this thread while getData was
                        // executing, since the monitor is reentrant. In that case every URI is
                        // already counted, so the wait happens only while some are still missing.
                        // An interrupt ends the wait early, and controls are then built only from
                        // the results that had arrived.
                        try
                        {
                            wakeup.wait();
                        }
                        catch (InterruptedException exp)
                        { }
                    }
                }

                // now construct data for each control
                String targName, param;
                for (Iterator itr = results.keySet().iterator(); itr.hasNext(); )
                {
                    String key = (String)itr.next();
                    // Keys are "param\ntarget"; a failed fetch leaves no key and so no control.
                    StringTokenizer tokenizer = new StringTokenizer(key, "\n");
                    param = tokenizer.nextToken();
                    targName = tokenizer.nextToken();

                    // build control from the parameter, target and fetched data
                    Control control = _factory.createObjectStoreControl(param, wildcard, targName,
                                                                        (Element)results.get(key));
                    control.addListener(this);
                    outControls.put(param + targName, control);

                    // add to controls list
                    _controls.add(control);
                }
            }
        }
        else
        {
            // With several targets no data is fetched; each control gets the whole target string
            // and a null element.
            for (Iterator itr = params.iterator(); itr.hasNext(); )
            {
                String param = (String)itr.next();
                if (!_objectStoreParameters.contains(param))
                    continue;

                Control control = _factory.createObjectStoreControl(param, wildcard, target, null);
                control.addListener(this);
                outControls.put(param + target, control);

                // add to controls list
                _controls.add(control);
            }
        }
    }
    
    /**
     * Creates a set of controls that were designated as being Leap Object Store Parameters.
     * Each leap setting is fetched with its own call.
     *
     * @param target target to apply all params to
     * @param params the list of parameters requested
     * @param outControls map of all controls so we can add in ours
     */
    private void createLeapObjectStoreControls(String target, List params, HashMap outControls)
    {
        // temp name
        ElementIterator iterator;
        HashMap creationParams = new HashMap(params.size(), 2f);
        HashMap uriMap = new HashMap(params.size());

        // group the leap parameters by target
        if (target.indexOf(';') == -1)
        {
            // fill params object with requested data for each device...make sure to
            // gather only parameters for requested devices
            for (Iterator itr = params.iterator(); itr.hasNext();)
            {

                String param = (String)itr.next();

                // is this a leap object?  if not, skip this parameter, doesn't fit
                // the bill for this method
                if (!_leapParameters.contains(param))
                    continue;

                // get short param
                String shortParam = param.substring(param.indexOf('.') + 1);

                // for each target, add leap call to hashtable
                StringTokenizer tokenizer = new StringTokenizer(getTarget(target, param), ";");
                while (tokenizer.hasMoreTokens())
                {
                    // update hashtable
                    String nextTarget = tokenizer.nextToken();
                    // Each target collects its items without the first segment, e.g.
                    // "Leap.Info.arg" for "PrintServer.Leap.Info.arg".
                    if (!creationParams.containsKey(nextTarget))
                        creationParams.put(nextTarget, new ListElem());

                    // update destination params
                    ((ListElem)creationParams.get(nextTarget)).add(shortParam);
                }
            }
        }
        else
        {
            // lots easier if the target is well defined
            for (Iterator itr = params.iterator(); itr.hasNext();)
            {
                // get param
                String param = (String)itr.next();
                if (!_leapParameters.contains(param))
                    continue;

                // update hashtable
                String nextTarget = getTarget(target, param);
                if (!creationParams.containsKey(nextTarget))
                    creationParams.put(nextTarget, new ListElem());

                // update param list
                ((ListElem)creationParams.get(nextTarget)).add(param.substring(param.indexOf('.') + 1));
            }
        }

        // skip if there are no leap params to fetch
        if (creationParams.size() > 0)
        {
            // loop the param map, collecting the results to construct controls from later
            final HashMap results = new HashMap(params.size());
            final MapElem varInfoType = new MapElem();
            varInfoType.addChild("typeName", new StringElem("deviceIdList"));
            for (Iterator itr = creationParams.keySet().iterator(); itr.hasNext();)
            {
                // fetch list for current target
                String targetKey = (String)itr.next();
                Element response = null;
                ListElem fetchList = (ListElem)creationParams.get(targetKey);

                // populate parameter map 
                ListElem opData = new ListElem();
                String devId = "";
                StringTokenizer tokenizer = new StringTokenizer(targetKey, ";");
                devId = tokenizer.nextToken();
                opData.add(devId);
                while (tokenizer.hasMoreTokens())
                {
                    opData.add(tokenizer.nextToken());
                }
                varInfoType.addChild("typeData", opData);

                // update basic setting info
                varInfoType.addChild("settingType", new StringElem((String)_deviceTypes.get(devId)));

                // fetch each setting separately; the leap item has the format
                //  Leap.method[.argument[.key]]
                iterator = fetchList.iterator();
                ElementIterator iterator1 = opData.iterator();
                // Both loops end only through their breaks, when the device iterator or the item
                // iterator is exhausted.
                do
                {
                    if (!iterator1.hasNext())
                        break;
                    String deviceId = iterator1.next().stringValue();
                    do
                    {
                        if (!iterator.hasNext())
                            break;
                        String leapItem = iterator.next().stringValue();
                        // The leap item is the parameter minus its first segment, e.g.
                        // "Leap.Info.arg.key" for "PrintServer.Leap.Info.arg.key". Dropping
                        // "Leap." leaves "Info.arg.key", so the method is "Info" and the call made
                        // is "getInfo".
                        String actualLeapItem = leapItem.substring(leapItem.indexOf('.') + 1);
                        String method = actualLeapItem.indexOf('.') == -1 ? actualLeapItem : actualLeapItem.substring(0, actualLeapItem.indexOf('.'));
                        String arg = "";
                        String uri = method;
                        // For "Info.arg.key", arg is "arg" and uri is "key". For "Info.arg", both
                        // are "arg". For "Info", arg stays empty and uri stays "Info". uri names
                        // the child of the reply's "data" map that holds the value.
                        if (!method.equals(actualLeapItem))
                        {
                            String temp1 = actualLeapItem.substring(actualLeapItem.indexOf('.') + 1);
                            arg = temp1.indexOf('.') == -1 ? temp1 : temp1.substring(0, temp1.indexOf('.'));
                            uri = arg;
                            if (!arg.equals(temp1))
                                uri = temp1.substring(temp1.indexOf('.') + 1);
                        }
                        // Rebuilds the "device\nparameter" key by prefixing "PrintServer.". This
                        // restores the original name only for parameters that began
                        // "PrintServer.Leap.", the prefix the constructor uses to classify leap
                        // parameters.
                        uriMap.put(targetKey + uri, deviceId + "\nPrintServer." + leapItem);
                        // A MethodException skips the setting, so it gets no control. When an
                        // argument exists, it is sent as a one-item list after the device id.
                        try
                        {
                            if (!arg.equals(""))
                            {
                                response = _conduit.callMethod("leap", "get" + method,
                                                               (new ListElem()).add(new StringElem(deviceId)).add((new ListElem()).add(new StringElem(arg))));
                            }
                            else
                            {
                                response = _conduit.callMethod("leap", "get" + method,
                                                               (new ListElem()).add(new StringElem(deviceId)));
                            }
                            // In a map reply the value is the "data" child named uri; any other
                            // reply is used whole.
                            if (response instanceof MapElem)
                            {
                                String tmpKey;
                                for (Enumeration e = response.getChild("data").getChildNames(); e.hasMoreElements();)
                                {
                                    tmpKey = (String)e.nextElement();
                                    if (tmpKey.equals(uri))
                                        results.put(uriMap.get(targetKey + uri), formatLeapResult(response.getChild("data").getChild(tmpKey)));
                                }
                            }
                            else
                            {
                                results.put(uriMap.get(targetKey + uri), formatLeapResult(response));
                            }
                        }
                        catch (MethodException ex)
                        {
                        }
                    } while (true);
				
                } while (true);
            }
			

            // now construct controls for each fetched node
            String deviceId;
            String setting;
            for (Iterator itr = results.keySet().iterator(); itr.hasNext(); )
            {
                // keep track of composite setting name.
                String resultKey = (String)itr.next();
                StringTokenizer tokenizer = new StringTokenizer(resultKey, "\n");
                deviceId = tokenizer.nextToken();
                setting = tokenizer.nextToken();
                _compositeSettingName = setting;
                boolean error = false;
                
                // get variable information
                String commandType = "";
                Element variableInfo = null;
                Element leapResult = (Element)results.get(resultKey);
                
                // Leap results go through the same composite and error handling as the variable
                // manager results below.
                if (leapResult.hasChild("variableInformation")) {
                	variableInfo = leapResult.getChild("variableInformation");
                	commandType = ((StringElem)variableInfo.getChild("commandType")).stringValue();
                } else if (leapResult.hasChild("compositeError")) {
                	String errorMsg = _labels.getString("XCouldNotBeRetrievedFromYZ");
                	String reason = _labels.getString(((StringElem)leapResult.getChild("compositeError")).stringValue());
                	String devName = "Unknown device";
                	try {
                		devName = _conduit.callMethod(_target, "getName").stringValue();
                	} catch (MethodException ex) {
                		// keep the default device name
                	}
                	errorMsg = MessageFormat.format(errorMsg, new Object[] {getParameterDisplay(_compositeSettingName), devName, reason });
                	eventOccurred(this, errorMsg, MVEventListener.EVENT_ERRORMESSAGE);
                	// we should stop here and display the error.
                	error = true;
                }

                
                if (commandType.equals("Composite")) {
                	_isComposite = true;
                	Element settingDataRoot = (MapElem)results.get(resultKey);
                	// the setting data is in a map element under the key "current."
                	settingDataRoot = settingDataRoot.getChild("current").getChild(0);
                	for (ElementIterator itr2 = ((ListElem)variableInfo.getChild("fields")).iterator(); itr2.hasNext(); ) {
                		MapElem field = (MapElem)itr2.next();
                		String fieldName = ((StringElem)field.getChild("title")).stringValue();
                		field.add("current", ((MapElem)settingDataRoot).getChild(fieldName));
                		_compositeSubSettingName = setting.substring(0, setting.lastIndexOf('.') + 1) + fieldName;
                		_compositeSettings.add(_compositeSubSettingName);
                		
                		// grab the current value for the device
                		Element currValueElem = ((MapElem)settingDataRoot).getChild(fieldName);
                		String currValue = "";
                		if (currValueElem instanceof IntegerElem) {
                    		currValue = ((IntegerElem)currValueElem).stringValue();
                		} else if (currValueElem instanceof NumberElem) {
                			currValue = ((NumberElem)currValueElem).stringValue();
                		} else {
                    		currValue = ((StringElem)currValueElem).stringValue();
                		}

                		// use the field's mapped value for the current value, if there is one
                		String currValueKey = currValue.trim() + ".value";
                		if (field.hasChild(currValueKey)) {
                			currValueElem = field.getChild(currValueKey);
                		}
                		
                		// grab the subsetting name from its full path, and add its value to the _compositeSettingValues map. 
                		_compositeSettingValues.put(_compositeSubSettingName.substring(_compositeSubSettingName.lastIndexOf('.') + 1), currValueElem);
                		
                		// create a control.
                		populateControlsHashMap(_factory.createVariableManagerControl(_compositeSubSettingName, deviceId, field), outControls, _compositeSubSettingName, deviceId);
                	}
                } else {
                	if (!error) {
                		MapElem settingData = (MapElem)results.get(resultKey);
                		populateControlsHashMap(_factory.createVariableManagerControl(setting, deviceId, settingData), outControls, setting, deviceId);
                	}
                }
            }
        }
    }
    
    /**
     * Reshapes a leap reply into the form read by the result handling below: a "current" value
     * plus a "variableInformation" map. Every leap setting is marked read only.
     */
    private Element formatLeapResult(Element result) {
    	Element formatedResult = new MapElem();
    	Element varInfo = new MapElem();
    	
        if (result instanceof MapElem)
        {
        	// For a map reply the factory default becomes the current value.
        	if (result.hasChild("factoryDefault")) {
        		formatedResult.addChild("current", result.getChild("factoryDefault"));
        	}
        	
        	if (result.hasChild("settingType")) {
        		// make sure settingType is "String" and not "string"
        		if (result.getChild("settingType").stringValue().equalsIgnoreCase("string")) {
        			// Any case of "string" is rewritten to "String" in the reply itself before it
        			// becomes the commandType.
        			result.setChild("settingType", new StringElem("String"));
        		}
        		varInfo.addChild("commandType", result.getChild("settingType"));
        	}
        	
        	if (result.hasChild("maxLength")) {
        		varInfo.addChild("maxLength", result.getChild("maxLength"));
        	}
            
            // mark the setting as read only
        	varInfo.addChild("variableFlags.readOnly", new StringElem("Yes"));
		} else {
			// add a "current" value and read only string information
			formatedResult.addChild("current", result);
        	// A non-map reply becomes the current value of a read-only String setting.
        	varInfo.addChild("variableFlags.readOnly", new StringElem("Yes"));
        	varInfo.addChild("commandType", new StringElem("String"));
		}
        
        formatedResult.addChild("variableInformation", varInfo);
    	
    	return formatedResult;
    }

    /**
     * Creates the controls for the variable manager parameters in the given list.
     *
     * @param target target device list
     * @param params list of parameters to create controls for
     * @param outControls map of all controls created here and in other creation methods
     */
    void createVariableManagerControls(String target, List params, HashMap outControls)
    {
        // parse the list of parameters
        HashMap creationParams = new HashMap(params.size(), 2f);
        HashMap uriMap = new HashMap(params.size());

        /* Build target list */
        if (target.indexOf(';') == -1)
        {
            // fill params object with requested data for each device...make sure to
            // gather only parameters for requested devices
            for (Iterator itr = params.iterator(); itr.hasNext();)
            {
                String param = (String)itr.next();

                // is this a VM object?  if not, skip this parameter, doesn't fit
                // the bill for this method
                if (!_variableManagerParameters.contains(param))
                    continue;

                // get short param
                String shortParam = param.substring(param.indexOf('.') + 1);

                // for each target, add variable manager call to hashtable
                StringTokenizer tokenizer = new StringTokenizer(getTarget(target, param), ";");
                while (tokenizer.hasMoreTokens())
                {
                    // update hashtable
                    String nextTarget = tokenizer.nextToken();
                    // Example: target "dev1" and "Printer.Tray.Size" queue "Tray.Size" for dev1
                    // and map "dev1Tray.Size" to "dev1\nPrinter.Tray.Size". The reply's child
                    // names are looked up with this key.
                    if (!creationParams.containsKey(nextTarget))
                        creationParams.put(nextTarget, new ListElem());

                    // update destination params
                    ((ListElem)creationParams.get(nextTarget)).add(shortParam);

                    // remember mapping
                    uriMap.put(nextTarget + shortParam, nextTarget + "\n" + param);
                }
            }
        }
        else
        {
            // lots easier when the target is well defined
            for (Iterator itr = params.iterator(); itr.hasNext();)
            {
                // get param
                String param = (String)itr.next();
                if (!_variableManagerParameters.contains(param))
                    continue;

                // update hashtable
                String nextTarget = getTarget(target, param);
                if (!creationParams.containsKey(nextTarget))
                    creationParams.put(nextTarget, new ListElem());

                // update destination params
                String shortParam;
                ((ListElem)creationParams.get(nextTarget)).add(shortParam = param.substring(param.indexOf('.') + 1));

                // remember mapping
                uriMap.put(nextTarget + shortParam, nextTarget + "\n" + param);
            }
        }

        if (creationParams.size() > 0)
        {
            // fetch the setting information for each target
            final HashMap results = new HashMap(params.size());
            MapElem data = new MapElem();
            data.addChild("typeName", new StringElem("deviceIdList"));
            for (Iterator itr = creationParams.keySet().iterator(); itr.hasNext();)
            {
                String targetKey = (String)itr.next();
                Element setData = null;
                ListElem fetchList = (ListElem)creationParams.get(targetKey);

                // build input method params
                ListElem opData = new ListElem();
                String devId = "";
                StringTokenizer tokenizer = new StringTokenizer(targetKey, ";");
                devId = tokenizer.nextToken();
                opData.add(devId);
                while (tokenizer.hasMoreTokens())
                {
                    opData.add(tokenizer.nextToken());
                }
                data.addChild("typeData", opData);

                // update basic setting info
                data.addChild("settingType", new StringElem((String)_deviceTypes.get(devId)));
                
                // only Call variable manager if this is not an object store.
                try {
                	// In object store mode every target is skipped, so no variable manager
                	// controls are built.
                	if (_isObjectStore) {
                		continue;
                	}
                	// A failed call drops every setting for this target key.
                	setData = _conduit.callMethod("settingManager", "GetSettingInfo",
                            new ListElem().add(data).add(fetchList));
                    for (Enumeration keyList = setData.getChildNames(); keyList.hasMoreElements();)
                    {
                        String key;
            			results.put(uriMap.get(targetKey + (key = (String)keyList.nextElement())),
                    				setData.getChild(key));
                    }
                }
                catch (MethodException er)
                { }
            }

            // now construct controls for each fetched setting
            String deviceId;
            String setting;
            for (Iterator itr = results.keySet().iterator(); itr.hasNext(); )
            {
            	// keep track of composite setting name.
            	String resultKey = (String)itr.next();
            	StringTokenizer tokenizer = new StringTokenizer(resultKey, "\n");
            	deviceId = tokenizer.nextToken();
            	setting = tokenizer.nextToken();
            	// Holds the last setting processed, which synchronize uses as the composite name.
            	_compositeSettingName = setting;
            	boolean error = false;
                
                // get variable information
                String commandType = "";
                Element variableInfo = null;
                Element varMgrResult = (Element)results.get(resultKey);
                
                // A result carries either variable information or a compositeError. With neither,
                // commandType stays empty and a plain control is built.
                if (varMgrResult.hasChild("variableInformation")) {
                	variableInfo = varMgrResult.getChild("variableInformation");
                	commandType = ((StringElem)variableInfo.getChild("commandType")).stringValue();
                } else if (varMgrResult.hasChild("compositeError")) {
                	String errorMsg = _labels.getString("XCouldNotBeRetrievedFromYZ");
                	String reason = _labels.getString(((StringElem)varMgrResult.getChild("compositeError")).stringValue());
                	String devName = "Unknown device";
                	try {
                		// The name is requested for the panel's whole target string; "Unknown
                		// device" stays if that call fails.
                		devName = _conduit.callMethod(_target, "getName").stringValue();
                	} catch (MethodException ex) {
                		// keep the default device name
                	}
                	errorMsg = MessageFormat.format(errorMsg, new Object[] {getParameterDisplay(_compositeSettingName), devName, reason });
                	eventOccurred(this, errorMsg, MVEventListener.EVENT_ERRORMESSAGE);
                	// we should stop here and display the error.
                	error = true;
                }
                
                // The first child of "current" holds the field values by title. Each field becomes
                // its own control, named from the setting's path plus the title, e.g.
                // "Printer.Group.Comp" with field "Port" gives "Printer.Group.Port".
                if (commandType.equals("Composite")) {
                	_isComposite = true;
                	Element settingDataRoot = (MapElem)results.get(resultKey);
                	// the setting data is in a map element under the key "current."
                	settingDataRoot = settingDataRoot.getChild("current").getChild(0);
                	for (ElementIterator itr2 = ((ListElem)variableInfo.getChild("fields")).iterator(); itr2.hasNext(); ) {
                		MapElem field = (MapElem)itr2.next();
                		String fieldName = ((StringElem)field.getChild("title")).stringValue();
                		// The field map receives its current value so the control built from it
                		// can show it.
                		field.add("current", ((MapElem)settingDataRoot).getChild(fieldName));
                		_compositeSubSettingName = setting.substring(0, setting.lastIndexOf('.') + 1) + fieldName;
                		_compositeSettings.add(_compositeSubSettingName);
                		
                		// grab the current value for the device
                		Element currValueElem = ((MapElem)settingDataRoot).getChild(fieldName);
                		String currValue = "";
                		if (currValueElem instanceof IntegerElem) {
                    		currValue = ((IntegerElem)currValueElem).stringValue();
                		} else if (currValueElem instanceof NumberElem) {
                			currValue = ((NumberElem)currValueElem).stringValue();
                		} else {
                    		currValue = ((StringElem)currValueElem).stringValue();
                		}

                		// use the field's mapped value for the current value, if there is one
                		String currValueKey = currValue.trim() + ".value";
                		// A field may map a raw value to another element under "<value>.value",
                		// e.g. current "1" looks up "1.value". The mapped element is then stored
                		// instead.
                		if (field.hasChild(currValueKey)) {
                			currValueElem = field.getChild(currValueKey);
                		}

                		
                		// grab the subsetting name from its full path, and add its value to the _compositeSettingValues map. 
                		_compositeSettingValues.put(_compositeSubSettingName.substring(_compositeSubSettingName.lastIndexOf('.') + 1), currValueElem);
                		
                		// create a control.
                		populateControlsHashMap(_factory.createVariableManagerControl(_compositeSubSettingName, deviceId, field), outControls, _compositeSubSettingName, deviceId);
                	}
                } else {
                	if (!error) {
                		MapElem settingData = (MapElem)results.get(resultKey);
                		populateControlsHashMap(_factory.createVariableManagerControl(setting, deviceId, settingData), outControls, setting, deviceId);
                	}
                }
            }
        }
    }
    
    /**
     * Creates the VisualProxy objects for parameters that have a custom proxy class
     * configured in the core settings.
     *
     * @param target target device list
     * @param wildcard the string that replaces "*" in the parameters
     * @param params list of parameters to create controls for
     * @param outControls map of all controls created here and in other creation methods
     * @param mvEvent listener registered for event 10 of each proxy
     */
    private void createVisualProxyControls(String target, String wildcard,
                                           List params, HashMap outControls,
                                           MVEventListener mvEvent)
    {
        // build lookup for temporary use in this method - keys are of the format:
        //   name\ntarget to exactly match the name with the target needed to construct
        //       the control
        HashMap proxies = new HashMap(params.size());

        StringTokenizer tokenizer;
        for (Iterator itr = params.iterator(); itr.hasNext(); )
        {
            // make sure this parameter has a proxy class
            String nextParam = (String)itr.next();
            if (!_specialProxyParameters.containsKey(nextParam))
                continue;
            String cls = _specialProxyParameters.get(nextParam);

            // one entry per target if target specifies only one target
            if (target.indexOf(';') == -1)
            {
                tokenizer = new StringTokenizer(getTarget(target, nextParam), ";");
                while (tokenizer.hasMoreTokens())
                {
                    // Keys are "param\ntarget", so a parameter reaching the same device twice gets
                    // one proxy.
                    proxies.put(nextParam + "\n" + tokenizer.nextToken(), cls);
                }
            }
            else
            {
                proxies.put(nextParam + "\n" + getTarget(target, nextParam), cls);
            }
        }

        // request a proxy for each name/target pair
        for (Iterator itr = proxies.keySet().iterator(); itr.hasNext();)
        {
            // get refs to the static values kept here
            String proxyKey = (String)itr.next();
            tokenizer = new StringTokenizer(proxyKey, "\n");
            String nextName = tokenizer.nextToken(),
                   nextTarget = tokenizer.nextToken(),
                   clsName = (String)proxies.get(proxyKey);

            // build the proxy data
            Hashtable proxyData = _core.containsKey("SettingsPanel.settings." + nextName + ".proxydata") ?
                               _core.getSettings("SettingsPanel.settings." + nextName + ".proxydata") :
                               new Hashtable(3);
            proxyData.put("Target", nextTarget);
            proxyData.put("ReadOnly", new Boolean(_readonly));

            // add the property based on wildcard status
            if (wildcard != null)
            {
                // replace each asterisk with the wildcard string
                String result = "";
                // The type prefix and its '.' are dropped, e.g. "Printer.Tray*.Size" with wildcard
                // "2" gives "Tray2.Size".
                StringTokenizer tmpTok =
                    new StringTokenizer(nextName.substring(nextName.indexOf('.') + 1), "*", true);
                while (tmpTok.hasMoreTokens())
                {
                    // substitute wildcard string for the asterisk
                    String nextTok = tmpTok.nextToken();
                    result += nextTok.equals("*") ? wildcard : nextTok;
                }
                proxyData.put("Parameter", result);
            }
            else
            {
                proxyData.put("Parameter", nextName.substring(nextName.indexOf('.') + 1));
            }

            // increment outstanding calls early to avoid inadvertent completion
            SwingUtilities.invokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        // Each proxy queues one increment, balanced when it reports event 10.
                        incrementCalls();
                    }
                }
            );

            // get the new visual proxy
            VisualProxy proxy = _conduit.requestVisualProxy(clsName, proxyData);

            // listen to events 2 and 10 of the proxy, and forward event 10 to mvEvent
            proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
            proxy.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
            // Event 10 goes both here, to count the call down, and to mvEvent.
            proxy.registerForEvent(MVEventListener.EVENT_COMPLETE, mvEvent);

            // add proxy to controls
            _proxies.add(proxy);

            // store in map for later retrieval
            outControls.put(nextName + nextTarget, proxy);
        }
    }

    /**
     * Registers a new control with this panel and stores it in the given map.
     *
     * @param control a new control
     * @param controlsMap map of all controls created here and in other creation methods
     * @param param the name of the parameter being created
     * @param target the target of the control
     */
    private void populateControlsHashMap(Control control, HashMap controlsMap, String param, String target)
    {
		// _isComposite is never cleared in this class. The key always comes from param, which
		// callers set to the sub-setting name for composite fields.
		control.addListener(this);
		
		// keep track of controls and their targets, param 
		if (_isComposite) {
			String key = param + target;
			controlsMap.put(key, control);
		} else {
	        controlsMap.put(param + target, control);
		}
		
		// keep all controls in a master list on the panel
		_controls.add(control);
    }
    
    /**
     * Computes the devices a parameter applies to, replacing a target by its
     * connected devices where the parameter is for those.
     *
     * @param target target device list in format dev1;dev2;...
     * @param param the name of the parameter being created
     * @return newly computed target string
     */
    String getTarget(String target, String param)
    {
        // build along return value
        String result = "";
        // Example: target "ps1;p2", where ps1 is a PrintServer with connected device "p9" of
        // category "Printer", and param "Printer.Tray.Size". ps1 fails the prefix test, so its
        // connected devices are scanned and "p9" is kept. p2 matches directly, giving "p9;p2". An
        // empty result means the parameter fits none of the targets.
        StringTokenizer tokenizer = new StringTokenizer(target, ";");
        while (tokenizer.hasMoreTokens())
        {
            // check the target itself first, then its connected devices
            String nextTarget = tokenizer.nextToken(), nextType, devType = (String)_deviceTypes.get(nextTarget);
            // SNMP printers take every parameter, and "Device" parameters always go to the target
            // itself. Every target must be in _deviceTypes, which initialize fills; otherwise
            // devType is null and equals throws.
            if (devType.equals("SNMPPrinter") || 
                (param.startsWith(devType) || param.startsWith("Device")))
            {
                result += (result.length() > 0 ? ";" : "") + nextTarget;
            }
            else
            {
                // Needs the connected-device list stored by initialize for this target; without
                // one the cast gives null and iterating throws NullPointerException. A connected
                // device is used when the parameter starts with its category.
                for (Iterator itr2 = ((List)_connectedDevices.get(nextTarget)).iterator(); itr2.hasNext();)
                {
                    // parameter match?
                    if (param.startsWith((String)_deviceTypes.get(nextType = (String)itr2.next())))
                    {
                        // add device to result string
                        result += (result.length() > 0 ? ";" : "") + nextType;
                    }
                }
            }
        }
        return result;
    }
    
    private void getFrameworkVersion(String iPAddress) {
		// Cleared first so a failed call leaves null, which the caller checks, instead of the
		// previous device's version.
		_frameworkVersion = null;
		try {
			_frameworkVersion = _conduit.callMethod("leap", "getLeapFrameworkVersion",
					new ListElem().add(new StringElem(iPAddress)));
		} catch (MethodException e) {
			System.out.println(e);
		}
	}
}
