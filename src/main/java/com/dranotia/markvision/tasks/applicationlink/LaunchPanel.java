/*
 * Builds command lines from a stored template and launches them as applications or URLs for a set
 * of target devices. initialize reads the link's settings from a persistent data object and
 * observes it, and event copies those settings into fields and enables the Launch button. onLaunch
 * finds the $(...) parameters in the template and requests them for each target device through the
 * conduit. dataUpdate and dataRequestFailed store the replies in _data, and they request values
 * from a device's connected devices when its own values are missing. _outstandingCalls counts the
 * unanswered paths, and when it reaches zero launchCommandLines builds each command and passes it
 * to a conduit rule.
 */
package com.dranotia.markvision.tasks.applicationlink;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NullElem;
import core.ObjectStoreException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LaunchPanel extends MVPanel implements DataListener, EventListener {
    /**
     * Object id returned by the GetPersistentData rule; it is used both to read the link settings
     * and to observe them.
     */
    String _persistentData;
    /**
     * Semicolon-separated device ids; every parse here splits it on ";".
     */
    String _target;
    String _link;
    MVPButton _launchButton;

    // attributes
    String _commandLine;
    /**
     * Text written between the values of different devices; it is read only when _launchSeparately
     * is false.
     */
    String _separator;
    boolean _url;
    boolean _quitOnMissingParam;
    /**
     * Executable prefix for non-URL launches; it is read only when _url is false.
     */
    String _location;
    boolean _launchSeparately;

    /**
     * Maps a device id to a map from attribute name (the path without the "deviceid." prefix) to
     * the returned Element.
     */
    HashMap _data = new HashMap(50);
    /**
     * For a target device this holds the ids of its connected devices; for a connected device it
     * holds a one-entry list with its parent's id. It is not cleared between launches, so later
     * failures can reuse the links found earlier.
     */
    HashMap _connectedDevices = new HashMap(50);

    /**
     * Counts the getData paths that are still unanswered; the command lines are launched only when
     * it returns to zero.
     */
    int _outstandingCalls;

    public LaunchPanel(OutputConduit co, Hashtable ht) {
        super(co, true, true);
        _target = (String) ht.get("Target");
        _link = (String) ht.get("Link");
        setLayout(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        buttonPanel.setBackground(Color.white);
        _launchButton = new MVPButton("Launch");
        // The button stays disabled until event has loaded the link attributes.
        _launchButton.setEnabled(false);
        _launchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onLaunch();
            }
        });
        buttonPanel.add(_launchButton);
        add(buttonPanel, BorderLayout.NORTH);
    }

    /**
     * Handles the failed paths, first by asking for a target's connected devices and then by
     * re-asking the parameters from each connected device already known.
     */
    public void dataRequestFailed(GetDataException e) {
        Vector path = new Vector(e.getParams().size(), 1);

        for (Enumeration keys = e.getParams().keys(); keys.hasMoreElements();) {
            String param = (String) keys.nextElement();
            for (StringTokenizer tokens = new StringTokenizer(_target, ";"); tokens.hasMoreElements();) {
                String deviceid = tokens.nextToken();
                // A failed key is matched to the first target id it starts with; a key that
                // matches no target only decrements the counter.
                if (!param.startsWith(deviceid)) {
                    continue;
                }
                // first failure: ask for the connected devices instead
                if (!_connectedDevices.containsKey(deviceid)) {
                    _connectedDevices.put(deviceid, new LinkedList());
                    path.addElement(deviceid + ".connectedDevices");
                }
                else {
                    for (Iterator iter = ((LinkedList) _connectedDevices.get(deviceid)).listIterator(); iter.hasNext();) {
                        String connectedDeviceId = (String) iter.next();
                        _data.put(connectedDeviceId, new HashMap(10));
                        getParametersForDevice(connectedDeviceId, path);
                    }
                }
                break;
            }
            // Each failed path counts as one answered call.
            _outstandingCalls--;
        }
        if (path.size() > 0) {
            _outstandingCalls += path.size();
            // The new paths are added to the counter before the request, so a reply cannot bring
            // it to zero too early.
            _conduit.getData(path, this);
        } else if (_outstandingCalls == 0) {
            launchCommandLines();
        }
    }

    public void dataUpdate(Hashtable data) {
        Vector path = new Vector(10, 10);

        // device name | parameters
        for (Enumeration keys = data.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            // A connectedDevices reply links both ways, with the parent listing the child and the
            // child listing the parent. It also starts parameter requests for each connected
            // device.
            if (key.endsWith(".connectedDevices")) {
                key = key.substring(0, key.length() - ".connectedDevices".length());
                LinkedList linkTable = (LinkedList) _connectedDevices.get(key);
                for (ElementIterator iter = ((Element) data.get(key + ".connectedDevices")).iterator(); iter.hasNext();) {
                    // Each element in the list is taken to carry the connected device's id in its
                    // "name" child.
                    String connectedDevice = iter.next().getChild("name").stringValue();
                    linkTable.add(connectedDevice);
                    LinkedList parentIdTable = new LinkedList();
                    parentIdTable.add(key);
                    _connectedDevices.put(connectedDevice, parentIdTable);
                    _data.put(connectedDevice, new HashMap(10));
                    getParametersForDevice(connectedDevice, path);
                }
            } else {
                // The value is stored under the first known device id that prefixes the key, with
                // "deviceid." stripped. For example, "d1.ipAddress" is stored as "ipAddress" in
                // d1's map.
                for (Iterator iter = _data.keySet().iterator(); iter.hasNext();) {
                    String deviceid = (String) iter.next();
                    if (key.startsWith(deviceid)) {
                        ((HashMap) _data.get(deviceid)).put(key.substring(deviceid.length() + 1), data.get(key));
                        break;
                    }
                }
            }
        }
        // Each key in the reply is counted as one answered path.
        _outstandingCalls -= data.size();
        if (path.size() > 0) {
            _outstandingCalls += path.size();
            _conduit.getData(path, this);
        } else if (_outstandingCalls == 0) {
            launchCommandLines();
        }
    }

    public void event(String src_id, String observer_id, Element value) {
        // A NullElem means the observed settings are gone, so the panel shuts down.
        if (value instanceof NullElem) {
            shutDown();
        } else {
            _launchSeparately = value.getChild("launchSeparately").booleanValue();
            _commandLine = value.getChild("commandLine").stringValue();
            if (!_launchSeparately) {
                _separator = value.getChild("separator").stringValue();
            }
            _url = value.getChild("url").booleanValue();
            _quitOnMissingParam = value.getChild("quitOnMissingParam").booleanValue();
            if (!_url) {
                _location = value.getChild("location").stringValue();
            }
            // The button is enabled on the Swing event thread, because this may run on a
            // notification thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _launchButton.setEnabled(true);
                }
            });
        }
    }

    public void initialize() {
        try {
            ListElem ele = new ListElem();
            ele.add("global");
            _persistentData = _conduit.callRule("GetPersistentData", ele).stringValue();
            _conduit.addObserver(_persistentData, "MarkVision.ApplicationLinks." + _link, this);
            // The current settings are passed straight to event, so the button is enabled without
            // waiting for a change notification.
            event(_persistentData, "MarkVision.ApplicationLinks." + _link,
                    _conduit.callMethod(_persistentData, "getData",
                            new ListElem().add("MarkVision").add("ApplicationLinks." + _link)));
        } catch (OutputConduitException e) {
            eventOccurred(this, _labels.getString("ErrorLaunchingApplication") + ": " + e.getMessage(), MVEventListener.EVENT_ERRORMESSAGE);
        }
    }

    public void shutDown() {
        super.shutDown();
        try {
            // A NullPointerException from this removal is ignored; super.shutDown has already run.
            _conduit.removeObserver(_persistentData, "MarkVision.ApplicationLinks." + _link, this, new RemoveObserverAdapter());
        } catch (NullPointerException e) {}

    }

    protected void onLaunch() {
        _launchButton.setText("Launching...");
        _launchButton.setEnabled(false);
        // The values from the last launch are dropped, but _connectedDevices is kept.
        _data.clear();
        Vector path = new Vector(10, 10);
        for (StringTokenizer tokens = new StringTokenizer(_target, ";"); tokens.hasMoreTokens();) {
            String deviceid = tokens.nextToken();
            _data.put(deviceid, new HashMap(10));
            getParametersForDevice(deviceid, path);
        }
        if (path.size() > 0) {
            // The counter is set here, not incremented, so each launch starts from this request's
            // size.
            _outstandingCalls = path.size();
            _conduit.getData(path, this);
        } else {
            launchCommandLines();
        }
    }

    private String buildCommandLine(String target, boolean eventOnMissingParams) throws Exception {
        String cl = _url ? "" : _location + " ";
        String tok1 = "";
        String tok2;
        boolean first;
        // This is true between "$(" and the closing ")", so the next plain token is read as a
        // parameter name.
        boolean param = false;
        for (StringTokenizer tokens = new StringTokenizer(_commandLine, "$()", true); tokens.hasMoreTokens();) {
            tok2 = tokens.nextToken();
            if (tok2.equals("$"))	{
            	if (tok1.equals("$"))  {
            		// Clearing tok2 stops a third "$" from being seen as following a "$".
            		tok2 = "";
            		cl += "$";
            	} 
            }
            else if (tok2.equals("(")) {
        			if (tok1.equals("$"))
        				param = true; 
        			else if (!tok1.equals("("))
        				cl += tok2; 
            	}
            else if (tok2.equals(")")) {
            		if (param)
            			param = false; 
            		else 
            			cl += tok2; 
            	}
            else if (param) {
            		// first becomes true once a value has been written, so the separator goes only
            		// between values.
            		first = false;
            		// The part before the first "." is dropped. For "p.inputs.*.name" this leaves
            		// "inputs.*.name", which is read from the stored "inputs" element along the
            		// wildcard path "*.name".
            		String attr = tok2.substring(tok2.indexOf(".") + 1, tok2.length());
            		for (StringTokenizer devices = new StringTokenizer(target, ";"); devices.hasMoreTokens();) {
            			String deviceid = devices.nextToken();
            			try {
            				HashMap hm = (HashMap) _data.get(deviceid);
            				cl +=(first ? _separator : "") + ((attr.indexOf("*") != -1)
            				? unwrapData((Element) hm.get(attr.substring(0, attr.indexOf("*") - 1)), attr.substring(attr.indexOf("*"))).stringValue()
            						: ((Element) hm.get(attr)).stringValue());
            				first=true;
            			} catch (Exception e) {
            				// When the device has no value, the values of its linked devices
            				// (connected devices, or the parent of a connected device) are used
            				// instead.
            				if (eventOnMissingParams) {
            					boolean foundNone = true;
            					for (Iterator conns = (_connectedDevices.get(deviceid) != null ? (LinkedList) _connectedDevices.get(deviceid) : new LinkedList()).iterator(); conns.hasNext();) {
            						try {
            							HashMap hm = (HashMap) _data.get((String) conns.next());
            							cl += (first ?  _separator : "") + ((attr.indexOf("*") != -1)
            									? unwrapData((Element) hm.get(attr.substring(0, attr.indexOf("*") - 1)), attr.substring(attr.indexOf("*"))).stringValue()
            											: ((Element) hm.get(attr)).stringValue());
            							
            								first = true;
            								foundNone = false;
            													} catch (Exception er) {}
            					}
            					// The device is reported and the whole line fails only when no
            					// linked device gave a value and the settings ask to quit;
            					// otherwise the parameter is left out for this device.
            					if (foundNone && _quitOnMissingParam) {
            						try {
            							eventOccurred(this, _labels.getString("ErrorLaunchingApplication") + ": "
            								+ MessageFormat.format(_labels.getString("CannotObtainXforY"),
            									_labels.getString(_charac.getValue(tok2)),
            									_conduit.callMethod(deviceid, "getName").stringValue()), MVEventListener.EVENT_ERRORMESSAGE);
            						} catch (MethodException ex) {}
            							throw e;
            					}
            				} else
            					throw e;
            			}
            		}
            	} else
            		cl += tok2;
            tok1 = tok2;
        }
        return cl;
    }

    /**
     * Adds one "deviceid.attr" path for each distinct $(...) parameter, using the same parsing as
     * buildCommandLine. For a wildcard parameter the path stops before ".*", so "p.inputs.*.name"
     * asks for "d1.inputs".
     */
    private void getParametersForDevice(String deviceid, Vector path) {
        String tok1 = "";
        boolean param = false;
        for (StringTokenizer tokens = new StringTokenizer(_commandLine, "$()", true); tokens.hasMoreTokens();) {
            String tok2 = tokens.nextToken();

            if (tok2.equals("$") && tok1.equals("$")) {
            	tok2 = "";
            } else if (tok2.equals("("))
            	param = tok1.equals("$");
            else if (param) {
            	// The parameter ends here, so a later "(" must follow a new "$" to count as one.
            	tok2 = tok2.substring(tok2.indexOf(".") + 1, tok2.length());
            	if (tok2.indexOf("*") != -1)
            		tok2 = tok2.substring(0, tok2.indexOf("*") - 1);
            	if (!path.contains(deviceid + "." + tok2)) 
            		path.addElement(deviceid + "." + tok2);
            	param = false;
            } 
            tok1 = tok2;
        }
    }

    /**
     * Runs on the conduit's posted task, not in the caller, and restores the button afterwards.
     */
    private void launchCommandLines() {
        _conduit.post(new Runnable() {
            public void run() {
                LinkedList commandLines = new LinkedList();
                if (_launchSeparately) {
                    for (StringTokenizer devices = new StringTokenizer(_target, ";"); devices.hasMoreTokens();) {
                        String device = devices.nextToken();
                        LinkedList connected = (LinkedList) _connectedDevices.get(device);
                        // A device with two or more connected devices is first tried alone with no
                        // fallback; if that fails, one line is built for each connected device,
                        // with each able to fall back to the parent.
                        if (connected != null && connected.size() >= 2) {
                            try {
                                commandLines.add(buildCommandLine(device, false));
                            } catch (Exception e) {
                                for (Iterator iter = connected.iterator(); iter.hasNext();) {
                                    String cd = (String) iter.next();
                                    try {
                                        commandLines.add(buildCommandLine(cd, true));
                                    } catch (Exception ex) {}
                                }
                            }
                        } else {
                            try {
                                commandLines.add(buildCommandLine(device, true));
                            } catch (Exception e) {}
                        }
                    }
                } else {
                    try {
                        // In combined mode one line covers every target, with values joined by
                        // _separator.
                        commandLines.add(buildCommandLine(_target, true));
                    } catch (Exception e) {}
                }
                for (Iterator iter = commandLines.iterator(); iter.hasNext();) {
                    String command = (String) iter.next();
                    // On Mac OS the command is passed through "open".
                    if (System.getProperty("os.name").startsWith("Mac OS")) {
                        command = "open " + command;
                    }
                    eventOccurred(LaunchPanel.this, VisualProxy._labels.getString("LaunchingApplication") + ": " + command, MVEventListener.EVENT_STATUSMESSAGE);
                    try {
                        _conduit.callRule(_url ? "AppLaunchConduit.LaunchURL" : "AppLaunchConduit.LaunchApplication",
                                new ListElem().add(command));
                    } catch (RuleException e) {
                        eventOccurred(LaunchPanel.this, VisualProxy._labels.getString("ErrorLaunchingApplication") + ": " + command, MVEventListener.EVENT_ERRORMESSAGE);
                    }
                    try {
                        // The pause of 1.5 seconds spaces out the launches when there are several
                        // command lines.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {}
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _launchButton.setText("Launch");
                        _launchButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Follows attr, a dot path, down from dataElement. A "*" segment tries each child in turn and
     * returns the first for which the rest of the path resolves. If no child resolves, it throws
     * ObjectStoreException, so a caller one level up moves on to the next sibling.
     */
    private Element unwrapData(Element dataElement, String attr) throws ObjectStoreException {
        String tok = new StringTokenizer(attr, ".").nextToken();
        if (tok.equals("*")) {
            for (ElementIterator i = dataElement.iterator(); i.hasNext();) {
                try {
                    return unwrapData(i.next(), attr.substring(tok.length() + 1));
                } catch (ObjectStoreException e) {}
            }
            throw new ObjectStoreException();
        } else {
            // A named segment that is not the last one descends into that child; the last segment
            // returns the child itself.
            if (attr.indexOf('.') != -1) {
                return unwrapData(dataElement.getChild(tok), attr.substring(tok.length() + 1));
            } else {
                return dataElement.getChild(tok);
            }
        }
    }
}
