/*
 * Reads each selected target named in a ";"-separated string and records, through the conduit,
 * what kind of device it is and which device it is connected to, for subclasses to use after
 * calling initialize. The maps filled here are keyed by target name, by connected device name, or
 * by "target-connectedName". Subclass initialize methods call super.initialize first so the maps
 * and _singleSelection are set before they build their own GUI. A failure part way through keeps
 * whatever entries were already added.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.util.ConfigResource;

import core.Element;
import core.ElementIterator;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

/**
 * Base panel for embedded solution settings that operate on one or more
 * selected target devices.
 * 
 */
public abstract class AbstractEmbeddedSolutions extends MVPanel {

    /**
     * this will store all the names of the selected IDevices at the same time
     * separated by ";" e.g. echo434xi;echo636xi
     */
    public String _target;
    
    /**
     * Holds the "Settings" property when built from the Hashtable constructor.
     */
    protected String _key;
    
    /**
     * Maps "target-connectedName" to a bracketed label such as "(label)", added only when the
     * target reports more than one connected device.
     */
    protected Map _connectedSuffixes;
    
    /**
     * Maps each target to "SNMPPrinter", "PrintServer" or "Printer", and each first connected
     * device to its conduit-reported category.
     */
    protected Map _deviceTypes;
    
    /**
     * Maps each non-SNMP target to a LinkedList holding just the name of its first connected
     * device.
     */
    protected Map _connectedDevices;
    
    /**
     * True when _target has no ";" separator; left at its default false when _target is null.
     */
    protected boolean _singleSelection;

    /**
     * Constructor </p>
     * 
     * @param conduit
     * @param properties
     */
    public AbstractEmbeddedSolutions(OutputConduit conduit, Hashtable properties) {
        // Reads "Target" and "Settings" from the properties and uses the "ConfigResource" entry
        // only if present, otherwise _core.
        this(conduit, (String) properties.get("Target"), (String) properties.get("Settings"),
             ((properties.containsKey("ConfigResource") ? (ConfigResource) properties
                .get("ConfigResource") : _core)));
    }
    
    /**
     * Constructor </p>
     * 
     * @param conduit
     * @param target
     * @param key
     * @param configResource
     */
    public AbstractEmbeddedSolutions(OutputConduit conduit, String target, String key, 
            ConfigResource configResource) {
        super(conduit);
        _connectedSuffixes = new HashMap(20);
        _deviceTypes = new HashMap(20);
        _connectedDevices = new HashMap(20);
        _target = target;
        _key = key;
    }

    public void initialize() {
        try {
            StringTokenizer tk = new StringTokenizer(_target, ";");

            while (tk.hasMoreTokens()) {
                String target = tk.nextToken();
                String deviceType;

                /* determine the device type */
                int familyID = _conduit.getData(target + ".familyId").intValue();

                // familyId alone picks the type: 70000 gives SNMPPrinter, -5 gives PrintServer,
                // and -1 through 65536 give Printer.
                if (familyID > 65536) {
                    deviceType = "SNMPPrinter";
                } else if (familyID < -1) {
                    deviceType = "PrintServer";
                } else {
                    deviceType = "Printer";
                }

                _deviceTypes.put(target, deviceType);

                // SNMP printers skip the connected-device lookup, so they get no entry in
                // _connectedDevices or _connectedSuffixes.
                if (!deviceType.equals("SNMPPrinter")) {

                    LinkedList conDevs = new LinkedList();
                    Element connectedDevices = _conduit
                            .getData(target + ".connectedDevices");

                    /*
                     * For our purposes here, the first child of the
                     * connectedDevices list is the one that we want.
                     */
                    ElementIterator iter = connectedDevices.iterator();

                    if (iter.hasNext()) {
                        Element connectedDevice = iter.next();
                        String connectedDeviceName = connectedDevice
                                .getChild("name").stringValue();
                        conDevs.add(connectedDeviceName);

                        String category = _conduit.getData(
                                connectedDeviceName + ".category")
                                .stringValue();
                        _deviceTypes.put(connectedDeviceName, category);

                        // The suffix label key is the value of the child
                        // "connectedTo<deviceType>Via", e.g. "connectedToPrinterVia" for a
                        // printer.
                        if (connectedDevices.getNumChildren() > 1) {
                            String suffix;

                            try {
                                suffix = "("
                                        + _labels
                                                .getStringWithException(connectedDevice
                                                        .getChild(
                                                                "connectedTo"
                                                                        + deviceType
                                                                        + "Via")
                                                        .stringValue()) + ")";
                            } catch (MissingResourceException mre) {
                                // A missing label for that key falls back to the "Unknown" label
                                // rather than aborting the target.
                                suffix = "("
                                        + _labels.getString("Unknown") + ")";
                            }

                            _connectedSuffixes.put(target + "-"
                                    + connectedDeviceName, suffix);
                        }

                        _connectedDevices.put(target, conDevs);
                    }
                }
            } // end while()

        } catch (OutputConduitException oce) {
            /* leave the _target as-is */
        } catch (Exception oce) {
            /* ignored */
        }

        // Set after the loop, so it holds even when the loop exits early on an exception.
        if (_target != null && _target.indexOf(";") > -1) {
            _singleSelection = false;
        } else if (_target != null) {
            _singleSelection = true;
        }
    }
}
