package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A specialized implementation of the SettingsPanel that provides controls for adjusting the two-byte CPI setting.
 **/
public class DefaultCPIPanel extends SettingsPanel {

    protected static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");

    /**
     * Public constructor.
     *
     * @param  conduit              conduit on which to place method call for information.
     * @param  hashtable            hashtable containing target and parameter information.
     */
    public DefaultCPIPanel(OutputConduit conduit, Hashtable hashtable) {
        // When the hashtable has no "ConfigResource" entry, _core is used as the resource.
        this(conduit, (String) hashtable.get("Target"), (String) hashtable.get("Settings"), (hashtable.containsKey("ConfigResource")) ? (ConfigResource) hashtable.get("ConfigResource") : _core);
    }


    /**
     * Protected constructor.
     *
     * @param  conduit              conduit on which to place method call for information.
     * @param  target               identifies the target device(s) on which this settings panel operates.
     * @param  settings             identifies the settings this panel displays.
     * @param  resource             resource containing informational text used by the panel.
     */
    protected DefaultCPIPanel(OutputConduit conduit, String target, String settings, ConfigResource resource) {

        super(conduit, target, settings, resource, false, false);

        // Initialize content pane
        setLayout(new GridBagLayout());
        setBackground(Color.white);

    }


    /**
     * Returns the maximum size for this panel.
     *
     * @return  the maximum size for this panel.
     */
    public Dimension getMaximumSize() {

        // If every child is marked Discardable, or there are no children, the panel reports a zero
        // size and takes no space. Any other child restores the normal size. Every child must be a
        // JComponent for the cast.
        for (int index = 0; index < getComponentCount(); index++) {

            Boolean discardable = (Boolean) ((JComponent) getComponent(index)).getClientProperty("Discardable");

            if ((discardable != null) && discardable.booleanValue()) continue;
            else return super.getMaximumSize();

        }

        return new Dimension();

    }


    /**
     * Returns the minimum size for this panel.
     *
     * @return  the minimum size for this panel.
     */
    public Dimension getMinimumSize() {

        // Same rule as getMaximumSize: zero unless some child is not Discardable.
        for (int index = 0; index < getComponentCount(); index++) {

            Boolean discardable = (Boolean) ((JComponent) getComponent(index)).getClientProperty("Discardable");

            if ((discardable != null) && discardable.booleanValue()) continue;
            else return super.getMinimumSize();

        }

        return new Dimension();

    }


    /**
     * Returns the preferred size for this panel.
     *
     * @return  the preferred size for this panel.
     */
    public Dimension getPreferredSize() {

        // Same rule as getMaximumSize: zero unless some child is not Discardable.
        for (int index = 0; index < getComponentCount(); index++) {

            Boolean discardable = (Boolean) ((JComponent) getComponent(index)).getClientProperty("Discardable");

            if ((discardable != null) && discardable.booleanValue()) continue;
            else return super.getPreferredSize();

        }

        return new Dimension();

    }


    /**
     * Sets the background for the panel and all of its subcomponents.
     *
     * @param  background        color to use for the panel and all of its subcomponents.
     */
    public void setBackground(Color background) {

        super.setBackground(background);

        // Only children present at the time of the call are updated. When the constructor calls
        // this, there are no children yet.
        for (int index = 0; index < getComponentCount(); index++) getComponent(index).setBackground(background);

    }


    /**
     * Sets the meaning of being enabled for this panel and all of its subcomponents.
     *
     * @param  enabled           true if this panel and its subcomponents should be enabled; false otherwise.
     */
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        for (int index = 0; index < getComponentCount(); index++) getComponent(index).setEnabled(enabled);

    }


    /**
     * Sets the foreground for the panel and all of its subcomponents.
     *
     * @param  foreground        color to use for the panel and all of its subcomponents.
     */
    public void setForeground(Color foreground) {

        super.setForeground(foreground);

        for (int index = 0; index < getComponentCount(); index++) getComponent(index).setForeground(foreground);

    }


    /**
     * Synchronizes this panel's modified settings with the server and returns the results to the specified listener.
     *
     * @param  listener          results of the synchronization are returned to this listener.
     */
    public void synchronize(SynchronizationListener listener) {

        final SynchronizationMonitor monitor = new SynchronizationMonitor(this,
                                                                          listener,
                                                                          false);
        final HashMap vmParams = new HashMap(10);
        boolean needToSynch = false;
        ListElem settingList = new ListElem();

        int highByte2 = 0;
        int lowByte2 = 0;

        for (Iterator iterator = _controls.iterator(); iterator.hasNext();) {

            JPanel panel = (JPanel) iterator.next();
            String setting = (String) panel.getClientProperty("setting");
            Element initialValue = (Element) panel.getClientProperty("initialValue");
            // initialValue is the device value stored when the control was built, so only fields
            // the user actually changed produce an entry.
            int oldValue = initialValue.intValue();
            
            // Indices 1 and 3 are the two text fields of DefaultCPITextPanel (strut, high field,
            // "." label, low field). A field that is empty or not a number counts as 0.
            try { highByte2 = Integer.parseInt(((JTextField)panel.getComponent(1)).getText()); }
            catch(Exception e) { highByte2 = 0; }

            try { lowByte2 = Integer.parseInt(((JTextField)panel.getComponent(3)).getText()); }
            catch(Exception e) { lowByte2 = 0; }
            
            // Combines the two fields as high byte * 256 + low byte. For example, 12 and 0 give
            // 3072. The accepted range below works out to 4 and 0 (1024) up to 31 and 0 (7936).
            int newValue = (highByte2 * 256) + lowByte2;
            
            if (newValue != oldValue) {
                
                // An out-of-range value is reported with event id 5 and counted as a failure on
                // the monitor. It is not added to settingList, so it is never sent and needToSynch
                // stays unchanged for it.
                if (newValue < 1024)
                {
                	eventOccurred(this, _labels.getString("DefaultCPILowValueWarning"), MVEventListener.EVENT_ERRORMESSAGE);                	
                	monitor.methodFailed(null);
                }
                else if (newValue > 7936)
                {
                	eventOccurred(this, _labels.getString("DefaultCPIHighValueWarning"), MVEventListener.EVENT_ERRORMESSAGE);
                	monitor.methodFailed(null);
                }

                else
                {                	
                	needToSynch = true;
                	MapElem vMap = new MapElem();
                	MapElem attributes = new MapElem();
                	attributes.add("commandType", new StringElem("Setting"));
                	attributes.add("size", new StringElem("Byte"));
                    StringElem value2 = new StringElem("No");
                    // One shared "No" element is used for all the variable flags.
                    attributes.add("variableFlags.isBoolean", value2);
                    attributes.add("variableFlags.noInfoReturned", value2);
                    attributes.add("variableFlags.readOnly", value2);
                    attributes.add("variableFlags.remoteOfflineRequired", value2);
                    attributes.add("variableFlags.writeWillResetPrinter", value2);
                    vMap.add("info", attributes);
                    vMap.add("setting", new StringElem(setting.substring(8)));
                    vMap.add("value", new StringElem(String.valueOf(newValue)));
                	settingList.add(vMap);
                }
                
            }

        }

        // go through the list sending the modified controls
        vmParams.put(_target, settingList);

        if (needToSynch) {
        	
            // The device calls run inside a Runnable posted to the conduit, not on the calling
            // thread. finalCall is made once on either path: at the end of the Runnable when
            // something was sent, or directly in the else branch.
            _conduit.post(new Runnable() {

                public void run() {

                    // synchronize controls - each device must be handled separately
                    // by the application server because individual UI generators
                    // are responsible for marshalling objects for each device
                    String failureFormat = VisualProxy._labels.getString("XCouldNotBeAppliedToYZ");

                    // A target key is "deviceType;id;id...". The first token selects the
                    // settingType through _deviceTypes, and typeData holds the type followed by
                    // every id.
                    for (String newTarget : (Set<String>) vmParams.keySet()) {

                        // get target type and list
                        StringTokenizer storageDeviceTokenizer = new StringTokenizer(newTarget, ";");
                        String deviceType = storageDeviceTokenizer.nextToken();
                        MapElem targets = new MapElem();

                        targets.addChild("settingType", new StringElem((String) _deviceTypes.get(deviceType)));
                        
                        targets.addChild("typeName", new StringElem("deviceIdList"));
                        ListElem typeData = new ListElem();

                        typeData.add(deviceType);

                        while (storageDeviceTokenizer.hasMoreTokens()) typeData.add(storageDeviceTokenizer.nextToken());

                        targets.addChild("typeData", typeData);

                        ListElem values = (ListElem) vmParams.get(newTarget);

                        try {

                            // Each incrementCalls is matched by exactly one methodSucceeded or
                            // methodFailed for this target.
                            monitor.incrementCalls();

                            // Each SetSetting call gets a fresh GetUniqueId result as its first
                            // argument. The values list is the one built above for this target.
                            Element results = _conduit.callMethod("settingManager", "SetSetting", new ListElem().add(_conduit.callMethod("settingManager", "GetUniqueId")).add(targets).add(values).add(NullElem.getInstance()));

                            for (Enumeration children = results.getChildNames(); children.hasMoreElements();) {

                                String device = (String) children.nextElement();
                                Element result = results.getChild(device);
                                String state = result.getChild("state").stringValue();

                                // Per-device ERROR and WARNING states are reported only as events.
                                // The monitor still records the call as succeeded below.
                                if (state.equals("ERROR"))
                                    DefaultCPIPanel.this.eventOccurred(DefaultCPIPanel.this, VisualProxy._labels.getString("ErrorApplyingSettingsChanges") + " - " + _conduit.callMethod(device, "getName").stringValue(), MVEventListener.EVENT_ERRORMESSAGE);
                                else if (state.equals("WARNING")) {

                                    Element settingResults = result.getChild("results");

                                    String name = _conduit.callMethod(device, "getName").stringValue();

                                    for (String param : (List<String>) _variableManagerParameters) {

                                        // strip off target from parameter name (i.e. ltpa)
                                        String variable = param.substring(param.indexOf(".") + 1);
                                        for (Enumeration resultChildren = settingResults.getChildNames(); resultChildren.hasMoreElements();) {

                                            String resultName = (String) resultChildren.nextElement();

                                            // Any result entry whose name begins with the variable
                                            // is reported, with the message looked up from the
                                            // label named by the result value.
                                            if (resultName.startsWith(variable)) {

                                                eventOccurred(DefaultCPIPanel.this,
                                                              MessageFormat.format(failureFormat,
                                                                                   getParameterDisplay(param),
                                                                                   name,
                                                                                   VisualProxy._labels.getString(settingResults.getChild(resultName).stringValue())),
                                                              MVEventListener.EVENT_ERRORMESSAGE
                                                      );

                                            }

                                        }

                                    }

                                }

                            }

                            monitor.methodSucceeded(null, null, null, null);

                        } catch (MethodException e) {
                            monitor.methodFailed(e);
                        }

                    }

                    monitor.finalCall();

                }

            });

        } else monitor.finalCall();

        // clear modified bit
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);

    }


    /**
     * Performs panel-specific initialization actions.
     *
     * @exception  OutputConduitException  if OutputConduitException occurs while initialization the panel
     */
    protected void onInitialize() throws OutputConduitException {

        // create the controls
        
    	final HashMap components = createComponents(_target, new MVEventListener() {

            // Any event from a created control only triggers a relayout and repaint, and the event
            // is always reported as handled.
            public boolean eventOccurred(Object source, Object description, int id) {

                revalidate();
                repaint();

                return true;
            }

        });    

        // add controls to panel
        if (components.size() > 0) {

            // Controls are added on the event dispatch thread through invokeLater.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                    int row = 0;
                    GridBagConstraints constraints = new GridBagConstraints();
                    constraints.anchor = GridBagConstraints.NORTHWEST;
                    constraints.insets = new Insets(5, 0, 0, 20);
                    constraints.gridwidth = 1;

                    for (String param : _params) {

                        if (components.containsKey(param)) {

                            constraints.gridy = row;
                            // Only the last row gets vertical weight, so spare height collects
                            // below the rows and the rows stay at the top.
                            constraints.weighty = (row < (components.size() - 1)) ? 0 : 1;
                            constraints.gridx = 0;
                            constraints.weightx = 0;

                            JLabel label = new JLabel(getParameterDisplay(param));
                            // Marked Discardable so a panel holding only labels still reports a
                            // zero size.
                            label.putClientProperty("Discardable", Boolean.TRUE);
                        // the label will be put in for the CPI but should 
                        // not be displayed since there is nothing to display on the left
                        // therefore the label is modified to not display anything
                            DefaultCPIPanel.this.add(label, constraints);

                            constraints.gridx++;
                            constraints.weightx = 1;

                            JComponent control = (JComponent) components.get(param);
                            // A control with zero minimum height gets no label in the left column.
                            if (control.getMinimumSize().getHeight() == 0)
                            {   label.setPreferredSize(new Dimension(0,0));                         
                                DefaultCPIPanel.this.remove(label);
                            }
                            DefaultCPIPanel.this.add(control, constraints);
                            constraints.gridx++;
                            constraints.weightx = 1;
                            
                            JComponent nextControl = (JComponent) components.get(param);
                       // Add the CPI text entry box control
                            DefaultCPIPanel.this.add(nextControl, constraints);

                            row ++;
                        }

                    }

                    DefaultCPIPanel.this.revalidate();
                    DefaultCPIPanel.this.repaint();

                }

            });

        }

    }
    
    /**
     * Fetches the current value of each variable-manager parameter per target and builds one
     * DefaultCPITextPanel for each fetched result. Each control is added to components and
     * _controls. A single target's getTarget result is split on ';' into separate keys, while a
     * multiple-target string is kept whole as one key.
     */
    void createVariableManagerControls(String target, List params, HashMap components) {

        // put settings for all printers into one list and then send them to the server to get them
        HashMap vmHash = new HashMap(params.size(), 2);
        HashMap controlIDs = new HashMap(params.size());

        if (target.indexOf(';') == -1) {

            // create target for variable manager
            for (String param : (List<String>) params) {

                // see if this parameter is handled by variable manager
                if (_variableManagerParameters.contains(param)) {

                    // strip off target from parameter name (i.e. ltpa)
                    String variable = param.substring(param.indexOf('.') + 1);

                    // get target from variable
                    StringTokenizer targetTokenizer = new StringTokenizer(getTarget(target, param), ";");

                    // get all settings for this target (printer or group)
                    while (targetTokenizer.hasMoreTokens()) {

                        String newTarget = targetTokenizer.nextToken();

                        if (!vmHash.containsKey(newTarget)) vmHash.put(newTarget, new ListElem());

                        ((ListElem) vmHash.get(newTarget)).add(variable);

                        // track original control for reattachment after results are fetched
                        controlIDs.put(newTarget + variable, newTarget + "\n" + param);

                    }

                }

            }

        } else {

            // create target for variable manager
            for (String param : (List<String>) params) {

                // see if this parameter is handled by variable manager
                if (_variableManagerParameters.contains(param)) {

                    // get target from variable
                    String newTarget = getTarget(target, param);

                    if (!vmHash.containsKey(newTarget)) vmHash.put(newTarget, new ListElem());

                    // strip off target from parameter name (i.e. ltpa)
                    String variable = param.substring(param.indexOf('.') + 1);
                    ((ListElem) vmHash.get(newTarget)).add(variable);

                    // track original control for reattachment after results are fetched
                    controlIDs.put(newTarget + variable, newTarget + "\n" + param);

                }

            }

        }

        // if any settings to send
        if (vmHash.size() > 0) {

            // get the variable manager results
            HashMap vmResults = new HashMap(params.size());
            HashMap settingInfo = new HashMap(params.size());

            // fetch vm settings for each target
            MapElem targets = new MapElem();
            targets.addChild("typeName", new StringElem("deviceIdList"));

            for (Iterator iterator = vmHash.keySet().iterator(); iterator.hasNext();) {

                String newTarget = (String) iterator.next();
                ListElem typeData = new ListElem();

                // get target type and list
                StringTokenizer storageDeviceTokenizer = new StringTokenizer(newTarget, ";");
                String deviceType = storageDeviceTokenizer.nextToken();

                typeData.add(deviceType);

                while (storageDeviceTokenizer.hasMoreTokens()) typeData.add(storageDeviceTokenizer.nextToken());

                targets.addChild("typeData", typeData);
                targets.addChild("settingType", new StringElem((String) _deviceTypes.get(deviceType)));

                Element vmResult;

                try {
                    // A MethodException for one target is ignored; that target simply gets no
                    // control and the loop goes on with the next one.
                    vmResult = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(targets).add(vmHash.get(newTarget)));

                    Enumeration children = vmResult.getChildNames();
                    System.out.println("result.getChildNames ()  :::" + vmResult.getChildNames());

                    for (; children.hasMoreElements();) {

                        String childKey = (String) children.nextElement();

                        vmResults.put(controlIDs.get(newTarget + childKey), vmResult.getChild(childKey));
                        MapElem vmInfo = (MapElem) vmResult.getChild(childKey);
                        
                    }

                } catch (MethodException e) {
                }

            }
            int tempValue = 0;
            // create a CPI text control for each fetched setting
            for (Iterator iterator = vmResults.keySet().iterator(); iterator.hasNext();) {

                // create control for variable manager results
                StringTokenizer singleMultipleTargetTokenizer = new StringTokenizer((String) iterator.next(), "\n");
                String newTarget = singleMultipleTargetTokenizer.nextToken();
                String param = singleMultipleTargetTokenizer.nextToken();
                MapElem vmSettingInfo = (MapElem) vmResults.get(newTarget + "\n" + param);
                
                // The value is read through the factory's spinner control, which must be a
                // VMSpinnerControl. Its integer is the two-byte value that the text panel splits.
                tempValue = ((ControlFactory.VMSpinnerControl) _factory.createVariableManagerControl(param, newTarget, vmSettingInfo)).getCurrentValue().intValue();               
                JPanel controlPanel = new JPanel();
                controlPanel.setBackground(Color.white);
                controlPanel.setLayout(new GridBagLayout());

                Control vControl = new DefaultCPITextPanel(tempValue);
                // Stored as the decimal string of the value; synchronize compares the edited
                // fields against it.
                vControl.putClientProperty("initialValue", new StringElem(Integer.toString(tempValue)));
                vControl.addListener(this);

                GridBagConstraints constraints = new GridBagConstraints();
                constraints.anchor = GridBagConstraints.EAST;
                constraints.gridy = 0;
                constraints.gridx = 0;
                controlPanel.add(vControl, constraints);  
                
                tempValue = 0;
                components.put(param, vControl);
                // synchronize reads "setting" to name the value it sends.
                vControl.putClientProperty("setting", param);
                
                // synchronize walks _controls, so only controls added here are ever sent.
                _controls.add(vControl);

            }

        }

    }

}
