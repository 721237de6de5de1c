/*
 * Edits a print server's HTTP settings for one or more devices: two Yes/No switches and six
 * name/URL link pairs, given as a semicolon-separated "Target" list. The constructor checks each
 * target's authentication and authorization first. It then shows an unauthenticated notice, a
 * password prompt (single unauthorized device), an unauthorized notice (several devices), or the
 * editor built by enableSettingPage. enableSettingPage loads the URL regular expressions and calls
 * refresh, whose asynchronous reply is applied in dataUpdate on the event thread. Edits flag
 * documents or components as "Changed" and recolour the per-link indicator lights that gate Apply;
 * synchronize then posts a task that either resets every link or gathers the changes into
 * per-device tables for setData. The nested DeviceNotResponding panel tracks bidiStatus per
 * target, and NameDocument and URLDocument limit what may be typed.
 */
package com.dranotia.clientui.device.printserver.httpsettings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MDCheckBox;
import com.dranotia.util.MDTextField;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedLinkedList;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Acts as its own DataListener, so replies to getData calls made with this panel, from the device
 * conduit and from the local conduit, arrive in dataUpdate; it also receives checkbox and
 * URL-field actions, text-document edits and the result of local-conduit writes.
 */
public class HttpSettingsPanel extends MVPanel implements DataListener,
                                                          ActionListener,
                                                          DocumentListener,
                                                          SetDataListener
{
    private static final long serialVersionUID = 1300379130625249613L;
    
    /**
     *------------------------<BR>
     * Constants<BR>
     *------------------------<BR>
     */

    public static final int NUM_LINKS = 6;

    /**
     *------------------------<BR>
     * Instance Variables<BR>
     *------------------------<BR>
     */

    String _target;
    /**
     * True when the target contains a semicolon; it chooses tri-state MDTextFields over plain
     * JTextFields, picks where the regular expressions are read from, and decides whether refresh
     * requests current values.
     */
    boolean _bMulti;
    
    /**
     * Yes/No switches for HTTP and for HTTP configuration; synchronize sends a value only when
     * actionPerformed has tagged the box with a "Changed" client property.
     */
    MDCheckBox _httpEnabled;
    MDCheckBox _httpConfig;

    /**
     * Holds each link's state as last reported by dataUpdate, where index i stands for device link
     * i+1.
     */
    String _linkState[] = new String[NUM_LINKS];
    /**
     * Parallel arrays of length NUM_LINKS, created by enableSettingPage; _name and _url hold
     * MDTextFields in multi-device mode and JTextFields otherwise, and the casts elsewhere depend
     * on that choice.
     */
    MVPLabel		 _nameLabel[];
    JComponent		 _name[];
    MVPLabel		 _urlLabel[];
    JComponent		 _url[];

    // Regular Expressions used for URL validation.
	String syntacticRegex;
	String semanticRegex;
	/**
	 * Compiled by setRegularExpressionPattern from the first link's settings and used for all six
	 * links: the syntactic pattern filters each insertion in URLDocument, and the semantic pattern
	 * checks the whole trimmed URL in validateSemantics.
	 */
	Pattern syntacticRegexPattern;
	Pattern semanticRegexPattern;
	/**
	 * Reassigned on every check rather than reused, so their earlier contents do not matter.
	 */
	Matcher syntacticRegexMatcher;
	Matcher semanticRegexMatcher;

	/**
	 * One light for each link index; any red light keeps Apply disabled through
	 * areAllIndicatorLightsGreen.
	 */
	IndicatorLight _indicatorLight[];	// Green=OK, Red=invalid URL.
	JPanel		   _urlPanel[];			// Used for IndicatorLight and MVPHelpButton.

	/**
	 * Starts true, so an empty target list counts as authenticated; the constructor overwrites it
	 * per target until one fails.
	 */
	boolean			_authenticationFlag = true;

	MVPButton _defaultsButton;
	MVPButton _applyButton;
	/**
	 * Set by setDefault and cleared by the task synchronize posts once the reset of every target
	 * has been attempted.
	 */
	boolean _defaultsSelected = false;

	/**
	 * Maps print server name to device name for the devices unlocked by password this session;
	 * dataUpdate replaces it when the local conduit returns the session list, and onOk adds to it
	 * and writes it back.
	 */
	Hashtable _localConduitDeviceList = new Hashtable();
	private LocalConduit _localConduit = LocalConduit.getInstance();
	
	VisualProxy _devicePasswordPage;

	/**
	 * Created for every panel but only placed on screen in the single-device password prompt;
	 * changedUpdate enables Ok while it holds text.
	 */
	private JPasswordField     _oldPassword;

	private MVPButton 		_okButton;

	/**
	 * The setting manager's current general.password value, read by initialize; it stays null if
	 * that lookup fails or finds nothing.
	 */
	private String			_passwordString;

	/**
	 * True only for a single target; the constructor clears it when a second token appears.
	 */
	private boolean			_setFlag;
	private boolean			_authorizedFlag;

	/**
	 * The constructor's hashtable, kept so DeviceNotResponding can clone it with a narrowed
	 * "Target" list.
	 */
	private Hashtable		_params;
    
    /**
     * The print server name resolved by initialize, used by onOk to look up the device name and to
     * key the session list.
     */
    private  String _adapterName = new String();
    
    
    /*=================================================================

    Override MVPanel

    =================================================================*/

    //=================================================================
    // Constructor
    //=================================================================
    
    public HttpSettingsPanel(OutputConduit conduit, Hashtable hash)
	{
   		super(conduit);
        // The hashtable must carry a "Target" string, because _target is dereferenced right below.
        _target = (String) hash.get("Target");
        
        _oldPassword = new JPasswordField(17);	

		_params = hash;

        // Any semicolon means several devices: "a;b" gives true and "a" gives false.
        _bMulti = (_target.indexOf(";") == -1) ? false : true;
        this.setLayout(new BorderLayout());

		// Counts tokens in the third scan below, only far enough to see whether a second one
		// exists.
		int						count = 0;		 
    	
   		_setFlag = true;
   		_authorizedFlag = true;
   		
   		// One unauthorized target marks the whole selection unauthorized and stops the scan.
   		StringTokenizer tok = new StringTokenizer(_target, ";");
   		while (tok.hasMoreTokens()) {
   			if (!checkTargetAuthorizedState(tok.nextToken())) {
   				_authorizedFlag = false;
   				break;
   			}
   		}
		// Each token's result overwrites the flag and the loop stops at the first false, so the
		// flag ends true only when every target reports authenticated.
		StringTokenizer tok2 = new StringTokenizer(_target, ";");
   		while (tok2.hasMoreTokens()) {
   			_authenticationFlag = checkTargetAuthenticationState(tok2.nextToken());
   			if (!_authenticationFlag) {
   				break;
   			}
   		}
   		// For "a;b;c" the counter reaches 2 on the second token, which clears _setFlag and ends
   		// the loop; a single target leaves the flag true.
   		StringTokenizer tok3 = new StringTokenizer(_target, ";");
   		while (tok3.hasMoreTokens()) {
   			count++;
   			tok3.nextToken();
   			if (count > 1) {
   				_setFlag = false;
   				break;
   			}
   		}	
   		
   		// Four outcomes: unauthenticated notice, password prompt for one unauthorized device,
   		// notice for several devices with at least one unauthorized, otherwise the settings
   		// editor.
   		if (_authenticationFlag) {
			if (_setFlag && !_authorizedFlag) {
		   	    
   	    		// Password prompt: a message row and a row holding the password field, with an Ok
   	    		// button placed below in the CENTER region.
   	    		JPanel panel = new JPanel(new GridBagLayout());
				panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				panel.setBackground(Color.white);
				GridBagConstraints gc = new GridBagConstraints();
				gc.anchor = GridBagConstraints.NORTHWEST;
		
				gc.gridx = 0;
				gc.gridy = 0;
		        gc.weightx = 1.0;
		        gc.weighty = 1.0;
		        gc.gridwidth = 3;
				panel.add(new MVPLabel("UnauthorizeddeviceSingle"), gc);
				
				
				JPanel inputPsswdPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
				inputPsswdPanel.setBackground(Color.white);
				inputPsswdPanel.add(new MVPLabel("DevicePassword"));
				// Every keystroke reaches changedUpdate, which enables Ok only while the field
				// holds text.
				_oldPassword.getDocument().addDocumentListener(this);
				inputPsswdPanel.add(_oldPassword);
				gc.gridx = 0;
				gc.gridy++;
				// The second increment leaves row 1 empty and puts the password row at row 2.
				gc.gridy++;
				gc.gridwidth = 1;
				panel.add(inputPsswdPanel, gc);
		
   		   
   		    	
				add(panel, BorderLayout.NORTH);
				JPanel finishPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
				finishPanel.setBackground(Color.white);
				
				// Starts disabled; onOk is reached only after something has been typed.
				_okButton = new MVPButton("Ok", MVPButton.DEFAULT_BUTTON);
				_okButton.setEnabled(false);				
				_okButton.addActionListener(new ActionListener() {
		            public void actionPerformed(ActionEvent event)
		            {
		            	onOk();
		            }
		        });
				 
				
				finishPanel.add(_okButton);
				add(finishPanel, BorderLayout.CENTER);
	
	
				// Deferred to the event thread so layout, repaint and focus on the password field
				// happen after construction returns.
				javax.swing.SwingUtilities.invokeLater(new Runnable()
		        {
		            public void run()
		            {
		                revalidate();
		                repaint();
		                _oldPassword.requestFocus();
		            }
		        });

			} else if (!_setFlag && !_authorizedFlag) {
				
				// Several targets with one or more unauthorized: only a notice is shown and no
				// password can be entered here.
				JPanel panel = new JPanel(new GridBagLayout());
				panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				panel.setBackground(Color.white);
				GridBagConstraints gc = new GridBagConstraints();
				gc.anchor = GridBagConstraints.NORTHWEST;
		
				gc.gridx = 0;
				gc.gridy = 0;
				gc.weightx = 1.0;
				gc.weighty = 1.0;
				panel.add(new MVPLabel("Oneormoreunauthorizeddevices"), gc);

				add(panel, BorderLayout.NORTH);
	
	
				javax.swing.SwingUtilities.invokeLater(new Runnable()
		        {
		            public void run()
		            {
		                revalidate();
		                repaint();
		            }
		        });				
			} else {
			   	
		    	try {		    	
		    		
					// Builds the editor; any exception thrown while building it, including failed
					// regular-expression lookups, falls into the not-responding handling below.
					enableSettingPage();
					
				} catch (Exception mex) {
					String device;
               
					// Picks the first device of the list, e.g. "a;b" gives "a"; a target with no
					// semicolon after its first character is used whole.
					if (_target.indexOf(';') > 0)
						device = _target.substring(0,_target.indexOf(';'));
					else
						device = _target;
				
					try {
	  					// Marks that device bidi-inactive before showing the notice; if this call
	  					// throws, the inner catch shows the same text without the wrapping panel.
	  					_conduit.callMethod(device, "_setBidiStatus", new ListElem().add(new StringElem("bidiInactive")));
	           
						this.setLayout(new FlowLayout(FlowLayout.LEFT));
						JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
						p.add(new JLabel("Device Not Responding"));
						this.add(p);
        
						revalidate();
	            		repaint();			
	  					return;
					} catch (Exception aex) {
						this.setLayout(new FlowLayout(FlowLayout.LEFT));
						this.add(new JLabel("Device Not Responding"));
						revalidate();
						repaint();
					}				
				}
		
			} // end else
		} else {
   	    
   	    	// Some target is not authenticated, so only the notice is shown.
   	    	JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panel.setBackground(Color.white);
			GridBagConstraints gc = new GridBagConstraints();
			gc.anchor = GridBagConstraints.NORTHWEST;
	
			gc.gridx = 0;
			gc.gridy = 0;
	        gc.weightx = 1.0;
	        gc.weighty = 1.0;
			
			panel.add(new MVPLabel("OneorMoreUnauthenticatedDevices"), gc);
		
			add(panel, BorderLayout.NORTH);
		
			javax.swing.SwingUtilities.invokeLater(new Runnable()
	        {
	            public void run()
	            {
	                revalidate();
	                repaint();
	            }
	        });
		}    	
    } // end HttpSettingsPanel()
    
    
    
    /**
     * Resolves the print server behind a target and asks it for its authentication state; empty
     * targets and prtSnmp devices count as authenticated, and any failed lookup or query gives
     * false.
     */
    boolean checkTargetAuthenticationState(Object targetObj) {
    
    	boolean authenticationFlag = false;
    	String printserver = new String();
	    boolean bAuthenticated = false;
        String target =(String)targetObj;		    	
    	Vector v = new Vector(1, 1);			    	
    	v.addElement("SessionBased.AuthorizedDeviceList");
    	  		   	  		
    	// Asks the local conduit for the session's authorized device list with this panel as
    	// listener; the reply goes to dataUpdate, which replaces _localConduitDeviceList.
    	_localConduit.getData(v, this);
				
	    	
    	if (target == null || target.equals(""))
    		return true;	
    				
    	// Strips the fixed prefix, e.g. "deviceFactory.devices.prt5" gives "prt5"; the target must
    	// be at least as long as that prefix.
    	String device = target.substring("deviceFactory.devices.".length());    	
		if (device.startsWith("prtSnmp")) 
			return true;
	    else if (device.startsWith("prt")) {
	    	// For printer targets the print server is the name of the last MapElem in
	    	// connectedDevices; if the read fails, printserver stays empty.
	    	try {
	    		ElementIterator iter = _conduit.getData(target + ".connectedDevices").iterator();
	    		while (iter.hasNext()) {
	    			Element e = iter.next();
	    			if (e instanceof MapElem)	    									
	    				printserver = ((MapElem)e).getChild("name").stringValue();
	    		}
	    	} catch (Exception cex) {}
	    } else
	    	printserver = (String)targetObj;
	    	
	    try {			
			// A reply that is not a BooleanElem throws, and the catch leaves the result false.
			bAuthenticated = ((BooleanElem) _conduit.getData(printserver + ".getDeviceAuthenticationState")).booleanValue();
			if (bAuthenticated)
			    authenticationFlag = true;	
			else authenticationFlag = false;
        } catch (Exception e) {}
    	
    	return authenticationFlag;
    }


    /**
     *  Called after the panel has been assigned an output conduit. For a
     *  single target, retrieves the print server password.
     */
    
    public void initialize()
    {
    	// Only a single target has a password to read; it is needed by onOk, so this must run
    	// before Ok can be pressed.
    	if (_setFlag) {
    		
    	   	MapElem criteriaMap = new MapElem();
    		ListElem settingList = new ListElem();
    		ListElem idList = new ListElem();
    		
    		// prtSnmp targets have no print server password to fetch, so nothing is requested for
    		// them.
    		if (!_target.startsWith("deviceFactory.devices.prtSnmp")) {
    			
    			// Resolves the adapter the same way the state checks do: the connected print
    			// server for prt targets, otherwise the target itself.
    			if (_target.startsWith("deviceFactory.devices.prt")) {
		    		try {
		    			ElementIterator iter = _conduit.getData(_target + ".connectedDevices").iterator();
		    			while (iter.hasNext()) {
		    				Element e = iter.next();
		    				if (e instanceof MapElem)	    									
		    					_adapterName = ((MapElem)e).getChild("name").stringValue();
		    			}
		    		} catch (Exception mex) {}
    			} else			    
    				_adapterName = _target;
    			
    			// Criteria select this adapter by id list and the PrintServer setting type, and
    			// the setting list asks for general.password only.
    			criteriaMap.addChild("typeName", new StringElem("deviceIdList"));    			
    			idList.add(new StringElem(_adapterName));
    			criteriaMap.addChild("typeData", idList);
    			criteriaMap.addChild("settingType", new StringElem("PrintServer"));
    			settingList.add(new StringElem("general.password"));
	    		
    			try {
		    		Element returnElem = _conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(criteriaMap).add(settingList));
		
	    			// The reply is expected as a map keyed by setting name whose entry holds the
	    			// value under "current"; any other shape, or an exception, leaves
	    			// _passwordString unchanged.
	    			if ((returnElem instanceof MapElem) && (((MapElem)returnElem).hasChild("general.password"))) {
		    			MapElem passwordElem = (MapElem)((MapElem)returnElem).getChild("general.password");						
		    			if (passwordElem.hasChild("current")) {
							_passwordString = passwordElem.getChild("current").stringValue();
						}						
					}
    			} catch (Exception ex) { }		
    		}	
		}    			   	
    } // end initialize()

	/**
	 * A local-conduit write finished, so the modifiedLocalEntry local event is broadcast.
	 */
	public void setDataSucceeded( Vector param1 )
	{
		_localConduit.notifyLocalEvent("modifiedLocalEntry");
	}
    /**
     * Failed local-conduit writes are ignored; onOk has already reported success by then.
     */
    public void setDataFailed( SetDataException setDataException )
	{}

    
	/**
	 * Resolves the print server like checkTargetAuthenticationState and counts it authorized when
	 * the adapter says so or when it is already in the session list.
	 */
	boolean checkTargetAuthorizedState(Object targetObj) {
    
    	boolean authorizedFlag = false;
    	String printserver = new String();
	    boolean bAuthorizedFlag = false;
        String target =(String)targetObj;		    	
    	Vector v = new Vector(1, 1);			    	
    	v.addElement("SessionBased.AuthorizedDeviceList");
    	  		   	  		
    	// Same local-conduit request as in the authentication check; the session list it refreshes
    	// is what the containsKey test below relies on.
    	_localConduit.getData(v, this);
				
	    	
    	if (target == null || target.equals(""))
    		return true;	
    				
    	String device = target.substring("deviceFactory.devices.".length());    	
		if (device.startsWith("prtSnmp")) 
			return true;
	    else if (device.startsWith("prt")) {
	    	try {
	    		ElementIterator iter = _conduit.getData(target + ".connectedDevices").iterator();
	    		while (iter.hasNext()) {
	    			Element e = iter.next();
	    			if (e instanceof MapElem)	    									
	    				printserver = ((MapElem)e).getChild("name").stringValue();
	    		}
	    	} catch (Exception cex) {}
	    } else
	    	printserver = (String)targetObj;
	    	
	    try {			
			bAuthorizedFlag = ((BooleanElem) _conduit.getData(printserver + ".getAdapterAuthorizedState")).booleanValue();
			// A server unlocked by password earlier this session passes even when the adapter
			// reports unauthorized.
			boolean lcList = _localConduitDeviceList.containsKey(printserver);
			if (bAuthorizedFlag || lcList)
			    authorizedFlag = true;	
			else authorizedFlag = false;
        } catch (Exception e) {}
    	
    	return authorizedFlag;
    }

	/**
	 * Unlocks the editor for one unauthorized device: on a matching password it records the
	 * adapter in the session list, writes the list to the local conduit, clears the field and
	 * builds the settings page; otherwise it reports an error.
	 */
	void onOk() {

    	MapElem updateLocalConduitMap = new MapElem();
	
		try {					
			// Only the typed text is uppercased, so typing "abc" matches a stored "ABC" but never
			// a stored "abc"; a null stored password throws and is reported through the catch.
			if (_passwordString.equals(new String(_oldPassword.getPassword()).toUpperCase())) {
				String deviceName = _conduit.getData(_adapterName + ".getName").stringValue();	
				_localConduitDeviceList.put(_adapterName, deviceName);
			
				// Stored under "AuthorizedDeviceList", the key dataUpdate reads back from the
				// SessionBased.AuthorizedDeviceList entry.
				updateLocalConduitMap.add("AuthorizedDeviceList", _localConduitDeviceList);					
			
				Hashtable localConduitHash = new Hashtable(1);
				localConduitHash.put("SessionBased.AuthorizedDeviceList", updateLocalConduitMap);
				// This panel is the SetDataListener, so success fires modifiedLocalEntry through
				// setDataSucceeded.
				_localConduit.setData(localConduitHash, this);
				_oldPassword.setText("");
				_okButton.setEnabled(false);
				
				// Status text is looked up in the _labels resource bundle.
				eventOccurred(this, new String(_labels.getString("SuccessfullyEnteredPasswordForThisSession")), MVEventListener.EVENT_STATUSMESSAGE); 
				
				// Replaces the prompt with the editor, which also requests the current values.
				enableSettingPage();
					
			} else eventOccurred(this, new String(_labels.getString("InvalidPassword")), MVEventListener.EVENT_ERRORMESSAGE);			
		} catch (Exception e) {
			// Any failure, including the device-name lookup, is shown as the exception's text.
			eventOccurred(this, e.toString(), MVEventListener.EVENT_ERRORMESSAGE);
		}	    
	}
    
	
    /**
     * Replaces everything in this panel with the editor: checkboxes, a separator line and six
     * name/URL rows in a scrolling panel, plus Defaults and Apply buttons. It ends with refresh,
     * so it must run before refresh or dataUpdate touch the widgets.
     */
    void enableSettingPage() {
    	
 		// Clears the password prompt or notice that the constructor may have placed.
 		removeAll();

		javax.swing.SwingUtilities.invokeLater(new Runnable()
	    {
        	public void run()
        	{
				revalidate();
            	repaint();
        	}
    	});
    
    	
        // Rows are stacked by incrementing gc.gridy: checkboxes, separator, then the link grid.
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBackground(Color.white);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        gc.gridwidth = 3;

        // Multiple devices selected: show a header.
        if (_bMulti)
        {
            // Multi-device header, added to this panel's NORTH region so it stays outside the
            // scroll pane.
            JPanel header = new JPanel();
            header.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
            MVPLabel subTitleLabel = new MVPLabel("MultipleDeviceBlurb");
			Font f = subTitleLabel.getFont();
			subTitleLabel.setFont(FontFactory.getInstance().deriveFont(f, Font.BOLD));

            header.add( subTitleLabel );
            
        	add(header, BorderLayout.NORTH);
        }


        JPanel checkboxPanel = new JPanel();
        checkboxPanel.setBackground(Color.white);
        checkboxPanel.setLayout( new GridBagLayout() );
        GridBagConstraints checkGC = new GridBagConstraints();
        checkGC.anchor = GridBagConstraints.NORTHWEST;
        checkGC.gridx = 0;
        checkGC.gridy = 0;
        checkGC.weighty = 0.0;

        // Both boxes route actions to actionPerformed, which tags them Changed and enables Apply.
        _httpEnabled = new MDCheckBox("Yes", "No", _labels.getString("HTTPEnabled"));
        _httpEnabled.setBackground( Color.white );
        _httpEnabled.addActionListener( this );
        
        _httpConfig = new MDCheckBox("Yes", "No", _labels.getString("HTTPConfigEnabled"));
        _httpConfig.setBackground( Color.white );
        _httpConfig.addActionListener( this );

        checkGC.gridx = 0;
        checkboxPanel.add(_httpEnabled, checkGC);
        
        checkGC.gridx = 1;
        checkGC.weightx = 1.0;
        checkGC.insets = new Insets(0, 10, 0, 0);
        checkboxPanel.add(_httpConfig, checkGC);
        
        gc.gridwidth = 1;
        mainPanel.add(checkboxPanel, gc);

        gc.gridy++;
        
        JPanel hr = new JPanel();
        hr.setBackground(Color.white);
        hr.setBorder( BorderFactory.createLineBorder(Color.gray));
        // Gives a one-pixel line; the width read here is taken before layout, so the horizontal
        // fill sets the visible width.
        hr.setPreferredSize(new Dimension(hr.getWidth(), 1));
        gc.insets = new Insets(5, 0, 0, 5);
        mainPanel.add(hr, gc);
        
        gc.gridy++;

		// Get regular expressions used for validation.
		if (_bMulti) {
	    	// Several devices read the expression block from Settings.PrintServer.http, one device
	    	// asks the setting manager for its own; a failure in either throws out of this method.
	    	setRegularExpressionPattern(_conduit, "link1.link", true);
		} else {
	    	setRegularExpressionPattern(_conduit, "http.link1.link", false);
		}

        JPanel linkPanel = new JPanel();
        linkPanel.setBackground(Color.white);
        linkPanel.setLayout( new GridBagLayout() );
        checkGC.anchor = GridBagConstraints.NORTHWEST;
        checkGC.gridwidth = 1;
        checkGC.weighty = 0.0;
        
        // instantiate structures
        _nameLabel = new MVPLabel[NUM_LINKS];
        _name = new JComponent[NUM_LINKS];
        
		_urlLabel = new MVPLabel[NUM_LINKS];
        _url = new JComponent[NUM_LINKS];

		_indicatorLight = new IndicatorLight[NUM_LINKS];

		_urlPanel = new JPanel[NUM_LINKS];
		    
        // Each link takes two grid rows: name at row 2i and URL at 2i+1, so link index 2 uses rows
        // 4 and 5.
        for( int i=0; i<NUM_LINKS; i++ )
        {
			checkGC.insets = new Insets(5, 0, 0, 10);

			// "Name" row
            checkGC.gridy = i*2;
            checkGC.gridx = 0;
            checkGC.weightx = 0.0;
            _nameLabel[i] = new MVPLabel("NameSemicolon");
            linkPanel.add(_nameLabel[i], checkGC);

            checkGC.gridx = 1;
            checkGC.weightx = 1.0;
			
            if( _bMulti == true )
            {
                // NameDocument caps the name length, and the field's own listener registration
                // reports edits to this panel.
                _name[i] = (JComponent)new MDTextField(20);
                
                ((MDTextField)_name[i]).setDocument( new NameDocument() );
                ((MDTextField)_name[i]).addDocumentListener(this);
            }
            else
            {
				// The document is swapped before the listener is added, because a listener on the
				// field's original document would never hear about edits.
				_name[i] = (JComponent)new JTextField(20);
				((JTextField)_name[i]).scrollRectToVisible(new Rectangle(_name[i].getBounds().x,
																		_name[i].getBounds().y,
																		_name[i].getBounds().width-5,
																		_name[i].getBounds().height));

                ((JTextField)_name[i]).setDocument( new NameDocument() );
				((JTextField)_name[i]).getDocument().addDocumentListener(this);
            }
            linkPanel.add(_name[i], checkGC);
            
			
            // "URL" row
            checkGC.gridy++;
			checkGC.gridx = 0;
            checkGC.weightx = 0.0;
            _urlLabel[i] = new MVPLabel("URLSemicolon");
            linkPanel.add(_urlLabel[i], checkGC);

            checkGC.gridx = 1;
            checkGC.weightx = 1.0;
			checkGC.insets = new Insets(5, 0, 10, 0);
			
			// Add components to display URLs, green and red indicator lights, and the MVPHelpButton.
			_urlPanel[i] = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			_urlPanel[i].setBackground(Color.white);
			
			// The "linkIndex" property is how changedUpdate finds which indicator light a URL edit
			// belongs to.
			URLDocument urlDocument = new URLDocument();
			urlDocument.putProperty("linkIndex", new Integer(i));

            if( _bMulti == true )
            {
				_url[i] = (JComponent)new MDTextField(30);
                ((MDTextField)_url[i]).setDocument( urlDocument );
	            ((MDTextField)_url[i]).addActionListener(this);
				((MDTextField)_url[i]).getDocument().addDocumentListener(this);
            }
            else
            {
                _url[i] = (JComponent)new JTextField(30);
                ((JTextField)_url[i]).setDocument( urlDocument );
	            ((JTextField)_url[i]).addActionListener(this);
				((JTextField)_url[i]).getDocument().addDocumentListener(this);
		    }
            _urlPanel[i].add(_url[i]);
            // Lights start green, which matches an empty URL.
            _indicatorLight[i] = new IndicatorLight(Color.green);
			_indicatorLight[i].setBackground(Color.white);

			_urlPanel[i].add(Box.createHorizontalStrut(10));
			_urlPanel[i].add(_indicatorLight[i]);
			MVPHelpButton helpButton = new MVPHelpButton(_urlPanel[i], "HttpLinkURL");
			helpButton.setBackground(Color.white);
			_urlPanel[i].add(Box.createHorizontalStrut(10));
			_urlPanel[i].add(helpButton);
			
			// Add to linkPanel.
			linkPanel.add(_urlPanel[i], checkGC);
        }

		// The link grid spans the three columns and takes the vertical weight so extra height goes
		// below the links.
		gc.gridwidth = 3;
		gc.weighty = 1.0;
        mainPanel.add(linkPanel, gc);

		// --- Buttons at bottom, outside of mainPanel.
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT) );
		buttonPanel.setBorder( BorderFactory.createEmptyBorder(10, 0, 0, 0));

        _defaultsButton = new MVPButton("Defaults");
        
        // Defaults starts disabled for a single device and is enabled by dataUpdate once a reply
        // arrives.
        if(!_bMulti)
			_defaultsButton.setEnabled(false);

		// Flags a reset and starts synchronization; the posted task sees the flag and calls
		// resetAllLinks instead of writing field values.
		_defaultsButton.addActionListener( new ActionListener() 
       	{
           	public void actionPerformed(ActionEvent e) 
           	{
               	setDefault();
				synchronize();
           	}
       	} );
    	buttonPanel.add(_defaultsButton);
    
    	_applyButton = new MVPButton("Apply");
		// Apply stays off until an edit or action enables it; changedUpdate turns it off again
		// while any URL light is red.
		_applyButton.setEnabled(false);
    	_applyButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				synchronize();
				// Disabled right after use so a second click needs a new edit.
				_applyButton.setEnabled(false);
			}
		});
   		buttonPanel.add(_applyButton);
   
   		JScrollPane mainPanelScroll = new JScrollPane(mainPanel);
		mainPanelScroll.setPreferredSize(mainPanelScroll.getSize());

    	add(mainPanelScroll, BorderLayout.CENTER);
    	add(buttonPanel, BorderLayout.SOUTH);
	   	
	   	// Resets the widgets and, for one device, requests current values.
	   	refresh();
    }


	/**
	 * Reads the syntactic and semantic regular expressions for <i>str</i>
	 * and compiles them.
	 */
	private void setRegularExpressionPattern(OutputConduit conduit, String str, boolean bLink) {
		// Stays null when the conduit call throws, so the child lookup below then throws.
		MapElem block = null;

		// A single device asks the setting manager with the same criteria shape initialize uses,
		// naming only the requested setting.
		if (!bLink) {
			// Get regular expressions used for validation from SettingsManager.
			MapElem map = new MapElem();
			map.addChild("typeName", new StringElem("deviceIdList"));
			ListElem typedata = new ListElem();
			typedata.add(new StringElem(_target));
			map.addChild("typeData", typedata);
			map.addChild("settingType", new StringElem("PrintServer"));
			ListElem settingNames = new ListElem();
			settingNames.add(new StringElem(str));
	    
			try
			{
				block = (MapElem)conduit.callMethod("settingManager", "GetSettingInfo", (new ListElem()).add(map).add(settingNames));
			}
			catch (MethodException mex)
			{
				mex.getMessage();
			}
		} else {
			try
			{
				block = (MapElem)conduit.getData("Settings.PrintServer.http");
			}
			catch (GetDataException mex)
			{
				mex.getMessage();
			}		
		}		
	
		Element syntacticRegexElem = null;
		Element semanticRegexElem = null;
		
		// The block must hold an entry named by str with StringElem children "syntacticRegex" and
		// "semanticRegex"; other shapes throw a cast or null error to the caller.
		MapElem linkElem = (MapElem)block.getChild(str);
	    syntacticRegexElem = linkElem.getChild("syntacticRegex");
	    syntacticRegex = ((StringElem)syntacticRegexElem).stringValue();

	    semanticRegexElem = linkElem.getChild("semanticRegex");
	    semanticRegex = ((StringElem)semanticRegexElem).stringValue();

	    //  Pattern.compile does syntactic validation on the Regular Expression.
	    try
		{
			// If the syntactic expression fails to compile, the semantic one is not compiled
			// either; URLDocument treats a null syntactic pattern as accepting everything.
			syntacticRegexPattern = Pattern.compile(syntacticRegex);
	   	    semanticRegexPattern = Pattern.compile(semanticRegex);
		}
		catch (PatternSyntaxException ex)
		{
			ex.getMessage();
		}
	}

	/**
     * Clears the display and, for a single device, requests the current
     * HTTP settings.
     */

    public void refresh()
    {
		// Widgets must already exist, since this method reads them straight away.
		super.refresh();

		// Several devices: switches and fields return to their indeterminate state and stay
		// editable, and no values are fetched.
		if(_bMulti == true)
		{
			_httpEnabled.clearState();
			_httpEnabled.setEnabled(true);
			
			_httpConfig.clearState();
			_httpConfig.setEnabled(true);
		}
		else
		{
		    // One device: everything is unchecked and disabled until dataUpdate fills in the
		    // fetched values.
		    _httpEnabled.setSelected( false );
			_httpEnabled.setEnabled( false );
			_httpConfig.setSelected( false );
			_httpConfig.setEnabled( false );
		}

        // Listeners are detached while text is reset so the reset neither tags documents Changed
        // nor marks the panel dirty.
        for( int i=0; i<NUM_LINKS; i++ )
        {
            // clear the links
            if(_bMulti == true)
            {
                ((MDTextField)_name[i]).getDocument().removeDocumentListener( this );
                ((MDTextField)_name[i]).clearState();
				((MDTextField)_name[i]).addDocumentListener( this );
                
                ((MDTextField)_url[i]).getDocument().removeDocumentListener( this );
                ((MDTextField)_url[i]).clearState();
				((MDTextField)_url[i]).addDocumentListener( this );
            }
		    else
		    {
		        ((JTextField)_name[i]).getDocument().removeDocumentListener( this );
		        ((JTextField)_name[i]).setText("--");
		        _name[i].setEnabled(false);
				((JTextField)_name[i]).getDocument().addDocumentListener( this );
		        
		        ((JTextField)_url[i]).getDocument().removeDocumentListener( this );
		        ((JTextField)_url[i]).setText("--");
		        _url[i].setEnabled(false);
				((JTextField)_url[i]).getDocument().addDocumentListener( this );
		    }
        }        

        if(_bMulti == false)
		{
	        // The capacity fits the 21 paths: 3 general settings plus 3 per link for 6 links.
	        Vector v = new Vector(21, 3);
	        v.addElement(_target + ".configuration.httpSettings.type");
	        v.addElement(_target + ".configuration.httpSettings.httpEnabled");
			v.addElement(_target + ".configuration.httpSettings.httpConfigEnabled");
	        // Device links are numbered 1 to 6 while the arrays use 0 to 5.
	        for( int i=1; i<7; i++ )
	        {
	            v.addElement(_target + ".configuration.httpSettings.httpLinks." + i + ".label");
	            v.addElement(_target + ".configuration.httpSettings.httpLinks." + i + ".url");
	            v.addElement(_target + ".configuration.httpSettings.httpLinks." + i + ".linkState");
	        }

			//  Used to draw user attention while we retrieve the information.
	        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
	        
			// Asynchronous; the reply arrives in dataUpdate.
			_conduit.getData(v, this);		
		}
    }

    /**
     * Handles both reply kinds: the session list from the local conduit and the device values
     * requested by refresh. The session list is stored at once on the calling thread, while widget
     * updates are deferred to the event thread.
     */
    public void dataUpdate(final Hashtable result)
    {
		final MapElem map = (MapElem) result.get("SessionBased.AuthorizedDeviceList");
		if (map != null && map.hasChild("AuthorizedDeviceList"))
			_localConduitDeviceList = (Hashtable)map.getChild("AuthorizedDeviceList").objectValue();
   	    
        // Captured for the Runnable; the keys it builds only exist in replies to refresh's
        // single-device request.
        final String device = _target;

        javax.swing.SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // Any reply, including the session-list reply, enables Defaults once the editor
                // exists.
                if( _defaultsButton != null )
                    _defaultsButton.setEnabled(true);
                    
		        // this is for single device selection only
		        if( result.containsKey(device + ".configuration.httpSettings.httpEnabled") )
		        {
					_httpEnabled.setEnabled(true);

                    // Exactly "Yes" checks the box; any other value unchecks it.
                    String isIt = ((Element)result.get(device + ".configuration.httpSettings.httpEnabled")).stringValue();

                    if( isIt.equals("Yes") )
		                _httpEnabled.setSelected( true );
                    else
		                _httpEnabled.setSelected( false );
		        }
		        
		        // this is for single device selection only
                if( result.containsKey(device + ".configuration.httpSettings.type") &&
                    ((Element)result.get(device + ".configuration.httpSettings.type")).stringValue().
					equals("LexMarkNetHttpCapabilitiesVer2")
					&& result.containsKey(device + ".configuration.httpSettings.httpConfigEnabled"))
		        {
					_httpConfig.setEnabled(true);

                    String isIt = ((Element)result.get(device + ".configuration.httpSettings.httpConfigEnabled")).stringValue();

                    if( isIt.equals("Yes") )
		                _httpConfig.setSelected( true );
                    else
		                _httpConfig.setSelected( false );
					
		        }

	            // Array index i reads device link i+1.
	            for( int i=0; i<NUM_LINKS; i++ )
		        {
		            if( result.containsKey(device + ".configuration.httpSettings.httpLinks." + (i+1) + ".linkState") )
						_linkState[i] = ((Element)result.get(device + ".configuration.httpSettings.httpLinks." + (i+1) + ".linkState")).stringValue();
		            
		            if( result.containsKey(device + ".configuration.httpSettings.httpLinks." + (i+1) + ".label") )
		            {
						_nameLabel[i].setEnabled(true);

		                String val = ((Element)result.get(device + ".configuration.httpSettings.httpLinks." + (i+1) + ".label")).stringValue();

		                // Listeners are detached around setText so loading values does not count
		                // as an edit or enable Apply.
		                JTextField tf = (JTextField)_name[i];
		            	tf.getDocument().removeDocumentListener(HttpSettingsPanel.this);
		                tf.setText( val );
						tf.getDocument().addDocumentListener(HttpSettingsPanel.this);
		                _name[i].setEnabled(true);
		            }

		            if( result.containsKey(device + ".configuration.httpSettings.httpLinks." + (i+1) + ".url") )
		            {
	            		_urlLabel[i].setEnabled(true);
	            		              
		                String val = ((Element)result.get(device + ".configuration.httpSettings.httpLinks." + (i+1) + ".url")).stringValue();

		                JTextField tf = (JTextField)_url[i];
		            	tf.getDocument().removeDocumentListener(HttpSettingsPanel.this);
		                tf.setText( val );
						tf.getDocument().addDocumentListener(HttpSettingsPanel.this);
		                _url[i].setEnabled(true);
		            }
		        }
            }
        });
    } // end dataUpdate()

    public void dataRequestFailed(GetDataException gex) {}

    
    
	/*=================================================================
    
    Override VisualProxy
    
    =================================================================*/
    
    //=================================================================
    // Override VisualProxy
    //=================================================================
    
    public void synchronize(final SynchronizationListener obj)
    {
        // Posts the work to the conduit and returns at once; the listener learns the result at the
        // end of the posted task.
        _conduit.post(
            new Runnable()
            {
                public void run()
                {
                    String deviceName;
                    String eventMessage;
                    boolean bError = false;

		            // Defaults branch: for each target, read the name, call resetAllLinks and
		            // report progress; any failure sets bError but the loop goes on to the next
		            // target.
		            if(_defaultsSelected == true)
	                {
						StringTokenizer tok = new StringTokenizer(_target, ";");
						while (tok.hasMoreTokens()) {
							String target = tok.nextToken();
							
				            try
	        		        {
			                    deviceName = _conduit.callMethod(target, "getName").stringValue();
			    
				                // Send incremental information back to the user.
	    		                eventMessage = MessageFormat.format(_labels.getString("SettingLinksToDefaultX"), new String[]{deviceName});
			                    eventOccurred(HttpSettingsPanel.this, eventMessage, MVEventListener.EVENT_STATUSMESSAGE);
			                
			                    try
	            		        {
	                       		    _conduit.callMethod(target + ".configuration.httpSettings", "resetAllLinks");
	                        		                    
	                        		// Finished setting the links <deviceName> to default...
	                    	        eventMessage = MessageFormat.format(_labels.getString("FinishedSettingLinksToDefaultX"), new String[]{deviceName} );
	                    		    eventOccurred(HttpSettingsPanel.this, eventMessage, MVEventListener.EVENT_STATUSMESSAGE);
	                        	}
	                        	catch(MethodException mex)
	                        	{
	                            	// Error setting the links <deviceName> to default.
	                           		eventMessage = MessageFormat.format(_labels.getString("ErrorSettingLinksToDefaultX"), new String[]{deviceName} );
	                            	eventOccurred(HttpSettingsPanel.this, eventMessage, MVEventListener.EVENT_ERRORMESSAGE);
	                            	bError = true;
		                        }
	                     	}
	                		catch( MethodException mex ) 
	               	    	{
	                			// When the name lookup fails, the message uses the raw target path
	                			// instead.
	                			eventMessage = MessageFormat.format(_labels.getString("ErrorSettingLinksToDefaultX"), new String[]{target} );
	                			eventOccurred(HttpSettingsPanel.this, eventMessage, MVEventListener.EVENT_ERRORMESSAGE);
	                			bError = true;
							}
						}
						
	                    // Refresh runs on the event thread, after the resets have all been
	                    // attempted.
	                    javax.swing.SwingUtilities.invokeLater(new Runnable()
        		        {
		                    public void run()
                		    {
                        		refresh();
	                    	}
        	            });

		                setAllIndicatorLightsGreen();

	        	        _defaultsSelected = false;
	            	}
		            else
		            {
		                // Edit branch: builds setHash as target to settings, where "links" maps a
		                // 0-based index string to label, url and state, and fetchList names the
		                // link values setData must fill in.
		                Vector fetchList = new Vector(10, 5);
		                Hashtable setHash = new Hashtable(10, 5);
						Hashtable linkHash;

				   	    StringTokenizer tok2 = new StringTokenizer(_target, ";");
						while (tok2.hasMoreTokens()) {
							String target2 = tok2.nextToken();
		                    Hashtable deviceHash = new Hashtable(3, 1);
    
		                    // Only boxes tagged Changed are sent; state 1 maps to "Yes", any other
		                    // state to "No".
		                    if( _httpEnabled.getClientProperty("Changed") != null )
			                    deviceHash.put("httpEnabled", ((_httpEnabled.getState() == 1) ? "Yes" :
    		                	                                                                                     "No"));
								
							if( _httpConfig.getClientProperty("Changed") != null )
			                    deviceHash.put("httpConfig", ((_httpConfig.getState() == 1) ? "Yes" :
		   		                	                                                                                     "No"));
								
		                    linkHash = new Hashtable(NUM_LINKS, 3);
		                    for( int i=0; i<NUM_LINKS; i++ )
		                    {
		                        boolean changed = false;
   		                    
		                        Hashtable linkInfo = new Hashtable(3, 1);
		                        
		                        // For plain fields, changed means the document carries the Changed
		                        // property; for MDTextFields, any field no longer indeterminate is
		                        // sent.
		                        if( !(_name[i] instanceof MDTextField) &&
		                            ((JTextField)_name[i]).getDocument().getProperty("Changed") != null )
		                        {
			 						linkInfo.put("label", ((JTextField)_name[i]).getText());
				                    changed = true;
				                }
				                else if( _name[i] instanceof MDTextField &&
				                         !((MDTextField)_name[i]).isIndeterminate() )
				                {
			 						linkInfo.put("label", ((MDTextField)_name[i]).getText());
				                    changed = true;
				                }
				                    
						        if( !(_url[i] instanceof MDTextField) &&
						            ((JTextField)_url[i]).getDocument().getProperty("Changed") != null )
						        {
			 						linkInfo.put("url", ((JTextField)_url[i]).getText());
								    changed = true;
		                        }
		                        else if( _url[i] instanceof MDTextField &&
		                                 !((MDTextField)_url[i]).isIndeterminate() )
		                        {
			 						linkInfo.put("url", ((MDTextField)_url[i]).getText());
								    changed = true;
		                        }
				                    
				                // When only one of label and url is sent, the other is queued for
				                // fetching, e.g. a URL edit on index 1 queues target +
				                // ".configuration.httpSettings.httpLinks.2.label".
				                if(!linkInfo.isEmpty()&& !linkInfo.containsKey("label") )
				                    fetchList.addElement( target2 + ".configuration.httpSettings.httpLinks." + (i+1) + ".label");
						                
				                if(!linkInfo.isEmpty() && !linkInfo.containsKey("url") )
				                    fetchList.addElement( target2 + ".configuration.httpSettings.httpLinks." + (i+1) + ".url");
						                
				                // Any sent link is also switched to the "Custom Link On" state.
				                if( changed ) 
				                    linkInfo.put("state", "Custom Link On");
				                
				                if( !linkInfo.isEmpty() )
				                    linkHash.put(Integer.toString(i), linkInfo);
				            }
				            
		                    if( !linkHash.isEmpty() )
		                        deviceHash.put("links",  linkHash);
			                   
                		    // Every target gets an entry even when nothing changed, so setHash is
                		    // empty only when there are no targets.
                		    setHash.put(target2, deviceHash);
						}
				        
		                // Changed flags are cleared before the write, whether or not it succeeds.
		                _httpEnabled.putClientProperty("Changed", null);
		                _httpConfig.putClientProperty("Changed", null);
				        
		                // turn off changed flags
		                for( int i=0; i<NUM_LINKS; i++ )
		                {
				            if(_bMulti == true )
				                ((MDTextField)_name[i]).getDocument().putProperty("Changed", null);
				            else
				                ((JTextField)_name[i]).getDocument().putProperty("Changed", null);

					        if(_bMulti == true )
				                ((MDTextField)_url[i]).getDocument().putProperty("Changed", null);
				            else
				                ((JTextField)_url[i]).getDocument().putProperty("Changed", null);
	            		}

						if(!setHash.isEmpty())
	            		{
		                    try
	        		        {
				                eventOccurred(HttpSettingsPanel.this, _labels.getString("SettingLinks"), MVEventListener.EVENT_STATUSMESSAGE); 
	
	    		                // The fetch runs synchronously just before the write; an
	    		                // OutputConduitException from the fetch or the write is reported
	    		                // as ErrorSettingLinks.
	    		                setData(setHash, (!fetchList.isEmpty())? _conduit.getData(fetchList) : null);
		   
	        			        eventOccurred(HttpSettingsPanel.this, _labels.getString("FinishedSettingLinks"), MVEventListener.EVENT_STATUSMESSAGE); 
	                		}
	                		catch( OutputConduitException gdE2 ) 
	                		{
				                eventMessage = _labels.getString("ErrorSettingLinks");
				                bError = true;
	                    		eventOccurred(HttpSettingsPanel.this, eventMessage, MVEventListener.EVENT_ERRORMESSAGE);
	                		}
		            	}
					}
    	            
					// One failure anywhere makes the listener hear synchronizationFailed.
					if( bError )
        	            obj.synchronizationFailed( HttpSettingsPanel.this );
                	else
                	    obj.synchronizationSucceeded( HttpSettingsPanel.this );
                }
            });
        
	    // Used to draw user attention while we set the data.
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    } // end synchronize()





    /**
     *  Helper method to translate our settings into data set.
     *  Set the data from <i>settings</i>. <i>settings</i> is a Hashtable with
     *  an entry for each of the devices for which data must be set. The key
     *  is the device path, and the values are sub-Hashtables containing the
     *  data to be set. <i>fetchNeeded</i> contains a Hashtable with the
     *  entries for any information which was fetched, if any was generated.
     */

    public void setData(Hashtable set, Hashtable fetchNeeded) throws SetDataException
    {
        // setData takes a label or url missing from a link entry from fetchNeeded when given; one
        // missing from both stays unwritten.
        boolean gotFetch = (fetchNeeded != null);

        // Fired before any device write is attempted.
        _localConduit.notifyLocalEvent("modifiedLocalEntry");
        
		// Batches: enable flags, link labels together with URLs, and link states, each keyed by
		// full setting path.
		Hashtable enabled = new Hashtable(10, 5);
		Hashtable labels = new Hashtable(10, 5);
		Hashtable states = new Hashtable(10, 5);
		Enumeration keys = set.keys();
        while( keys.hasMoreElements() )
        {
            String key = (String)keys.nextElement();
            Hashtable deviceSet = (Hashtable)set.get(key);
            
            // "httpConfig" from synchronize becomes the httpConfigEnabled setting.
            if( deviceSet.containsKey("httpEnabled") )
                enabled.put(key + ".configuration.httpSettings.httpEnabled", 
                    new StringElem((String)deviceSet.get("httpEnabled")));			
				
			if( deviceSet.containsKey("httpConfig") )
                enabled.put(key + ".configuration.httpSettings.httpConfigEnabled", 
                    new StringElem((String)deviceSet.get("httpConfig")));			
            if( deviceSet.containsKey("links") )
            {
                Hashtable linkHash = (Hashtable)deviceSet.get("links");                    
                for( int i=0; i<NUM_LINKS; i++ )
                {
                    // Link entries are keyed by 0-based index strings; absent indexes are skipped.
                    Hashtable linkInfo = (Hashtable)linkHash.get(Integer.toString(i));
                    if( linkInfo == null )
                        continue;
                    
                    // Missing label or url is taken from the fetched values.
                    String label = (String)linkInfo.get("label");
                    // E.g. a URL-only change at index 1 takes its label from fetchNeeded under
                    // "...httpLinks.2.label".
                    if( label == null && gotFetch )
                    {
                        StringElem fetched = (StringElem)fetchNeeded.get(key + ".configuration.httpSettings.httpLinks." + (i+1) + ".label");
                        if( fetched != null )
                            label = fetched.stringValue();
                    }
                    if( label != null )
                        labels.put(key + ".configuration.httpSettings.httpLinks." + (i+1) + ".label", new StringElem(label));

                    String url = (String)linkInfo.get("url");
                    if( url == null && gotFetch )
                    {
                        StringElem fetched = (StringElem)fetchNeeded.get(key + ".configuration.httpSettings.httpLinks." + (i+1) + ".url");
                        if( fetched != null )
                            url = fetched.stringValue();
                    }
                    if( url != null )
                        labels.put(key + ".configuration.httpSettings.httpLinks." + (i+1) + ".url", new StringElem(url));

                    // State comes only from synchronize's marker and is never fetched.
                    String state = (String)linkInfo.get("state");
                    if( state != null )
                        states.put(key + ".configuration.httpSettings.httpLinks." + (i+1) + ".linkState", new StringElem(state));
                }
            }
        }
        
        // set the data
        if( enabled.size() > 0 )
            _conduit.setData(enabled);

        // Writes are issued in order: enable flags, then link states, then labels with URLs; an
        // exception stops the later writes.
        if( states.size() > 0 )
            _conduit.setData(states);

        if( labels.size() > 0 )
            _conduit.setData(labels);
    } // end setData()

    /*=================================================================
    
    Button Action
    
    =================================================================*/

    public void setDefault()
    {
		// Only a flag; the reset itself happens in the next synchronize.
		_defaultsSelected = true;
    }
    
    /*=================================================================
    
    More Action
    
    =================================================================*/

    public void actionPerformed(ActionEvent ae)
    {
        ((JComponent)ae.getSource()).putClientProperty("Changed", new Object());
        // The source gets a Changed client property, which synchronize reads for the two
        // checkboxes; Apply is then enabled whatever the indicator lights show.
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        
       	_applyButton.setEnabled(true);
    }
    
	public void insertUpdate(DocumentEvent e) {
		// Insertions and removals go through the same handling as attribute changes.
		changedUpdate(e);
	}
	
	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}
	
	/**
	 * Runs for every text change on a listened document, which is why refresh and dataUpdate
	 * detach the listener before setting text programmatically.
	 */
	public void changedUpdate(DocumentEvent de) {
		// The Changed property on the document is what synchronize reads for single-device fields.
		de.getDocument().putProperty("Changed", new Object());

		eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);

		// Check semantics of URL and turn the indicator lights Green (semantics OK) or Red (semantics ERROR).
		if(de.getDocument().getProperty("linkIndex") != null)
			validateSemantics(((Integer)de.getDocument().getProperty("linkIndex")).intValue());

		javax.swing.SwingUtilities.invokeLater(new Runnable()
        	{
            		public void run()
            		{
						// _okButton exists only in the password prompt mode, so this does nothing
						// in the editor.
						if (_okButton != null && _oldPassword != null) {
							_okButton.setEnabled(_oldPassword.getText().length() > 0);
							repaint();
						}
		        	}
       		 });

		// The lights are null until enableSettingPage runs, so password typing skips the Apply
		// check.
		if (_indicatorLight != null) {
			if (areAllIndicatorLightsGreen()) {
				_applyButton.setEnabled(true);
			} else {
				_applyButton.setEnabled(false);
			}
		}
	}

	// Check to see if the URL is semantically correct.
    private void validateSemantics(int linkIndex) {
		// Trimmed first, so a field holding only spaces counts as empty and shows green.
		String urlString = ((JTextField)_url[linkIndex]).getText().trim();
		
		boolean bNullString = urlString.equals("");	
		if (bNullString) {
			// Null string is OK.
			_indicatorLight[linkIndex].setColor(Color.green);
		} else {
			// Compare with "semanticRegex", a semantic regular expression.
			semanticRegexMatcher = semanticRegexPattern.matcher(urlString);
			// matches requires the whole URL to fit the semantic pattern, not just a part of it.
			boolean bMatch = semanticRegexMatcher.matches();

			if (bMatch) {
				_indicatorLight[linkIndex].setColor(Color.green);
            } else {
				_indicatorLight[linkIndex].setColor(Color.red);
			}
		}
	}

	/**
	 * Compares with ==, which detects the Color.red constant validateSemantics sets.
	 */
	private boolean areAllIndicatorLightsGreen() {
		boolean bAllIndicatorLightsGreen = true;

		for (int i = 0; i < NUM_LINKS; ++i) {
			if (_indicatorLight[i].getColor() == Color.red) {
				bAllIndicatorLightsGreen = false;
				break;
			}
		}

		return bAllIndicatorLightsGreen;
	}

	/**
	 * Called from the task synchronize posts after a reset, since the reset leaves no custom URLs
	 * to flag.
	 */
	private void setAllIndicatorLightsGreen() {
		for (int i = 0; i < NUM_LINKS; ++i) {
			_indicatorLight[i].setColor(Color.green);
		}
	}
	
    /*==========================<BR>
     * Nested classes<BR>
     *--------------------------<BR>
     */

    class DeviceNotResponding extends MVPanel implements EventListener
    {
    	/**
    	 * Display modes: waiting before status is known, a list of non-responding devices, a list
    	 * of devices unable to do the task, and an embedded proxy panel.
    	 */
    	protected static final int DISPLAY_WAITING = 0;
    	protected static final int DISPLAY_NOTRESPONDING = 1;
    	protected static final int DISPLAY_INCAPABLEOFTASK = 2;
    	protected static final int DISPLAY_PROXY = 3;
    	
    	/**
    	 * Created by createProxy for the responding targets; null until then.
    	 */
    	private VisualProxy _proxy;
    	private int			_displayMode = DISPLAY_WAITING;

		private JPanel		_mainPanel;
    	
    	private MVPButton	_refreshButton;
    	private MVPButton	_continueButton;
    	
    	// the targets which haven't responded and the targets
    	// which don't handle this task
    	private List		_inactiveDevices = new LinkedList();
    	private List		_incapableDevices = new LinkedList();
    	
    	// Maps each target to its device name.
    	private Map			_names = new HashMap(20);
    	
    	/**
    	 * Not read or written anywhere in the shown code.
    	 */
    	private boolean		_deviceNamesAlreadyDisplayed;
    	
    	// the list of the targets, passed into the dialog
    	private Vector		_targets = new Vector();
    	
		/**
		 * When true, initialize subscribes to bidiStatus and shutDown unsubscribes.
		 */
		private boolean		_observeBidi = true;

		String	_type;

        String	_proxyName;
		
    	/**
    	 * Targets come from the enclosing panel's _target rather than from h; h supplies only the
    	 * device type, which defaults to "*", and the proxy name.
    	 */
    	public DeviceNotResponding( OutputConduit c, Hashtable h )
    	{
    		super(c);
    		
    		_type = (h.containsKey("DeviceType")) ? (String)h.get("DeviceType") : "*";

    		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            StringTokenizer tok2 = new StringTokenizer(HttpSettingsPanel.this._target, ";");
			_proxyName = (String) h.get("Proxy");
            while (tok2.hasMoreElements())
            {
                _targets.add(tok2.nextToken());
            }
    	    
			_mainPanel = new JPanel();
    		_mainPanel.setLayout(new BoxLayout(_mainPanel, BoxLayout.PAGE_AXIS));
			_mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			JScrollPane scroller = new JScrollPane(_mainPanel);
			scroller.setBorder(BorderFactory.createEmptyBorder());
    	    add(scroller, BorderLayout.CENTER);
    	}

    	//=================================================================
    	// Override EventListener
    	//=================================================================
    
    	/**
     	*  Handle a change of <i>var</i> ("bidiStatus") for <i>target</i>.
     	*/
    	public void event(String target, String var, Element newValue)
    	{
    		// "bidiActive" removes a target from the inactive list; any other value adds it, and
    		// duplicates are ignored both ways.
    		if (var.equals("bidiStatus")) {
   	  	 		if (newValue.stringValue().equals("bidiActive")) {
   	  	 			if (_inactiveDevices.contains(target)) {
						_inactiveDevices.remove(target);
						
						switch (_displayMode) {
							case DISPLAY_NOTRESPONDING 		:
								setNames();	
								break;
						}
   	  	 			}
				} else {
					if (!_inactiveDevices.contains(target)) {
						_inactiveDevices.add(target);
						
						switch (_displayMode) {
							// No break here: after shutting the proxy down, control falls into the
							// next case, which switches to the not-responding list too.
							case DISPLAY_PROXY 				:
								_proxy.unregisterForEvent(MVEventListener.EVENT_DIRTY, this);
								_proxy.unregisterForEvent(MVEventListener.EVENT_CLEAN, this);
								for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
									_proxy.unregisterForEvent(i, this);
								_proxy.unregisterForEvent(MVEventListener.EVENT_BUSY, this);
								_proxy.unregisterForEvent(MVEventListener.EVENT_NOTBUSY, this);
								_proxy.shutDown();
						
								eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);

						
							case DISPLAY_INCAPABLEOFTASK 	:
								_displayMode = DISPLAY_NOTRESPONDING;

								javax.swing.SwingUtilities.invokeLater(new Runnable()
		        				{
				    				public void run()
				    				{
										JScrollPane scroller = new JScrollPane(_mainPanel);
										scroller.setBorder(BorderFactory.createEmptyBorder());
									    removeAll();
					    				add(scroller, BorderLayout.CENTER);
				        				revalidate();
				        				repaint();
   				 					}
				   	   			});
								break;
						}
	
	  					// Runs for every newly inactive target, whatever the mode.
	  					setNames();
					}
				}
			}
    	} // end event()
    
    	/**
     	*  Called after the panel has been assigned an output conduit.
     	*/
    	public void initialize()
    	{
    		// Every target starts out inactive; the bidiStatus values read below are fed through
    		// event so responding ones are removed before the list is decided.
    		super.initialize();
	    
   	  	 	// Retrieve the names before putting up the display.
    		if (_targets.size() > 0)
    		{
    			try
    			{
    				Vector names = new Vector(_targets.size(), 1);
    				Iterator i = _targets.iterator();
    				while (i.hasNext())
    				{
	    				names.add((String)i.next() + ".getName");
    				}
    				
    				// One batch read for all names; a missing reply entry makes the lookup below
    				// throw.
    				Hashtable ht = _conduit.getData(names);
    				i = _targets.iterator();
    				while (i.hasNext())
    				{
    					String target = (String)i.next();
    					_names.put(target, ((Element)ht.get(target + ".getName")).stringValue());
    				    _inactiveDevices.add(target);
    				}
    				
	    			setNames();
	    			
   	  	 			if (_observeBidi) {
    					// Subscribed before reading current states, so changes after the read
    					// still arrive through event.
    					_conduit.addObserver(_targets, "bidiStatus", this);
    				}
    				
    				// Retrieve bidiStatus for each device so that, if necessary, 
    				// the first prompt (and possibly the only prompt) will be correctly displayed.
    				names = new Vector(_targets.size(), 1);
    				i = _targets.iterator();
    				while (i.hasNext())
    				{
	    				names.add((String)i.next() + ".bidiStatus");
    				}
    				
    				ht = _conduit.getData(names);
    				i = _targets.iterator();
    				while (i.hasNext())
    				{
    					String target = (String)i.next();
    					event(target, "bidiStatus",  (Element)ht.get(target + ".bidiStatus"));
    				}
    				
    				// Any target still inactive switches to the not-responding list.
    				if (_inactiveDevices.size() > 0) {
						_displayMode = DISPLAY_NOTRESPONDING;
						setNames();
    				}
    				
    			}
    			catch (OutputConduitException ocE)
    			{
    				// Only OutputConduitException is turned into the error display.
    				displayError();
    			}
    		}
    	} // end initialize()
    	    
    	/**
     	*	Display an error message
     	*/
    	 
    	private void displayError()
    	{
    		javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					 setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
					 MVPLabel text = new MVPLabel("Error");
					 text.setBackground(Color.white);
					 text.setOpaque(true);
					 text.setBorder(BorderFactory.createCompoundBorder(
					 	BorderFactory.createLineBorder(Color.darkGray), 
					 	BorderFactory.createEmptyBorder(10, 10, 10, 10)));
				 	 removeAll();
				 	 add(text, BorderLayout.NORTH);
					 revalidate();
					 repaint();
				}
			});
    	}
	    
    	/**
     	*  Frees up any resources that the object has locked: shuts down the
     	*  proxy, if any, and removes the bidiStatus observer.
     	*/
    	public void shutDown()
    	{
    		// _proxy is null when no proxy was created, and that case is caught and ignored.
    		super.shutDown();
    		
    		try
			{
				_proxy.shutDown();
			}
			catch (NullPointerException npE)
			{
			}
	
	
   	  	 	if (_observeBidi) {
				// Removes the same observer initialize added, keyed on the same target list.
				_conduit.removeObserver(_targets, "bidiStatus", this, new RemoveObserverAdapter());
			}
	
    	} // end shutDown()
    
    	/**
     	*  Synchronize the proxy, if any, to hardware.
     	*/
    	public void synchronize(SynchronizationListener listener)
    	{
			// One pending call is registered only when a proxy exists; finalCall then closes the
			// count, so with no proxy no synchronize call is made.
			SynchronizationMonitor m = new SynchronizationMonitor(this, listener);
    
			if (_proxy != null)
			{
    			m.incrementCalls();
	    		_proxy.synchronize(m);
			}
    
			m.finalCall();
	   
			eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    	} // end synchronize()    
		
		/**
		*	Refresh our list of devices which didn't respond
		*/
		
		protected void onRefresh()
		{
			// Asks each inactive target to refresh; replies go to a MethodAdapter, and any status
			// change comes back through event.
			Iterator i = _inactiveDevices.iterator();
			while (i.hasNext())
			{
				_conduit.callMethod((String)i.next(), "refresh", new MethodAdapter());
			}
		}	    
		
		/**
		*	Create the Proxy
		*/
	    
	    private void createProxy()
	    {
			// Only responding targets are joined with semicolons, e.g. targets a, b, c with b
			// inactive give "a;c".
			_displayMode = DISPLAY_PROXY;
	
			// We need a semicolon-delimited list
			String targetList = "";
			Iterator i = _targets.iterator();
			while (i.hasNext())
			{
				String target = (String) i.next();
				if (!_inactiveDevices.contains(target))
				{
					targetList += ((targetList.length() > 0) ? ";" : "") + target;
				}
			}
		
			// The outer parameters are cloned so replacing "Target" leaves the enclosing panel's
			// table untouched.
			Hashtable params = (Hashtable) HttpSettingsPanel.this._params.clone();
			params.put("Target", targetList);
			
			// Events from the proxy are registered to this panel so they can be relayed and later
			// unregistered in event.
			_proxy = _conduit.requestVisualProxy(_proxyName, params);
			
			_proxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
			_proxy.registerForEvent(MVEventListener.EVENT_CLEAN, this);
			for (int i2 = MVEventListener.FIRST_MESSAGE; i2 <= MVEventListener.LAST_MESSAGE; i2++)
				_proxy.registerForEvent(i2, this);
			_proxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
			_proxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
			
			Border border;
			TitledBorder tBorder;
		
			border = BorderFactory.createEmptyBorder(0, 0, 0, 0);
				
			// Title counts responders: 5 targets with 2 inactive and none incapable give "3" of
			// "5"; type "*" picks key "XofYDevices", a type "Printer" picks "XofYPrinters".
			if (_inactiveDevices.size() > 0)
			{
				int size = _targets.size();
				tBorder = BorderFactory.createTitledBorder(border,
					MessageFormat.format(_labels.getString("XofY" + ((_type.equals("*")) ? "Devices" : (_type + "s"))),
					String.valueOf(size - _inactiveDevices.size() - _incapableDevices.size()),
					String.valueOf(size)),
					TitledBorder.LEFT, TitledBorder.ABOVE_TOP,
					FontFactory.getInstance().getFont("SansSerif", Font.BOLD, 12));
			}
			else
			{
				tBorder = BorderFactory.createTitledBorder(border, getTitle(),
					TitledBorder.LEFT, TitledBorder.ABOVE_TOP,
					FontFactory.getInstance().getFont("SansSerif", Font.BOLD, 12));
			}
			
			((JComponent)_proxy).setBorder(tBorder);
			
			final JScrollPane scroller = new JScrollPane((JComponent) _proxy);
			scroller.setBorder(BorderFactory.createEmptyBorder());
			
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
					public void run()
					{
							removeAll();
							add(scroller, BorderLayout.CENTER);
							revalidate();
							repaint();
					}
			});
		}
		
		/**
		*	Fill in the list of names
		*/
		
		private void setNames()
		{
			// Names are listed only for more than one target; mode DISPLAY_INCAPABLEOFTASK lists
			// incapable devices, other modes inactive ones.
			final MVPLabel topLabel = new MVPLabel("DevicesNotResponding");
			boolean addRefresh = true;
				
			SortedLinkedList names = new SortedLinkedList();
			if (_targets.size() > 1) {
	    		Iterator i = ((_displayMode == DISPLAY_INCAPABLEOFTASK) ? _incapableDevices : _inactiveDevices).iterator();
    			while (i.hasNext())
	    		{
	    			names.add(_names.get(i.next()));
	    		}
	   		}
	   		
			final SortedLinkedList sortedList = names;
	    	
	    	
	    	javax.swing.SwingUtilities.invokeLater(new Runnable()
        	{
            	public void run()
            	{
					_mainPanel.removeAll();
					JPanel topPanel = new JPanel();
					topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
					topPanel.add(topLabel);
					topPanel.add(Box. createHorizontalGlue());
					
					// The refresh button appears once the mode is past waiting.
					if (_displayMode != DISPLAY_WAITING && addRefresh)
					{
						topPanel.add(getRefreshButton());
						topPanel.add(Box.createRigidArea(new Dimension(10, 0)));
					}
					_mainPanel.add(topPanel);
					
	    			Iterator i = sortedList.iterator();
    				while (i.hasNext())
	    			{
	    				Box b = Box.createHorizontalBox();
	    				// Leading spaces indent each device name under the heading.
	    				b.add(new JLabel("     " + (String)i.next()));
	    				b.add(Box.createHorizontalGlue());
	    				_mainPanel.add(b);
	    			}
	    		
	    			_mainPanel.revalidate();
					_mainPanel.repaint();
            	}
        	});

		}
		
		/**
		*	The refresh button
		*/
		
		private JButton getRefreshButton()
		{
			// Created once and reused on each redraw.
			if (_refreshButton == null)
			{
				_refreshButton = new MVPButton("Refresh");
				_refreshButton.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent ae)
						{
							onRefresh();
						}
					});
			}
			return _refreshButton;
		}
	} // end class DeviceNotResponding
        
    /*=================================================================
    
    Utility Methods
    
    =================================================================*/

	class NameDocument extends PlainDocument
	{
		/**
		 * Checks the text as it would be after insertion: e.g. 120 existing characters plus a
		 * 10-character paste make 130, so the whole paste is refused with no truncation.
		 */
		public void insertString(int offset, String str, AttributeSet a)
								throws BadLocationException
		{
			// Text is limited to 127 characters.
			final int HTTP_PROXY_MAX_LENGTH = 127;
	
			// Text before and after the caret, combined with the new piece to get the prospective
			// length.
			String s1 = getText(0, offset);
			String s2 = getText(offset, getLength() - offset);
			String result = s1 + str + s2;

			if(result.length() <= HTTP_PROXY_MAX_LENGTH)
				super.insertString(offset, str, a);
		}
	}

	class URLDocument extends PlainDocument
	{
		/**
		 * Applies the same 127-character limit, then requires the inserted piece alone, not the
		 * whole field, to fully match the syntactic pattern; when typing, each character must
		 * match on its own.
		 */
		public void insertString(int offset, String str, AttributeSet a)
								throws BadLocationException
		{
			// Text is limited to 127 characters; inserted text must match the syntactic expression.
			final int HTTP_PROXY_MAX_LENGTH = 127;
	
			String s1 = getText(0, offset);
			String s2 = getText(offset, getLength() - offset);
			String result = s1 + str + s2;

			if(result.length() <= HTTP_PROXY_MAX_LENGTH)
			{
				// A null pattern, when compilation failed or no expressions were loaded, lets
				// every insertion within the limit through.
				syntacticRegexMatcher = syntacticRegexPattern == null ? null : syntacticRegexPattern.matcher(str);
				if (syntacticRegexMatcher == null || syntacticRegexMatcher.matches())
					super.insertString(offset, str, a);
			}
		}
	}
}
