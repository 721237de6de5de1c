/*
 * Applies a row of device setting changes and, whenever a changed setting is ntp.ntpSetTime,
 * follows it with a second SetSetting call that raises ntp.ntpSetSignal on the same devices.
 * synchronize first hands one shared SynchronizationMonitor to every proxy, then collects
 * object-store changes and variable-manager changes from every control into two maps. The server
 * work runs in a Runnable handed to the conduit: object-store values go through setData, and each
 * rejected parameter becomes an error event. Each variable-manager device group gets its own
 * SetSetting call, whose per-device results become error or warning events. The monitor counts one
 * call per proxy and one per device group, and it is closed with finalCall once all of them have
 * been issued.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.StringElem;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Extends <code>SettingsRowPanel</code> and overrides the synchronize method
 * so that, when <code>ntp.ntpSetTime</code> is applied, the NTP set signal is
 * also sent to the devices.
 */
public class NTPPrinterSettingsRowPanel extends SettingsRowPanel
{
    private static final long serialVersionUID = 7508426872981610694L;

    /**
     * Constructor
     * 
     * @param conduit
     *                The OutputConduit to use when communicating with the
     *                server.
     * @param table
     *                A <code>Hashtable</code> which contains other parameters
     *                for proper initialization.
     */
    public NTPPrinterSettingsRowPanel(OutputConduit conduit, Hashtable table)
    {
        // Passes the conduit and the parameter table straight to the superclass; this class keeps
        // no state of its own.
        super(conduit, table);
    }

    /**
     * Constructor
     * 
     * @param conduit
     *                The OutputConduit to use when communicating with the
     *                server.
     * @param target
     *                Specifies what target this dialog is used for.
     * @param settings
     *                The settings this panel displays.
     * @param config
     *                The configuration resource file containing things like text
     *                labels.
     */
    protected NTPPrinterSettingsRowPanel(OutputConduit conduit, String target,
            String settings, ConfigResource config)
    {
        super(conduit, target, settings, config);
    }

    /**
     * Sends all pending edits to the server, reports their outcome to listener through one
     * SynchronizationMonitor, then marks the panel clean. The clean event is fired right after the
     * post call returns, not from inside the posted Runnable, so it does not depend on how the
     * server calls turn out.
     */
    public void synchronize(final SynchronizationListener listener)
    {
        // Monitor to collect all the events from all the commands and listeners
        // fired.
        SynchronizationMonitor monitor = new SynchronizationMonitor(this,
                listener, false);

        // The proxies are given the monitor before any control is read, so their calls are counted
        // ahead of the device-group calls made later in the Runnable.
        Iterator iter = _proxies.iterator();
        while (iter.hasNext())
        {
            // The count is raised before the proxy receives the monitor, so a proxy that reports
            // back at once has already been counted.
            monitor.incrementCalls();
            ((VisualProxy) iter.next()).synchronize(monitor);
        }

        // osParams holds object-store values keyed by full parameter path. vmParams maps a
        // semicolon-separated device id list to a ListElem of setting entries, as read further
        // down. Both maps are final so that the anonymous Runnable can read them, and 50 and 10
        // are only initial capacities.
        final Hashtable osParams = new Hashtable(50);
        final HashMap vmParams = new HashMap(10);

        // Get all the updated settings from each control.
        iter = _controls.iterator();
        // Every control adds its own changed values to the two maps; a control with no changes
        // leaves them as they are.
        while (iter.hasNext())
        {
            ((Control) iter.next()).getUpdatedSettings(osParams, vmParams);
        }

        // When nothing changed, no server call is made and the monitor is closed at once in the
        // else branch.
        if ((osParams.size() > 0) || (vmParams.size() > 0))
        {
            _conduit.post(new Runnable()
            {
                public void run()
                {
                    // All object-store values go in one setData call. A failure is reported only
                    // through error events and is never passed to the monitor.
                    if (osParams.size() > 0)
                    {
                        try
                        {
                            _conduit.setData(osParams);
                        } catch (SetDataException e)
                        {
                            HashMap hashMap = new HashMap();

                            // The exception's parameter keys are the rejected full paths, such as
                            // deviceFactory.devices.dev7.ntp.server.
                            Enumeration enumeration = e.getParams().keys();
                            while (enumeration.hasMoreElements())
                            {
                                try
                                {
                                    String paramPath = (String) enumeration
                                            .nextElement();
                                    // The device id is the path up to the first dot after the
                                    // 22-character prefix deviceFactory.devices. For
                                    // deviceFactory.devices.dev7.ntp.server that dot is at index
                                    // 26, which gives deviceFactory.devices.dev7.
                                    String deviceId = paramPath
                                            .substring(0, paramPath
                                                    .indexOf(
                                                            ".",
                                                            "deviceFactory.devices."
                                                                    .length()));

                                    // What remains keeps its leading dot, here .ntp.server, so it
                                    // can be appended directly to a characteristic key.
                                    String parameter = paramPath
                                            .substring(deviceId.length());

                                    // Get a more user friendly version of the
                                    // device's name.
                                    if (!hashMap.containsKey(deviceId))
                                    {
                                        // Names are cached per device id, so getName is called
                                        // once per device however many of its parameters failed. If
                                        // getName fails, the device id is shown as the name.
                                        hashMap
                                                .put(
                                                        deviceId,
                                                        getDeviceName(deviceId));
                                    }

                                    // The device's own type is tried first as the characteristic
                                    // key, and the label lookup key is charKey + parameter.
                                    String charKey = (String) _deviceTypes
                                            .get(deviceId);

                                    // Get the proper parameter key to lookup
                                    // the error message based on the specific
                                    // object store parameter.
                                    if (!_objectStoreParameters
                                            .contains(charKey + parameter))
                                    {
                                        // When the device type gives no known object-store
                                        // parameter, every characteristic key is tried in turn and
                                        // the first match wins. If none matches, charKey ends as
                                        // the last key enumerated, or stays unchanged when there
                                        // are no keys.
                                        Enumeration keysEnum = VisualProxy._charac
                                                .getKeys();
                                        while (keysEnum.hasMoreElements())
                                        {
                                            charKey = (String) keysEnum
                                                    .nextElement();
                                            if (_objectStoreParameters
                                                    .contains(charKey
                                                            + parameter))
                                            {
                                                break;
                                            }
                                        }
                                    }

                                    // Fire an error event for this parameter.
                                    eventOccurred(
                                            NTPPrinterSettingsRowPanel.this,
                                            VisualProxy._labels
                                                    .getString("ErrorApplyingSettingsChanges")
                                                    + " - "
                                                    + (String) hashMap
                                                            .get(deviceId)
                                                    + " ("
                                                    + VisualProxy._labels
                                                            .getString(VisualProxy._charac
                                                                    .getValue(charKey
                                                                            + parameter))
                                                    + ")",
                                            MVEventListener.EVENT_ERRORMESSAGE);

                                } catch (MethodException me)
                                {
                                }
                            }
                        }
                    }

                    // The locals below are shared by all device groups in the loop and are
                    // overwritten for each group and each result.
                    String key;

                    ListElem settingValues;

                    String objectName = null;
                    Element setValue = null;

                    Element results;

                    String parameter;
                    String parameterResult;
                    String printerName;

                    String warning;
                    String errorCode;

                    // Loop through every printer known to be related to this
                    // visual model.
                    StringTokenizer tokenizer;
                    MapElem index;
                    String deviceId;

                    int i;

                    Iterator iter;

                    // The warning pattern is read once and is filled for each match by
                    // MessageFormat, in the order parameter display text, printer name, then
                    // translated result code.
                    warning = VisualProxy._labels
                            .getString("XCouldNotBeAppliedToYZ");

                    // Each vmParams entry is one device group and costs exactly one monitor call.
                    Iterator keyIter = vmParams.keySet().iterator();
                    while (keyIter.hasNext())
                    {
                        key = (String) keyIter.next();
                        // For a key such as d1;d2;d3, the first token gives the setting type from
                        // _deviceTypes and all three ids go into typeData, so one SetSetting call
                        // reaches the whole group.
                        tokenizer = new StringTokenizer(key, ";");
                        deviceId = tokenizer.nextToken();

                        // index names the target devices. The same MapElem is reused for the
                        // ntp.ntpSetSignal call below, so the signal reaches exactly the group
                        // that received the settings.
                        index = new MapElem();
                        index
                                .addChild(
                                        "settingType",
                                        new StringElem((String) _deviceTypes
                                                .get(deviceId)));
                        index.addChild("typeName", new StringElem(
                                "deviceIdList"));
                        ListElem deviceIds = new ListElem();
                        deviceIds.add(deviceId);
                        while (tokenizer.hasMoreTokens())
                        {
                            deviceIds.add(tokenizer.nextToken());
                        }
                        index.addChild("typeData", deviceIds);

                        // Get the parameters for this printer.
                        iter = ((ListElem) vmParams.get(key)).iterator();

                        // settingValues is the same ListElem that is sent to the server and later
                        // scanned for ntp.ntpSetTime.
                        settingValues = (ListElem) vmParams.get(key);

                        try
                        {
                            // Counted before the call, so this group's methodSucceeded or
                            // methodFailed below has a matching increment.
                            monitor.incrementCalls();
                            // SetSetting receives four arguments: an id from a separate
                            // GetUniqueId call made first, the device index, the setting values
                            // and a NullElem as the fourth argument.
                            Element results1 = _conduit
                                    .callMethod(
                                            "settingManager",
                                            "SetSetting",
                                            new ListElem()
                                                    .add(_conduit.callMethod(
                                                            "settingManager",
                                                            "GetUniqueId"))
                                                    .add(
                                                            index)
                                                    .add(
                                                            settingValues)
                                                    .add(
                                                            NullElem
                                                                    .getInstance()));

                            // The result has one child per device object name. Each child holds a
                            // state and, for warnings, a results map of per-parameter codes.
                            Enumeration resultsEnum = results1.getChildNames();

                            // Loop through the results for each printer and
                            // report errors and warnings.
                            while (resultsEnum.hasMoreElements())
                            {
                                // objectName is both the result key and the object that getName is
                                // called on to show the printer's name.
                                objectName = (String) resultsEnum
                                        .nextElement();
                                setValue = results1.getChild(objectName);

                                // Check the statuses of the event if the
                                // command succeeded.
                                errorCode = setValue.getChild(
                                        "state").stringValue();

                                // If the set failed fire an event.
                                if (errorCode.equals("ERROR"))
                                {
                                    // The device name comes from a getName call. If that call
                                    // throws MethodException, the catch below fails the whole
                                    // group, and the remaining results and the NTP signal are
                                    // skipped.
                                    eventOccurred(
                                            NTPPrinterSettingsRowPanel.this,
                                            VisualProxy._labels
                                                    .getString("ErrorApplyingSettingsChanges")
                                                    + " - "
                                                    + _conduit
                                                            .callMethod(
                                                                    objectName,
                                                                    "getName")
                                                            .stringValue(),
                                            MVEventListener.EVENT_ERRORMESSAGE);
                                }
                                // If the setting had a warning, check to see if
                                // it was for one of the parameters modified and
                                // fire an event if so.
                                else if (errorCode.equals("WARNING"))
                                {
                                    // results maps result names to codes, and each code is
                                    // translated through the label resource before it is shown.
                                    results = setValue.getChild("results");
                                    // The name is read once per warned device and reused for every
                                    // warning it produces.
                                    printerName = _conduit.callMethod(
                                            objectName, "getName")
                                            .stringValue();

                                    iter = _variableManagerParameters
                                            .iterator();
                                    // Every known variable-manager parameter is checked against
                                    // every result name, so one parameter can raise several
                                    // warnings.
                                    while (iter.hasNext())
                                    {
                                        parameter = (String) iter.next();
                                        // A parameter is matched by the text after its first dot:
                                        // printer.ntp.server gives ntp.server, which matches the
                                        // result names ntp.server and ntp.serverName. A parameter
                                        // with no dot uses its whole text, because indexOf returns
                                        // -1.
                                        i = parameter.indexOf(".");
                                        String prefix = parameter.substring(i + 1);

                                        Enumeration iter2 = results
                                                .getChildNames();
                                        while (iter2.hasMoreElements())
                                        {
                                            parameterResult = (String) iter2
                                                    .nextElement();
                                            if (parameterResult
                                                    .startsWith(prefix))
                                            {
                                                // One warning event is fired for each result name
                                                // that starts with the prefix.
                                                eventOccurred(
                                                        NTPPrinterSettingsRowPanel.this,
                                                        MessageFormat
                                                                .format(
                                                                        warning,
                                                                        new Object[] {
                                                                                getParameterDisplay(parameter),
                                                                                printerName,
                                                                                VisualProxy._labels
                                                                                        .getString(results
                                                                                                .getChild(
                                                                                                        parameterResult)
                                                                                                .stringValue()) }),
                                                        MVEventListener.EVENT_ERRORMESSAGE);
                                            }
                                        }
                                    }
                                }
                            }

                            // Runs after the results have been reported, whether or not they held
                            // errors or warnings. Each ntp.ntpSetTime entry in the group triggers
                            // its own signal call.
                            for (int index1 = 0; index1 < settingValues
                                    .getNumChildren(); index1++)
                            {
                                // Every entry in settingValues is expected to carry a setting
                                // child naming the changed parameter.
                                if (settingValues.getChild(index1).getChild(
                                        "setting").stringValue().equals(
                                        "ntp.ntpSetTime"))
                                {
                                    ListElem list = new ListElem();
                                    // This will set the NTP server time
                                    MapElem setting = new MapElem();
                                    MapElem info = new MapElem();

                                    // info is sent as fixed metadata alongside the signal setting,
                                    // with every flag given as a literal string.
                                    info.addChild("commandType", new StringElem(
                                            "Setting"));
                                    info.addChild("size", new StringElem("Byte"));
                                    info.addChild("variableFlags.isBoolean",
                                            new StringElem("Yes"));
                                    info.addChild("variableFlags.readOnly",
                                            new StringElem("No"));
                                    info.addChild("variableFlags.remoteOfflineRequired",
                                            new StringElem("Yes"));
                                    info.addChild("variableFlags.writeWillResetPrinter",
                                            new StringElem("No"));

                                    setting.add("info", info);
                                    // The signal entry goes in a one-element list sent on its own,
                                    // not merged into settingValues. Its result is not examined,
                                    // and it adds no count to the monitor.
                                    setting.add("setting", new StringElem(
                                            "ntp.ntpSetSignal"));
                                    setting.add("value", new NumberElem(Integer.valueOf(1)));

                                    list.add(setting);

                                    _conduit
                                            .callMethod(
                                                    "settingManager",
                                                    "SetSetting",
                                                    new ListElem()
                                                            .add(
                                                                    _conduit
                                                                            .callMethod(
                                                                                    "settingManager",
                                                                                    "GetUniqueId"))
                                                            .add(
                                                                    index)
                                                            .add(
                                                                    list)
                                                            .add(
                                                                    NullElem
                                                                            .getInstance()));

                                }
                            }

                            // Reported once the results are read and any NTP signal above has
                            // been sent.
                            monitor.methodSucceeded(null, null, null, null);
                        } catch (MethodException e)
                        {
                            // A MethodException from GetUniqueId, SetSetting, getName or the
                            // signal call is reported once for the group, and processing moves on
                            // to the next group.
                            monitor.methodFailed(e);
                        }

                    }
                    // Closes the monitor after every group has been issued. It is also reached
                    // when only osParams changed.
                    monitor.finalCall();
                }
            });
        }
        else
        {
            // Nothing was sent, so the monitor only needs its final call to end after the proxy
            // calls counted above.
            monitor.finalCall();
        }
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * Returns the device's name, or the device id when the name cannot be read.
     */
    private String getDeviceName(String deviceId) throws MethodException
    {
        try
        {
            return _conduit.callMethod(deviceId, "getName").stringValue();
        } catch (MethodException me)
        {
            // Falls back to the full id, such as deviceFactory.devices.dev7, so the error message
            // still identifies the device.
            return deviceId;
        }
    }
}
