package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printserver.embedded.ESFUtil;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * This page is used to display settings that are stored under one container in 
 * the resource bundle. It uses other pages to display each sub-group of settings.
 * 
 * <b>Resource File Settings</b>
 * The following section specifies the keys that make up an MVXML description for a component
 * settings page.
 * 
 * <ul>
 *   <li>apply - [TRUE|FALSE] when true and more than one target is given, a notice
 *   is shown above the panels</li>
 *   <li>refreshOnSynchronization - [TRUE|FALSE] determines if a successful
 *   synchronize() should cause the page to refresh afterwards.</li>
 *   <li>isComposite - [True | False] </li>
 *   <li>isObjectStore - [True | False] </li>
 *   <li>panels - Container for panels to be displayed on a page.  Each individual
 *   panel should be its own sub-container under the panels container.</li>
 *   <li>Each panel container has the following keys under it.
 *      <ul>
 *      <li>proxy - [Full path to subclass of VisualProxy] Specifies the panel to be displayed</li>
 *      <li>data - [Java object] - MV Data to be used for panel constructor</li>
 *      <li>title - title to be displayed in the region panel, looked up in the labels if present</li>
 *      </ul>
 *   </li>
 * </ul>
 * 
 * <b>Parameters</b>
 * <ul>
 *   <li>Target - A semicolon separated list of targets to apply the settings to.</li>
 *   <li>Settings - The key of this page in the resource.</li>
 *   <li>ConfigResource - (optional) a config resource object to get settings from.
 *   If not present, the core resource will be used.</li>
 * </ul>
 */
public class ComponentSettingsPage extends MVPanel {

	private static final long serialVersionUID = -2721000668601686564L;

	/**
     * Font used for the panel border titles.
     */
    static final Font TITLE_FONT = FontFactory.getInstance().deriveFont(UIManager.getFont("Label.font"), Font.BOLD);

    /**
     * The panels in this page. If more than one they are put in a grid.
     */
    Vector _proxies = new Vector(5, 5);

    /**
     * Manages the parameters given for the page
     */
    Hashtable _params;

    boolean _refreshOnSynchronization;

    boolean _objectStore;

     private Element _frameworkVersion;
   
     private Element _appInfo;
   
     private String _targetDeviceName; 
       
     private String[] _targetDevices;
    
    /**
     * Create a ComponentSettingsPage 
     * @param conduit {@link OutputConduit} object used to request data from leaps.
     */
    public ComponentSettingsPage(OutputConduit conduit, Hashtable params) {
        super(conduit);

        setLayout(new GridBagLayout());

        // Save the given data.
        _params = params;
        // Target must be present, since toString() fails on a missing entry. It is stored before
        // refresh() because the embedded-features branch splits it on semicolons.
        _targetDeviceName = (_params.get("Target")).toString();
         try {
        	 // Read from "<Settings>.refreshOnSynchronization". Only the text "true", in any case,
        	 // turns the flag on. A missing key is caught below and also leaves it false.
        	 _refreshOnSynchronization = (new Boolean(_core.getValue((String) params.get("Settings")  + ".refreshOnSynchronization")));
        } catch (MissingResourceException mre) {
        	_refreshOnSynchronization = false;
        }
        
        // refresh() runs last so that _params, _targetDeviceName and the flag above are already
        // set when the panels are built.
        refresh();
    }

    /**
     * @see javax.swing.Scrollable#getScrollableTracksViewportHeight()
     */
    public boolean getScrollableTracksViewportHeight() {
        // With exactly one panel, the page lets that panel decide whether it fills the viewport
        // height. With zero or several panels it never stretches vertically.
        if (_proxies.size() == 1) {
            return ((Scrollable) _proxies.firstElement()).getScrollableTracksViewportHeight();
        } else {
            return false;
        }
    }

    /**
     * @see javax.swing.Scrollable#getScrollableTracksViewportWidth()
     */
    public boolean getScrollableTracksViewportWidth() {
        // Width is tracked only when every panel tracks it. The first panel that does not makes
        // the page fall back to the superclass answer. An empty page returns true.
        Enumeration e = _proxies.elements();
        while (e.hasMoreElements()) {
            if (!((Scrollable) e.nextElement()).getScrollableTracksViewportWidth()) {
                return super.getScrollableTracksViewportWidth();
            }
        }
        return true;
    }

    /**
     * Rebuilds the page: shuts down the old panels and creates new ones from the resource.
     */
    public void refresh() {
        // Get the bundle to use.
        ConfigResource prop = _params.containsKey("ConfigResource") ? (ConfigResource) _params.get("ConfigResource") : _core;

        // Pull out the key to use on the core bundle
        String settings = (String) _params.get("Settings");

        // Shutdown and remove all of the old panels.
        Enumeration e = _proxies.elements();
        // Old proxies are shut down before both the list and the component tree are cleared, so
        // none is left registered after being dropped.
        while (e.hasMoreElements()) {
            ((VisualProxy) e.nextElement()).shutDown();
        }
        _proxies.removeAllElements();
        removeAll();

        // Get the list of values available
        Enumeration vals = prop.getKeys(settings + ".panels");
        // Each child key under "<Settings>.panels" becomes one panel, in the order the bundle
        // returns them. For example, child "network" of "Page" gives the key
        // "Page.panels.network".
        while (vals.hasMoreElements()) {
            // Get the key for the panel setting
            String key = settings + ".panels." + (String) vals.nextElement();

            // Create the params for the new panel. This is a copy of the current
            // params but with the settings tag changed for the sub-panel.
            Hashtable subParams = (Hashtable) _params.clone();
            // The clone is shallow. The sub-panel shares Target and any ConfigResource value but
            // gets its own Settings key.
            subParams.put("Settings", key);

            // Data is stored before Title. When ".data" is missing, the exception also skips the
            // title, so that panel gets no Title parameter.
            try {
                // If the bundle has data for the panel, put it into the params
                // as well.
                subParams.put("Data", prop.getValue(key + ".data"));
                subParams.put("Title", prop.getValue(key + ".title"));
            } catch (MissingResourceException mre) {
            }

            // Create a new panel using the proxy & param combination.
            VisualProxy proxy = _conduit.requestVisualProxy(prop.getValue(key + ".proxy"), subParams);

            // Watch for events from the proxy.
            proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
            // Together with the calls above and the loop below, the page registers for events 0 to
            // 8, 11 and 12 from every panel. 9 and 10 are not registered.
            proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
            proxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
            proxy.registerForEvent(MVEventListener.EVENT_SELECTION, this);
            for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
                proxy.registerForEvent(i, this);
            }
            proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
            proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

            try {
                // A missing ".title" key is caught by the outer handler and gives the panel a
                // plain 10-pixel empty border instead of a titled one.
                String title = prop.getValue(key + ".title");
                
                // On the "PrinterFinishingSettings" page, when Target contains either listed model
                // string and the bundle title is empty, the label key "ColorAdjust" is used
                // instead.
                if ((_params.get("Settings").toString().equals("PrinterFinishingSettings"))
						&& ((_params.get("Target").toString().contains("prtLexNpa75")) 
								|| (_params.get("Target").toString().contains("prtLexNpa76")))
								&& (title.equals("")))
					title = "ColorAdjust";
                
                // Pull this title from the bundle if it's present. If not
                // just use the key. The title border will reflect the result.
                try {
                    // If the labels have no entry, the text from the bundle is shown as it is.
                    title = _labels.getStringWithException(title);
                } catch (MissingResourceException mre) {
                }

                // Add a titled border to the panel.
                ((JComponent) proxy).setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), title, TitledBorder.LEFT, TitledBorder.ABOVE_TOP, TITLE_FONT),
                        BorderFactory.createEmptyBorder(0, 10, 5, 10)));
            } catch (MissingResourceException e2) {
                ((JComponent) proxy).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            }

            // Save the proxy object.
            _proxies.addElement(proxy);
        }

      // Add Multiple device Settings Table option		   
      if("EmbeddedFeaturesPage".equals(settings)){ 
          	// Any exception in this block ends it at the catch below. Tables already appended
          	// stay, and the resource panels are unaffected.
          	try {
          	    // Only the language is sent when listing solutions. Language and country together
          	    // are sent when querying each device.
          	    String locale1 = System.getProperty("user.language");
          		String country=System.getProperty("user.country");
          	    
          	    ListElem devs = (ListElem)_conduit.callMethod("embeddedSolutions",
          			   					"getInstalledSolutions",
          			   					new ListElem().add(new StringElem(locale1)));
   
          	    // Target is split on ";" so each device is queried on its own. For example, "a;b"
          	    // gives two devices.
          	    _targetDevices = _targetDeviceName.split(";");
          	    int numDevices = _targetDevices.length; 
          	    String data = "";
          	     if (devs.getNumChildren()>0) {
          	    	        for (int j=0;j<devs.getNumChildren();j++) {
          	    	            String solution = devs.getChild(j).getChild("name").stringValue();  
          	    	            String solutionId = devs.getChild(j).getChild("id").stringValue();  
          	    	            String solutionVersion = devs.getChild(j).getChild("version").stringValue(); 
          	    	            String stgets = "";
          	    	            data = "";
          	    	            
          	    	            for(int l=0; l<_targetDevices.length;l++){
          	    	            	// getFrameworkVersion() clears _frameworkVersion first, so a
          	    	            	// device whose query fails is skipped instead of reusing the
          	    	            	// previous device's version.
          	    	            	getFrameworkVersion(_targetDevices[l]);
          	    	            	if(_frameworkVersion != null && ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion) ) {
          	    	            		try {
          	    	            			_appInfo = _conduit.callMethod("leap",
          	    	            					"getApplications",
          	    	            					new ListElem().add(new StringElem(_targetDevices[l])).add(new ListElem().add(new StringElem(locale1)).add(new StringElem(country))));
          	    	            			if (_appInfo != null && _appInfo.hasChild("data")) {
          	    	            				ElementIterator ditr = _appInfo.getChild("data").iterator();
          	    	            				while (ditr.hasNext()) {
          	    	            					Element ele = ditr.next();
          	    	            					// Solution ids match ignoring case. If several
          	    	            					// entries match, the last one wins.
          	    	            					if (ele.getChild("id").stringValue().equalsIgnoreCase(solutionId)) {
          	    	            						data = ele.getChild("versionInfo").stringValue();
          	    	            					}
          	    	            				}
          	    	            			}
          	    	            		}catch (MethodException me) {
          	    	            			System.out.println("Exception : " + me);
          	    	            		}
          	    	            	}
          	    	            	// The key is rebuilt for each device, and the value after the
          	    	            	// last device is what the table receives. For example, id
          	    	            	// "abc", version "1.2" and versionInfo "x" give
          	    	            	// "EmbeddedFeaturesPage.panels.lesf.abc1.2x".
          	    	            	stgets = settings+".panels.lesf." + solutionId+solutionVersion+data; 
          	    	            }
          	    	            // Put the settings in the table data hashtable.
          	    	            Hashtable subParams = (Hashtable) _params.clone();
          	    	            subParams.put("Settings", stgets);
          	    	            subParams.put("Data", "clientui.device.printserver.embedded.EmbeddedSolutions");
          	    	            subParams.put("Title", "FutureSolutionSystem");
          	    	            
          	    	            // Create a new panel using the proxy & param combination.
          	    	            VisualProxy proxy = _conduit.requestVisualProxy("clientui.device.settings.MultipleDeviceSettingsTable",
          	    	                    subParams);

          	    	            // The title is the solution name and version joined by one space.
          	    	            try {
          	    	                // Add a titled border to the panel.
          	    	                ((JComponent) proxy).setBorder(BorderFactory.createCompoundBorder(
          	    	                        BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), solution+" "+solutionVersion, TitledBorder.LEFT, TitledBorder.ABOVE_TOP, TITLE_FONT),
          	    	                        BorderFactory.createEmptyBorder(0, 10, 5, 10)));
          	    	            } catch (MissingResourceException e2) {
          	    	                ((JComponent) proxy).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
          	    	            }

          	    	            // These tables follow the resource panels in _proxies, so they are
          	    	            // laid out below them.
          	    	            _proxies.addElement(proxy);
          	    	        }
          	     } 
          	      }catch(Exception ex) { System.out.println("Exception : " + ex); }
           }
        
        
        // Build the layout constraints for adding to the panel.
        GridBagConstraints gbc = new GridBagConstraints();
        // Every component sits in column 0 and stretches to the full width.
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0D;
        gbc.gridx = 0;
        gbc.gridy = 0;

        boolean apply;
        // Pull out the "apply" setting.
        try {
            // "apply" is always read from the core bundle, even when a ConfigResource parameter
            // was given. The isComposite and isObjectStore keys below come from the chosen bundle.
            apply = new Boolean(_core.getValue(settings + ".apply")).booleanValue();
        } catch (MissingResourceException mre) {
            apply = false;
        }
        String targ = (String) _params.get("Target");

        // Fill the page with all of the proxies
        setBackground(Color.white);
        // The notice needs apply to be true and a semicolon in Target, meaning at least two
        // devices. isComposite wins over isObjectStore. The default blurb is used only when
        // neither key exists. A key that is present but false shows no label.
        if (apply && targ.indexOf(";") != -1) {
            JLabel warningLabel = null;

            // First look for isComposite setting
            if (prop.containsKey(settings + ".isComposite")) {
                if (new Boolean(prop.getValue(settings + ".isComposite")).booleanValue())
                    warningLabel = new MVPLabel("MultipleDeviceSelectedOnlyChangesWillBeApplied");
            }
            else if (prop.containsKey(settings + ".isObjectStore"))
            {
                if (new Boolean(prop.getValue(settings + ".isObjectStore")).booleanValue())
                    warningLabel = new MVPLabel("MultipleDevicesSelection");                
            }
            else {
                // Otherwise use the default blurb.
                warningLabel = new JLabel(_labels.getString("MultipleDeviceBlurb"));
            }

            // Tells the user that multiple devices are selected.
            if (warningLabel != null) {
                Font bold = warningLabel.getFont();
                warningLabel.setFont(FontFactory.getInstance().deriveFont(bold, java.awt.Font.BOLD));
                warningLabel.setBackground(Color.white);

                gbc.insets = new Insets(0, 0, 5, 0);
                gbc.weighty = 0;
                add(warningLabel, gbc);
            }
            // Once this branch runs, row 0 belongs to the notice (or stays empty), and the panels
            // start at row 1.
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.gridy = 1;
        }
        e = _proxies.elements();
        while (e.hasMoreElements()) {
            JComponent current = (JComponent) e.nextElement();

            // The last panel and any settings table get the vertical weight.
            gbc.weighty = (e.hasMoreElements() && !(current instanceof SettingsTable)) ? 0 : 1;
            add(current, gbc);

            gbc.gridy++;
        }

        // Finish up.
        revalidate();
        repaint();
        // The page fires the same event after every rebuild as it does after dispatching a
        // synchronize.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }

    /**
     * @see com.dranotia.clientui.MVPanel#setEnabled(boolean)
     */
    public void setEnabled(boolean b) {
        // The enabled state is passed to every panel, not only to this container.
        super.setEnabled(b);
        Enumeration e = _proxies.elements();
        while (e.hasMoreElements()) {
            ((JComponent) e.nextElement()).setEnabled(b);
        }
    }

    /**
     * Add a button to be displayed in the title bar of the component panel specified by index.
     * 
     * @param ind Index of the panel to put the button in.
     * @param button Button to add
     */
    public void addButton(int ind, JButton button) {
        ((SettingsTable) _proxies.elementAt(ind)).addButton(button);
    }

    /**
     * @see com.dranotia.clientui.VisualProxy#shutDown()
     */
    public void shutDown() {
        super.shutDown();
        Enumeration e = _proxies.elements();
        while (e.hasMoreElements()) {
            ((VisualProxy) e.nextElement()).shutDown();
        }
    }

    /**
     * Applies all settings on the page by calling synchronize on each subpanel. Every sub-page
     * should get the list of settings associated with it and apply them.
     * @see com.dranotia.clientui.VisualProxy#synchronize(com.dranotia.clientui.SynchronizationListener)
     */
    public void synchronize(final SynchronizationListener listener) {
        // With refreshOnSynchronization set, the caller's listener is wrapped. A success is
        // reported first and the page is rebuilt afterwards. A failure passes straight through
        // with no refresh. Without the flag, the caller's listener is used unchanged.
        onSynchronize(_refreshOnSynchronization ? new SynchronizationListener() {
            /**
             * @see com.dranotia.clientui.SynchronizationListener#synchronizationFailed(com.dranotia.clientui.VisualProxy)
             */
            public void synchronizationFailed(VisualProxy source) {
                listener.synchronizationFailed(source);
            }
    
            /**
             * @see com.dranotia.clientui.SynchronizationListener#synchronizationSucceeded(com.dranotia.clientui.VisualProxy)
             */
            public void synchronizationSucceeded(VisualProxy source) {
                listener.synchronizationSucceeded(source);
                // invokeLater runs the rebuild on the Swing event thread after this callback
                // returns, not inside it.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refresh();
                    }
                });
            }
        } : listener);
    }

    /**
     * Performs the actual synchronize work.
     */
    private void onSynchronize(SynchronizationListener listener) {
        String message = "";
        Enumeration e = _proxies.elements();
        SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, _labels
                .getString("ApplyingSettingsChanges")
                + (message.length() > 0 ? ": " + message : ""), _labels.getString("FinishedApplyingSettingsChanges")
                + (message.length() > 0 ? ": " + message : ""), _labels.getString("ErrorApplyingSettingsChanges")
                + (message.length() > 0 ? ": " + message : ""), false);

        e = _proxies.elements();
        while (e.hasMoreElements()) {
            // Each panel is counted before its synchronize call starts. finalCall() follows only
            // after every panel has been dispatched.
            monitor.incrementCalls();
            ((VisualProxy) e.nextElement()).synchronize(monitor);
        }

        monitor.finalCall();

        // Re-enable after sending off commands.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }
    
    
    private void getFrameworkVersion(String deviceName) {
		// Cleared first so that a failed call leaves null, not the previous device's version.
		_frameworkVersion = null;
		
		try {
			_frameworkVersion = 
				_conduit.callMethod("leap", "getLeapFrameworkVersion", new ListElem().add(new StringElem(deviceName)));
		} catch (MethodException me) {
			System.out.println(me);
		}
	}
}
