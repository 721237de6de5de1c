/*
 * Shows a device's fax mode in a combo box, with a settings row beneath it for each configured
 * child panel whose supported mode matches the selected mode. initialize asks "settingManager" for
 * the "fax.general.faxMode" setting info and fills the mode table from it, then rebuilds the
 * scroll pane on the Swing event thread. Changing the combo swaps the rows. Each row is a visual
 * proxy whose reads and writes of names under ".fax." or ".do." go to the shared in-memory map
 * _faxMap, not the conduit. synchronize sends the mode if it changed, asks each row to
 * synchronize, then writes a non-empty _faxMap to each target device.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.LabelValueBean;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

/**
 * Registers itself as the item listener of its own mode combo box, and as the event listener of
 * every row proxy it creates.
 */
public class FaxSettingsPanel extends MVPanel implements ItemListener
{
    
    private static final long  serialVersionUID = 4817994690608055891L;
    /**
     * Mode key compared against the table keys in addModePanel to decide when rows are added for
     * multiple devices.
     */
    private static final int ANALOG_FAX_MODE = 0;
    /**
     * Key used for the single "Analog" entry created when an NPA connected device is found.
     */
    private static final int FAX_SERVER_MODE = 1;
    
    //target devices
    private String _target;
    
    //ui components
    private MVPComboBox _modeCombo;
    /**
     * Vertical box holding the mode panel at index 0 and the setting rows below it; initialize
     * replaces it on every run.
     */
    private JPanel _proxyPanel;
    /**
     * Built once in the constructor and reused for each new _proxyPanel.
     */
    private CompoundBorder _compBorder;
    
    //flag if current device and displaying individual device 
    private boolean _singleDevice;
    
    //set when settings have changed and not yet applied
    boolean _dirty;
    
    //data saving
    private MapElem _map;
    /**
     * Backing store for all row proxies: their setData writes dotted names into nested maps here,
     * their getData reads from it, and synchronize sends it to the devices.
     */
    private MapElem _faxMap = new MapElem();
    
    /**
     * Set by itemStateChanged; synchronize clears it after its SetSetting attempt, whether that
     * succeeded or failed.
     */
    private boolean _faxModeChanged;
    /**
     * Reset to false at the start of initialize and set true only when the setting info was read
     * or an NPA device was found; decides whether the mode panel is built.
     */
    private boolean _faxModeSupported; 
    
    //scroll pane holding the proxy panel
    private MyScrollPane _proxyScrollPane;
    
    /**
     * Maps a mode's numeric value (Integer) to its text name, sorted by ascending value; the combo
     * lists the modes in this key order, and determineIndex relies on that order.
     */
    private SortedMap _faxModes = new TreeMap();
    
    /**
     * Row proxies in the order they were added; used for synchronize, setEnabled and removal.
     */
    private Vector _proxies;
    
    /**
     * "variableInformation" child of the setting info, sent back as "info" when a single device's
     * mode is set.
     */
    private Element _variableInfo;
    /**
     * Numeric value of the current mode; -1 means the current name matched no entry in the table,
     * and addProxiesByMode then adds no rows.
     */
    private int _faxMode;
    
    /**
     * build the UI
     * @param conduit
     * @param settings map containing Target
     */
    public FaxSettingsPanel(OutputConduit conduit, Map settings)
    {
        //set up communication
        super(conduit);
        // settings must hold "Target"; if it is missing, get returns null and toString throws
        // NullPointerException.
        _target = settings.get("Target").toString();
        setLayout(new BorderLayout());
        
        // Outer 10-pixel margin, then a gray line, then inner padding of 10,10,5,10 around the
        // rows.
        _compBorder = BorderFactory.createCompoundBorder(
            			BorderFactory.createCompoundBorder(
	                        BorderFactory.createEmptyBorder(10,10,10,10),
	                        BorderFactory.createLineBorder(Color.gray)), 
                        BorderFactory.createEmptyBorder(10,10,5,10));
        add(new JPanel(new FlowLayout(FlowLayout.RIGHT)), BorderLayout.SOUTH);
        
        // Starts with room for 10 proxies and grows by 3 at a time.
        _proxies = new Vector(10, 3);
        
        //check to see if single device, or multiple
        _singleDevice = _target.indexOf(";") == -1;
        // A ";" in the target means several devices, so a bold "MultipleDeviceBlurb" label is
        // placed at the top.
        if (!_singleDevice) {
            JPanel infoPanel = new JPanel();
            infoPanel.setLayout (new FlowLayout (FlowLayout.LEFT, 0, 0));
            
            MVPLabel mvpLabel = new MVPLabel("MultipleDeviceBlurb");
            Font newFont = mvpLabel.getFont();
            mvpLabel.setFont (FontFactory.getInstance().deriveFont(newFont, Font.BOLD));
            infoPanel.add(mvpLabel);
            this.add (infoPanel, BorderLayout.NORTH);
        }
    }
	/**
	 * Set true when a connected device's name contains one of three NPA markers; addModePanel then
	 * leaves out the mode label and combo box.
	 */
	boolean  npaFamilyID = false;

    /**
     * Keeps the dirty flag up to date:
     * event 2 marks a change, event 3 clears it once changes are applied
     */
    public boolean eventOccurred(Object source, Object data, int event)
    {
        // If the superclass rejects the event, return false without touching the dirty flag.
        if(super.eventOccurred(source, data, event) == false)
            return(false);
        
        // Events other than dirty and clean pass through with no local effect.
        switch(event) {
        case MVEventListener.EVENT_DIRTY:
            _dirty = true;
            break;
        case MVEventListener.EVENT_CLEAN:
            _dirty = false;
            break;
        default:
        }
        
        return(true);
    }
    
	/**
	  * call after dialog is initialized, or to refresh it.
      */
    public void initialize()
    {
        // Cleared before the query so that a failed query leaves out the mode panel, unless the
        // NPA fallback below applies.
        _faxModeSupported = false;
        _faxModes.clear();
        
        try {
            // One device ID per element; a target "a;b" becomes ["a","b"].
            ListElem typeData = new ListElem();
            
            if (_singleDevice) {
                typeData.add(_target);
            } else {
                StringTokenizer deviceList = new StringTokenizer(_target, ";");
                while (deviceList.hasMoreElements()) {
                    typeData.add(( (String) deviceList.nextElement() ) );
                }
            }
            
            // Identifies the targets as print servers given by a list of device IDs.
            MapElem deviceParam = new MapElem();
            deviceParam.addChild("typeData", typeData);
            deviceParam.addChild("settingType", new StringElem("PrintServer"));
            deviceParam.addChild("typeName", new StringElem("deviceIdList"));
            
            String faxModeID = "fax.general.faxMode";
            ListElem settingId = new ListElem();
            settingId.add(faxModeID);
            
            // Arguments are [deviceParam, [settingId]]; the result is keyed by setting ID. Any
            // exception from here to the end of the try goes to the NPA fallback.
            Element data = _conduit.callMethod("settingManager", "GetSettingInfo",
                                      new ListElem().add(deviceParam).add(settingId));
            data = data.getChild (faxModeID);
            
            _variableInfo = data.getChild ("variableInformation");
            
            //grab mode name and use that for dropdown			
            int i = 0;
            
            //iterate through enum values, and return if invalid
            while (true) {
                String name;
                Integer value;
                
                // Reads "0.text"/"0.value", then "1.text"/"1.value", and so on; the first failed
                // lookup ends the loop. For a value that repeats, the first name is kept: entries
                // {0: "A", 0}, {1: "B", 0} leave {0 → "A"}.
                try {
                    name = data.getChild (i + ".text").stringValue();
                    value = new Integer (data.getChild (i + ".value").intValue());
                    
                    if (!_faxModes.containsKey(value)) {
                        _faxModes.put(value, name);
                    }
                } catch (Exception e) {
                    break;
                }
                
                ++i;
            }        
            
            //find out the current fax mode
            try {
                // "current" holds an enum index; its ".text" gives the mode name, which
                // determineFaxMode turns into the numeric value. If "current" is missing, _faxMode
                // keeps its earlier value.
                String curName = data.getChild ("current").stringValue();
                curName = data.getChild(curName + ".text").stringValue();
                int curNameInt = determineFaxMode (curName);
                _faxMode = curNameInt;
            } catch (NoSuchElementException e1) { }
            
            // Reached only when the query and the enum scan completed without an exception.
            _faxModeSupported = true;
            
        } catch (Exception e) {
        	// Fallback when the setting info could not be read: look for an NPA device among the
        	// target's connected devices.
        	try {
        		
        		/**
        		 * Special check for NPA connected analog fax device
        		 */
        		String key = _target + ".connectedDevices";
			    // Reads "<target>.connectedDevices"; a GetDataException here is caught below and
			    // leaves the mode unsupported.
			    Element dm = _conduit.getData(key);
			    if ( dm.getNumChildren() != 0 )
			    {
			        // iterate over our connected devices
					ElementIterator ei = dm.iterator();
					while(ei.hasNext())
					{
					    Element connectedDevice = ei.next();
					    if(connectedDevice.hasChild("name"))
					    {
					        String name = connectedDevice.getChild("name").stringValue();
					        // A name containing any one of the three markers counts.
					        if(name.contains("prtLexNpa84") || name.contains("prtLexNpa85") || name.contains("prtLexNpa88")) {
					        			npaFamilyID = true;
					        }
					    }
					}
			    }	        
			    
			    // Builds a one-entry mode table whose key is FAX_SERVER_MODE, and selects that
			    // mode so that its rows are shown.
			    if (npaFamilyID) {
			    		_faxModes.put(FAX_SERVER_MODE, new String("Analog") );
			    		_faxModeSupported = true;
			    		_faxMode = FAX_SERVER_MODE;
			    } 
			 }
     	   catch(GetDataException gde) 
     	   {}
        }

        // Runs on the event dispatch thread, because initialize can also be called from a conduit
        // post through refresh.
        SwingUtilities.invokeLater(new Runnable() {
           public void run()
           {
               // remove the existing children
               if (_proxyScrollPane != null) {
                   // Removes the old pane so that the center region holds only the new one.
                   remove(_proxyScrollPane);
               }
               // Emptied before addModePanel and addProxiesByMode refill it.
               _proxies.removeAllElements();
               
               //panel holding the mode panel and the proxies, stacked vertically
               _proxyPanel = new JPanel();
               _proxyPanel.setLayout(new BoxLayout(_proxyPanel, BoxLayout.Y_AXIS));
               _proxyPanel.setBorder(_compBorder);
               _proxyPanel.setBackground(Color.white);
               
               // MyScrollPane is not a validate root, so the revalidate below lays out this panel
               // as well.
               _proxyScrollPane = new MyScrollPane(_proxyPanel);
               // Scrolls 15 pixels per arrow step.
               _proxyScrollPane.getVerticalScrollBar().setUnitIncrement(15);
               FaxSettingsPanel.this.add(_proxyScrollPane, BorderLayout.CENTER);
               
               //create a mode panel if mode is available
               if (_faxModeSupported) {
                   // Added first so that later rows stack beneath it.
                   addModePanel();
               }
               
               if (_singleDevice) 
               {
                   // For multiple devices, any rows are added from inside addModePanel.
                   addProxiesByMode();
               }
               
               //reset the display
               revalidate();
               repaint();
           }
        });
    } // initialize()
 
    /**
     * Marks the panel dirty, reads the new mode, then replaces only the rows; the mode panel at
     * index 0 stays.
     */
    public void itemStateChanged (ItemEvent e)
    {
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        // Each combo item's value is the mode key's toString, so parseInt recovers the key; with
        // keys {0,1}, choosing the second item gives 1.
        _faxMode = Integer.parseInt(((LabelValueBean)_modeCombo.getSelectedItem()).getValue());
        _faxModeChanged = true;
        Enumeration proxies = _proxies.elements();
        
        while (proxies.hasMoreElements()) {
            JComponent temp = ((JComponent)proxies.nextElement());
            _proxyPanel.remove(temp);
        }
        _proxies.removeAllElements();
        addProxiesByMode();
    }
    
    /**
     * _proxyPanel's parent is the viewport and its grandparent is the scroll pane, which is
     * removed here; initialize must have built the UI first, or _proxyPanel is null. The rebuild
     * is posted to the conduit.
     */
    public void refresh()
    {
        // remove the scroll pane holding the proxy panel
        Container temp = _proxyPanel.getParent();
        Container con = temp.getParent();
        this.remove (con);
        
        _conduit.post( new Runnable()
        {
           public void run() 
           {
               initialize();
           }
        });
    }
    
    public void setEnabled(boolean enabled)
    {
        // Only the row proxies are switched here; the rest is left to the superclass.
        super.setEnabled(enabled);
        
        Enumeration proxies = _proxies.elements();
        
        while (proxies.hasMoreElements()) {
            JComponent temp = ((JComponent)proxies.nextElement());
            temp.setEnabled (enabled);
        }
    }
    
    /**
     * send out all the info to the server
     * @param sl SynchronizationListener to use during set
     */
    public void synchronize(final SynchronizationListener sl)
    {
        // Runs on the conduit in two phases, each tracked by its own SynchronizationMonitor: the
        // mode setting plus the row syncs, then the _faxMap writes.
        _conduit.post( new Runnable()
        {
            public void run() 
            {
                SynchronizationMonitor syncMonitor;
                syncMonitor = new SynchronizationMonitor (FaxSettingsPanel.this, sl);
                
                // The mode is sent only after the user changed it in the combo.
                if (_faxModeChanged) {
                    MapElem settingIDData = new MapElem();
                    
                    settingIDData.addChild("settingType", new StringElem("PrintServer"));
                    settingIDData.addChild("typeName", new StringElem("deviceIdList"));
                    
                    MapElem m = new MapElem().add("setting", new StringElem("fax.general.faxMode"))
                        						.add("value", _faxMode);
                    
                    // Variable info is attached only for a single device.
                    if (_singleDevice) {
                        m.addChild("info",_variableInfo);
                    }
                    
                    ListElem typeData = new ListElem();
                    // All target devices go into one SetSetting call.
                    final StringTokenizer deviceList = new StringTokenizer(_target, ";");
                    while (deviceList.hasMoreTokens()) {
                        typeData.add (deviceList.nextToken());
                    }
                    
                    settingIDData.addChild("typeData", typeData);
                    
                    try {
                        // The call is counted before it is made, and exactly one of
                        // methodSucceeded or methodFailed reports its outcome.
                        syncMonitor.incrementCalls();                
                        
                        // Arguments: a fresh ID from GetUniqueId, the target description, the list
                        // of setting changes, and a null element.
                        _conduit.callMethod("settingManager", "SetSetting",
                                               new ListElem()
                        							.add(_conduit.callMethod("settingManager", "GetUniqueId"))
                        							.add(settingIDData)
                        							.add(new ListElem().add(m))
                        							.add(NullElem.getInstance())); 
                        							       
                        syncMonitor.methodSucceeded(null, null, null, null);
                    }
                    catch(MethodException me) { syncMonitor.methodFailed(me); }
                    
                    _faxModeChanged = false;
                }		
                
                //tell all the subcomponents to synchronize
                for (int i = 0; i < _proxies.size(); i++) {
                    ((VisualProxy)_proxies.elementAt(i)).synchronize(syncMonitor);
                }
                
                // Tells the monitor that no more calls will be counted in this phase.
                syncMonitor.finalCall();
                
                // Second monitor, with label texts for applying, finished and error states.
                syncMonitor = new SynchronizationMonitor(FaxSettingsPanel.this, sl, 
                                                         _labels.getString("ApplyingFaxChanges"), 
                                                         _labels.getString("FinishedApplyingFaxChanges"),
                                                         _labels.getString("ErrorApplyingFaxChanges"));
                
                StringTokenizer tokenizer = new StringTokenizer(_target, ";");
                Hashtable data;
                while(tokenizer.hasMoreTokens())
                {
                    String deviceID = tokenizer.nextToken().toString();
                    
                    // One table per device, keyed by device ID and mapping to the whole shared
                    // _faxMap.
                    data = new Hashtable(2, 1);
                    // An empty _faxMap sends nothing for that device.
                    if (_faxMap.getNumChildren() > 0) {
                        data.put(deviceID, _faxMap);
                    }
                    
                    if(data.size() > 0)
                    {
                        // Counted before setData so that the monitor expects its result.
                        syncMonitor.incrementCalls(data.size());
                        _conduit.setData(data, syncMonitor);
                    }
                }
                syncMonitor.finalCall();
                // Clears the dirty flag through eventOccurred.
                eventOccurred(FaxSettingsPanel.this, new String(), MVEventListener.EVENT_CLEAN);
            }
        });
    }
    
    /**
     * add an Element to a MapElem in the correctLocation
     * @param map MapElem to add to
     * @param name full name of element
     * @param data Element to add
     */
    private void addElement(Element map, String name, Element data) throws ObjectStoreException {
        
        // Walks or creates nested maps along the dotted name and stores data under its last part:
        // "a.b.c" puts data as child "c" of map.a.b, making "a" and "b" if needed. A name with no
        // tokens adds nothing.
        StringTokenizer tokenizer = new StringTokenizer(name, ".");
        
        while(tokenizer.hasMoreElements()) {
            name = tokenizer.nextToken();
            
            if (!tokenizer.hasMoreElements()) {
                map.addChild(name, data);
                break;
            }
            
            // An existing child is reused, so entries under a shared prefix collect in one nested
            // map.
            if (map.hasChild(name)) {
                map = map.getChild(name);
            } else {
                Element newMap = new MapElem();
                map.addChild(newMap, name);
                map = newMap;
            }
        }
    }
    
    /**
     * Creates a Visual Proxy for the Settings Row Panel and then overrides getData and setData
     * @param name name of the setting
     */
    private VisualProxy getProxy(final String name)
    {
        // identify the target devices and the settings for the row panel
        Hashtable identData = new Hashtable(2);
        // Tells the requested SettingsRowPanel which devices it shows and which settings prefix it
        // uses.
        identData.put("Target", _target);
        identData.put("Settings", name);
        // Adapter over the conduit: names under the target's ".fax." or ".do." go to _faxMap, and
        // all other names go on to the conduit through the superclass.
        final VisualProxy vp = new OutputConduitAdapter (_conduit)
         {
            public void getData(Vector names, DataListener l)
            {
               Hashtable updates = new Hashtable(names.size());
               Hashtable errors = new Hashtable(names.size());
               Vector others = new Vector(names.size());
               
               Enumeration e = names.elements();
               
               while(e.hasMoreElements())
               {
                  String baseName;
                  String str = (String)e.nextElement();
                  
                  // Only names that start with this target's own prefix are served locally.
                  if(str.startsWith(_target + ".fax.") || str.startsWith(_target + ".do."))
                  {
                      if (str.startsWith(_target + ".fax")) {
                          baseName = new String(_target + ".fax.");
                      } else {
                          baseName = new String(_target + ".do.");
                      }
                     
                     // "dev1.fax.a.b" gives subname "a.b", looked up as child a, then b, of _faxMap.
                     // An empty subname returns _faxMap itself.
                     String subname = str.substring(baseName.length(), str.length());
                     StringTokenizer tokenizer = new StringTokenizer(subname, ".");
                     // walk through the map by the parts of the name
                     Element data = _faxMap;
                     try 
                     {
                         while(tokenizer.hasMoreTokens())
                         {
                            // Every part must exist; the first missing child raises
                            // ObjectStoreException, and the name is then recorded as an error.
                            data = data.getChild(tokenizer.nextToken().toString());
                         }
                         updates.put(str, data);
                     }
                     catch(ObjectStoreException osex)
                     { errors.put(str, osex); }
                  }
                  else
                  { others.addElement(str); }
               }
               
               // Each group is reported separately, so a single request can produce both an update
               // and a failure.
               if(updates.size() > 0)
                  l.dataUpdate(updates);
               
               if(errors.size() > 0)
                  l.dataRequestFailed(new GetDataException(errors));
               
               // Names outside the fax and do prefixes are fetched through the conduit.
               if(others.size() > 0)
                  super.getData(others, l);
            } //getData
            
            // Stores values locally and writes nothing to the devices yet; synchronize sends
            // _faxMap later. The device part is cut off, so "dev1.fax.a.b" lands at a.b in
            // _faxMap, shared by all devices. Keys without either prefix are not stored, but like
            // every key they are still reported as succeeded.
            public void setData(Hashtable data, SetDataListener l)
            {
               String key;
               Vector listOfNames = new Vector(data.size(), 1);
               
               Enumeration keys = data.keys();
               String prefix = new String(".fax.");
               String doPrefix = new String(".do.");
               while(keys.hasMoreElements())
               {
                  key = (String)keys.nextElement();
                  
                  //convert fax. back
                  if(key.indexOf(prefix) != -1)
                  {
                      //take off "fax."
                      String newName = key.substring( key.indexOf(prefix) + prefix.length(), key.length());
                      
                      // Strips through the first ".fax." found anywhere in the key.
                      addElement(_faxMap, newName, (Element)data.get(key));
                  }
                  else if (key.indexOf(doPrefix) != -1)
                  {
                      //take off "do."
                      String newName = key.substring( key.indexOf(doPrefix) + doPrefix.length(), key.length());
                      
                      addElement(_faxMap, newName, (Element)data.get(key));
                  }
                  listOfNames.addElement(key);
               }
               // Reports success for every key received.
               l.setDataSucceeded(listOfNames);
            }
         }.requestVisualProxy("clientui.device.settings.SettingsRowPanel", identData);
 		//add panel title
 		try {
 		    // The core value of "<name>.title" is a label key; if no label exists for it, the raw
 		    // value is used as the title.
 		    String temp = _core.getValue(name + ".title");
 		    		 		    
 		    try { temp = _labels.getStringWithException(temp); }
 		    catch (MissingResourceException e) { }
 		    
 		    ((JComponent)vp).setBorder(BorderFactory.createCompoundBorder(
 		        BorderFactory.createTitledBorder(
		            BorderFactory.createEmptyBorder(),
			 		temp,
			 		TitledBorder.LEFT,
			 		TitledBorder.TOP,
			 		ComponentSettingsPage.TITLE_FONT),
                BorderFactory.createEmptyBorder(0,10,5,10)));
 		    
 		} catch (MissingResourceException e) {
 		        ((JComponent)vp).setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
 		}
 		
 		// forward the proxy's events to this panel
 		for (int i=MVEventListener.FIRST_MESSAGE; i<=MVEventListener.LAST_MESSAGE; ++i)
 		{
 		    // Forwards the whole message range, plus busy, not-busy and dirty below, so that row
 		    // changes mark this panel dirty.
 		    vp.registerForEvent(i, this);
 		}
 		
 		vp.registerForEvent(MVEventListener.EVENT_BUSY, this);
 		vp.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
 		vp.registerForEvent(MVEventListener.EVENT_DIRTY, this);
 		
 		// Recorded for synchronize, setEnabled and removal on a mode change.
 		_proxies.addElement (vp);
 		
 		return vp;
    }
    
    private void addModePanel ()
    {
        // Items follow the ascending key order of _faxModes, each with a localized name and the
        // key as its value string.
        _modeCombo = new MVPComboBox();
        
        Iterator modeNames = _faxModes.keySet().iterator();
        while(modeNames.hasNext()) {
            Integer key = (Integer)modeNames.next();
            String temp = (String)_faxModes.get(key);
            String temp2 = _labels.getString(temp);
            _modeCombo.addItem (new LabelValueBean(temp2, key.toString()));
            // For multiple devices, rows for the current _faxMode are added when the table holds
            // the ANALOG_FAX_MODE key, so they enter _proxyPanel before the mode panel does.
            if (!_singleDevice && key.intValue() == ANALOG_FAX_MODE) {
                addProxiesByMode();
            }
        }
        
        // Label tied to the combo box and drawn in the title font.
        MVPLabel modeLabel = new MVPLabel("FaxMode", _modeCombo);
        modeLabel.setFont(ComponentSettingsPage.TITLE_FONT);
        
        JPanel temp = new JPanel();
        temp.setLayout(new GridBagLayout());
        temp.setBackground(Color.white);
        temp.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        
        // Grid: label in column 0, a 20-pixel strut in column 1, and the combo box in column 2,
        // which takes any spare width.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        
        gridBagConstraints.weightx = 0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // For an NPA device, the label and the combo box are left out and only the strut is shown.
        if (!npaFamilyID)
        	 temp.add(modeLabel, gridBagConstraints);
        
        gridBagConstraints.gridx = 1;
        temp.add (Box.createHorizontalStrut(20), gridBagConstraints);
        
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.gridx = 2;
        if (!npaFamilyID)
        	temp.add (_modeCombo, gridBagConstraints);
        
        // Index 0 keeps the mode panel above any rows that were already added.
        _proxyPanel.add (temp, 0);
        
        _proxyPanel.setSize( temp.getSize() );

        // select the current mode without notifying the item listener
        if (_faxMode != -1) {
            // The combo holds the modes in sorted key order, so the key's position in that order
            // is its index.
            int index = determineIndex (_faxMode);
            _modeCombo.removeItemListener (this);
            _modeCombo.setSelectedIndex (index);
            _modeCombo.addItemListener (this);
        } else {
            _modeCombo.addItemListener (this);
        }
    }
    
    private void addProxiesByMode ()
    {
        // With an unresolved mode, no rows are added.
        if (_faxMode == -1) {
            return;
        }
        
        //search through the panels, find supported mode, and add visual proxy
        for (int i = 1; i < 20; ++i) {
            String temp;
            int supportedFaxMode = -1;
            
            //search until there are no more fax child panels
            try {
                // Checks panels 1 to 19 in turn; the first missing "supportedMode" resource ends
                // the scan. A mode name not found in the table gives -1, which cannot match here
                // because _faxMode was checked above.
                temp = _core.getValue ("PrintServerFaxPage.panels." + i + ".supportedMode");
                supportedFaxMode = determineFaxMode (temp);
            } catch (MissingResourceException e) {
                break;
            }
            
            if (_faxMode == supportedFaxMode) {
                // Appended below the mode panel and, by getProxy, also recorded in _proxies.
                _proxyPanel.add(( JComponent )getProxy( "PrintServerFaxPage.panels." + i ));
            }            
        }
        
        Enumeration proxies = _proxies.elements();
        //this is the total amount of spacing for the children
        int runningTotalDim = 0;
        while( proxies.hasMoreElements() )
        {
            JComponent temp = ( JComponent )proxies.nextElement();
            // Sums the current heights of all rows to set the panel's height.
            runningTotalDim += temp.getSize().height;
        }
        
        _proxyPanel.setSize(new Dimension(
	                        _proxyPanel.getPreferredSize().width,
	                        runningTotalDim
	                            ));
    }
    
    /**
     * Case-insensitive search by name, in ascending key order; returns the first matching key, or
     * -1. With {0: "Analog", 1: "Server"}, "analog" gives 0.
     */
    private int determineFaxMode (String curName2)
    {
        Iterator names = _faxModes.keySet().iterator();
        
        int curNameInt = -1;
        
        while (names.hasNext()) {
            Integer key = (Integer)names.next();
            
            String name = (String)_faxModes.get(key);
            if (name.equalsIgnoreCase(curName2)) {
                curNameInt = key.intValue();
                break;
            }
        }
        return curNameInt;
    }
    
    /**
     * Counts the position of the key in ascending key order. With keys {0,2,5} and mode 2, the
     * result is 1; an empty table gives -1.
     */
    private int determineIndex (int faxModeInt)
    {
        Iterator names = _faxModes.keySet().iterator();
        int counter = -1;
        while (names.hasNext()) {
            counter++;
            Integer key = (Integer)names.next();
            
            if(key.intValue() == faxModeInt) {
                break;
            }
        }
        return counter;
    }
    
    //Scroll pane that is not a validate root, so revalidation reaches the enclosing panel
    class MyScrollPane extends JScrollPane
    {
     
        MyScrollPane (Component c)
        {
            super(c);
        }
	/**
         * @return false always
         */
        public boolean isValidateRoot() {
        	// JScrollPane normally is a validate root; returning false lets revalidation go past
        	// it to FaxSettingsPanel.
        	return false;
        }
        
        
        
    } // MyScrollPane
}
