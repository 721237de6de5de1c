package com.dranotia.markvision.statusclient;

import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.device.DeviceNameConduitAdapter;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.clientui.messages.StatusBar;
import com.dranotia.clientui.messages.Throbber;
import com.dranotia.markvision.AbstractMvpClientFrame;
import com.dranotia.markvision.ActivityEventQueue;
import com.dranotia.markvision.SessionExpirationDialog;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SessionExpiryHandle;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Application that displays the device graphic, operator panel, and status. 
*/
public class StatusClientFrame extends AbstractMvpClientFrame {
    //	...................... v a r i a b l e s ......................
    /** commons-logging logger
     */
    private static final Log LOG = LogFactory.getLog(StatusClientFrame.class);
    public static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");
    public static final String SC_ICON_PATH = "/graphics/statusclient/";

    private OutputConduit _conduit;
    private VisualProxy _statusPanel;
    private VisualProxy _ropPanel;
    private VisualProxy _ropPanelLCD;
    private VisualProxy _printerGraphic;
    private VisualProxy _treePanel;

    private String _targetName;

    private static boolean bPicture = false;
    private static boolean bOpPanel = false;
    private static boolean bLCD = false;
    private static boolean bStatus = false;
    private static boolean bTonerInkLevel = false;
    private static boolean featureOverview = false;
    private int _ropHeight;
    private int _ropWidth;
    private int _picHeight;
    private int _picWidth;
    private int _statusHeight;
    private int _statusWidth;

    private static ImageIcon STATUS_ICON;
    private static ImageIcon FEATURES_ICON;
    private static ImageIcon TONER_ICON;

    //	...................... s t a t i c ......................

    // Static --------------------------------------------------------
    static {
        try {
            STATUS_ICON = new ImageIcon(ImageLoader.getImage(SC_ICON_PATH + "status.gif"));
            FEATURES_ICON = new ImageIcon(ImageLoader.getImage(SC_ICON_PATH + "FOP.gif"));
            TONER_ICON = new ImageIcon(ImageLoader.getImage(SC_ICON_PATH + "toner.gif"));
        }
        catch (IOException exception) {
            LOG.error("Error loading StatusClient icons!", exception);
        }
    }


    //	...................... c o n s t r u c t o r s ......................

    //Constructors -------------------------------------------------------

    /**
     * Shows the whole status window containing the device graphic, operator panel,
     *    status panel, and the Features tree
     * @param initialValues Map containing the initial data to build the window.
     * device : Device IP to check status.
     * server : MvpServer IP or machine name
     * logging : boolean parameter for rmi communication
     * tracing : boolean for rmi communication
     */
    public StatusClientFrame(Map initialValues)
	throws RemoteException, 
	       NotBoundException, 
	       MalformedURLException, 
	       DeviceNotFoundException
    {
	if (LOG.isDebugEnabled())
	    {
		LOG.debug("Device: " + initialValues.get("device"));
		LOG.debug("MVP Server: " + initialValues.get("server"));
		LOG.debug("MVP Server Account: " + initialValues.get("account"));
		LOG.debug("Admin: " + initialValues.get("isAdmin"));
		LOG.debug("Logging: " + initialValues.get("logging"));
		LOG.debug("Tracing: " + initialValues.get("tracing"));
		LOG.debug("AutoLogin: " + initialValues.get("autoLogin"));
	    }
	
	// Use a custom app-level event queue.
	this.getToolkit().getSystemEventQueue().push(new ActivityEventQueue());
	
	try {
	    this.setIconImage(com.dranotia.util.ImageLoader.getImage("/graphics/mvp.gif"));
	}
	catch (java.io.IOException exception) {
	    if (LOG.isErrorEnabled())
		{
		    LOG.error("Error loading frame icon: ", exception);
		}
	}

	this.getContentPane().setLayout(new BorderLayout());
	this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	
	this.setTitle(LABELS.getString("Printer") + " " +
		      LABELS.getString("Overview") + " - " +
		      initialValues.get("device"));

	// Create the conduit
	Conduit rmiConduit = new Conduit((String)initialValues.get("server"),
						 ((Boolean)initialValues.get("logging")).booleanValue(),
						 ((Boolean)initialValues.get("tracing")).booleanValue(),
						 true);

	// Set the current user to interface with the application
	rmiConduit.callRule("SetCurrentUser",
				new ListElem().add(initialValues.get("account"))
				.add(initialValues.get("password")),
				new RuleListener() {
					public void ruleFailed(RuleException re)
					{
					    LOG.debug("SetCurrentUser Rule failed!", re);
					}
					
					public void ruleSucceeded(String name, 
								  ListElem arguments,
								  Element value)
					{
					    LOG.debug("SetCurrentUser Rule succeeded!");
					}
				});

	// Listen for conduit events such as a disconnect
	rmiConduit.addListener(this);

	CursorManager cm =
	    CursorManager.createCursorManager(
					      new DeviceNameConduitAdapter(
									   new DataModelImpl(rmiConduit)));
	cm.addComponent(this);

	// By default, add a status bar to the bottom of the window
	StatusBar statusBar = new StatusBar(cm);
            getContentPane().add(statusBar,BorderLayout.SOUTH);
	
	_conduit = new Throbber(statusBar);
	
	// Discover Device info
	if (discoverDevice((String)initialValues.get("device")))
	    {
		// Check Account privileges
		try {
		    String currentUser = _conduit.callRule("GetCurrentUser").stringValue();							

		    // Check Picture
		    try {
			_conduit.callMethod(
					    currentUser,
					    "getPrivilege",
					    new core.ListElem().add("Picture")); // Picture is boolean, if exception is thrown, then this account does not have permission.
			bPicture = true;
		    }
		    catch (MethodException e){
			LOG.debug("StatusClientFrame - Account does not have Picture privilege.", e);
						
			// check parent group
			try {
			    Element groups = _conduit.callMethod(
								 currentUser,
								 "getGroups");
			    if (groups.getNumChildren() > 0){
				_conduit.callMethod(
						    groups.getChild(0).stringValue(),
						    "getPrivilege",
						    new core.ListElem().add("Picture")); // Picture is boolean, if exception is thrown, then this account does not have permission.
				bPicture = true;
			    } else
				bPicture = false;
			}
			catch (MethodException e2) {
			    LOG.info("StatusClientFrame - Group does not have Picture privilege.", e2);
			    bPicture = false;
			}											
		    }
					
		    // Check OpPanel
		    try {
			_conduit.callMethod(
					    currentUser,
					    "getPrivilege",
					    new core.ListElem().add("OperatorPanel")); // OperatorPanel is boolean, if exception is thrown, then this account does not have permission.
			bOpPanel = true;
		    }
		    catch (MethodException e){
			LOG.debug("StatusClientFrame - Account does not have OpPanel privilege.", e);
						
			// check parent group
			try {
			    Element groups = _conduit.callMethod(
								 currentUser,
								 "getGroups");
			    if (groups.getNumChildren() > 0){
				_conduit.callMethod(
						    groups.getChild(0).stringValue(),
						    "getPrivilege",
						    new core.ListElem().add("OperatorPanel")); // Operator Panel is boolean, if exception is thrown, then this account does not have permission.
				bOpPanel = true;
			    } else
				bOpPanel = false;
			}
			catch (MethodException e2) {
			    LOG.info("StatusClientFrame - Group does not have OpPanel privilege.", e2);
			    bOpPanel = false;
			}											
		    }
					
		    // Check LCD
		    try {
			_conduit.callMethod(
					    currentUser,
					    "getPrivilege",
					    new core.ListElem().add("OperatorPanelLCD")); // OperatorPanelLCD is boolean, if exception is thrown, then this account does not have permission.
			bLCD = true;
		    }
		    catch (MethodException e){
			LOG.debug("StatusClientFrame - Account does not have OpPanelLCD privilege.", e);
						
			// check parent group
			try {
			    Element groups = _conduit.callMethod(
								 currentUser,
								 "getGroups");
			    if (groups.getNumChildren() > 0){
				_conduit.callMethod(
						    groups.getChild(0).stringValue(),
						    "getPrivilege",
						    new core.ListElem().add("OperatorPanelLCD")); // Operator Panel is boolean, if exception is thrown, then this account does not have permission.
				bLCD = true;
			    } else
				bLCD = false;
			}
			catch (MethodException e2) {
			    LOG.info("StatusClientFrame - Group does not have LCD privilege.", e2);
			    bLCD = false;
			}											
		    }
					
		    // Check Status
		    try {
			_conduit.callMethod(
					    currentUser,
					    "getPrivilege",
					    new core.ListElem().add("StatusOfPrinter")); // StatusOfPrinter is boolean, if exception is thrown, then this account does not have permission.
			bStatus = true;
		    }
		    catch (MethodException e){
			LOG.debug("StatusClientFrame - Account does not have Status privilege.", e);
						
			// check parent group
			try {
			    Element groups = _conduit.callMethod(
								 currentUser,
								 "getGroups");
			    if (groups.getNumChildren() > 0){
				_conduit.callMethod(
						    groups.getChild(0).stringValue(),
						    "getPrivilege",
						    new core.ListElem().add("StatusOfPrinter")); // StatusOfPrinter is boolean, if exception is thrown, then this account does not have permission.
				bStatus = true;
			    } else
				bStatus = false;
			}
			catch (MethodException e2) {
			    LOG.info("StatusClientFrame - Group does not have Status privilege.", e2);
			    bStatus = false;
			}											
		    }
					
		    // Check Features
		    try {
			_conduit.callMethod(
					    currentUser,
					    "getPrivilege",
					    new core.ListElem().add("FeatureOverviewPrinters")); // FeatureOverviewPrinters is boolean, if exception is thrown, then this account does not have permission.
			featureOverview = true;
		    }
		    catch (MethodException e){
			LOG.debug("StatusClientFrame - Account does not have FeatureOverviewPrinters privilege.", e);
						
			// check parent group
			try {
			    Element groups = _conduit.callMethod(
								 currentUser,
								 "getGroups");
			    if (groups.getNumChildren() > 0){
				_conduit.callMethod(
						    groups.getChild(0).stringValue(),
						    "getPrivilege",
						    new core.ListElem().add("FeatureOverviewPrinters")); // FeatureOverviewPrinters is boolean, if exception is thrown, then this account does not have permission.
				featureOverview = true;
			    } else
				featureOverview = false;
			}
			catch (MethodException e2) {
			    LOG.info("StatusClientFrame - Group does not have featureOverview privilege.", e2);
			    featureOverview = false;
			}											
		    }

		    // Check TonerInkLevels
		    try {
			_conduit.callMethod(currentUser, "getPrivilege", new core.ListElem().add("TonerInkLevels")); // TonerInKLevel is boolean, if exception is thrown, then this account does not have permission.
			bTonerInkLevel = true;
		    }
		    catch (MethodException e){
			LOG.debug("StatusClientFrame - Account does not have TonerInkLevel privilege.", e);
						
			// check parent group
			try {
			    Element groups = _conduit.callMethod( currentUser, "getGroups");
			    if (groups.getNumChildren() > 0){
				_conduit.callMethod(
						    groups.getChild(0).stringValue(),
						    "getPrivilege",
						    new core.ListElem().add("TonerInkLevels")); // TonerInkLevel is boolean, if exception is thrown, then this account does not have permission.
				bTonerInkLevel = true;
			    } else
				bTonerInkLevel = false;
			}
			catch (MethodException e2) {
			    LOG.info("StatusClientFrame - Group does not have TonerInkLevel privilege.", e2);
			    bTonerInkLevel = false;
			}											
		    }
		}
		catch (RuleException e)
		    {
			LOG.info("StatusClientFrame - No Accounts;privileges are implied.");
							
			// If no Accounts then all privileges are implied.
			bPicture = true;
			bOpPanel = true;
			bLCD = true;
			bStatus = true;
			featureOverview = true;
                                                bTonerInkLevel = true;
		    }
				
		// Set up the VisualProxies
		buildProxies();	
	    }
	else
	    {
		javax.swing.JOptionPane.showMessageDialog(this, 
							  MessageFormat.format("Device Not Found: " + initialValues.get("device"),
									       (String)initialValues.get("Device")),
							  LABELS.getString("Error"),
							  JOptionPane.ERROR_MESSAGE);
		System.exit(1);
	    }
	
	setupSessionTimeout(_conduit);
    }


    /**
     * Creates if necessary, and shows the MarkVision session expired dialog.
     */
    public void sessionExpired() {
        new SessionExpirationDialog(this, _conduit).show();
    }
    
    /** Handles the conduit telling its listeners that the conduit and proxies
     * have been disconnected, and shuts the client down.
     */
    public void conduitDisconnected(com.dranotia.clientui.conduit.Conduit c) {
	if (_conduit.equals(c))
	    LOG.debug("Conduits are the same!");
	_conduit.post( new Runnable() {
                        // EventQueue call must be made to allow the correct thread of execution.
			public void run() {
			    shutDown();
			}
		    });
    }
    
    protected void shutDown() {
	// Shuts down all proxies and the conduit
	System.out.println("StatusClientFrame:shutDown:");

        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() { 
                        try {
                            if (_printerGraphic != null)
                                _printerGraphic.shutDown();
                        }
                        catch (Exception e) {
                            LOG.debug("Could not shutDown() printerGraphic!", e);
                        }
                        try {	
                            if (_ropPanel != null)
                                _ropPanel.shutDown();
                        }
                        catch (Exception e) {
                            LOG.debug("Could not shutDown() RopPanel!", e);
                        }
                        try {	
                            if (_ropPanelLCD != null)
                                _ropPanelLCD.shutDown();
                        }
                        catch (Exception e) {
                            LOG.debug("Could not shutDown() RopPanelLCD!", e);
                        }
                        try {
                            if (_statusPanel != null)	
                                _statusPanel.shutDown();
                        }
                        catch (Exception e) {
                            LOG.debug("Could not shutDown() StatusPanel!", e);
                        }
                        try {
                            if (_treePanel != null)
                                _treePanel.shutDown();
                        }
                        catch (Exception e) {
                            LOG.debug("Could not shutDown() TreePanel!", e);
                        }
                        try {
                            // Shut down Client
                            StatusClientFrame.this.dispose();
                            SessionExpiryHandle.getInstance().removeSessionExpirationListener();
                            _conduit.shutDown();                        
                        }
                        catch (Exception e) {
                            LOG.debug("Could not shutDown() Conduit!", e);
                        }
                    }
                });
    }

	
    /**
     * Discovers the target device from IP passed to StatusClient.
     */
    private boolean discoverDevice(String deviceIP){
	if (LOG.isTraceEnabled())
	    LOG.trace("discoverDevice() - start");
	
	boolean rc = false;
	ElementIterator iter = null;

	try {
	    MapElem idParam = new MapElem()
		.add("IP", new MapElem()
		     .add("methods",
			  new ListElem().add("IP Unicast"))
		     .add("adapter types",
			  new ListElem().add("Dranotia").add("Generic SNMP"))
		     .add("include addresses",
			  new ListElem()
			  .add(new MapElem()
			       .add("address", deviceIP)
			       .add("readCommunityName", "public")
			       .add("writeCommunityName", "public"))));
	    
	    Element devices = 
		_conduit.callRule("DiscoverDevices",
				  new ListElem().add(idParam));
	    
	    iter = devices.getChild("devices").iterator();
	    while (iter.hasNext())
		{
		    // Now check which category the device is in.
		    Element _device = iter.next();
		    
		    String deviceCategory = _conduit.getData(_device.stringValue() + ".category").stringValue();
		    
		    if (deviceCategory.equals("Printer"))
			{
			    // The first printer found is the target
			    _targetName = _device.stringValue();
			    rc = true;
			    break;
			}
		}
	}
	catch (RuleException ex) {
	    LOG.error("Rule: " + ex.getRule());
	    LOG.error("Detail: ", ex.getDetail());
	}
	catch (GetDataException ex) {		
	    LOG.error("*****", ex);
	}
	
	if (LOG.isTraceEnabled())
	    LOG.trace("discoverDevice() - end - return: " + rc);
	
	return rc;
    }


    private void buildProxies() {
	// Get operator panel Proxy
	Hashtable h = new Hashtable(1);

	h.put("Target", _targetName);
	
	// Build the Operator Panel Proxy
	_ropPanel = _conduit.requestVisualProxy("clientui.device.printer.oppanel.Oppanel", h);
		
	// Build the Operator Panel Proxy for LCD
	_ropPanelLCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", h);

	// Build the StatusPanel Proxy
	_statusPanel = _conduit.requestVisualProxy("clientui.device.printer.StatusPanel", h);
	
	// Build the printerGraphic Proxy
	_printerGraphic = _conduit.requestVisualProxy("clientui.device.printer.graphic.PrinterGraphic", h);

	// Build the Features Proxy
	_treePanel = _conduit.requestVisualProxy("markvision.statusclient.TreePanel", h);

	_conduit.post(new Runnable() { 
		// EventQueue call must be made to allow the correct thread of execution.
		public void run() {
		    // Now get sizes for the RobPanel, StatusPanel and PrinterGraphic
		    updateProxySizes();	
		
		    for(int x=0; x < 50; x++) {
			// check the size of the proxies
			updateProxySizes();

			if (_picHeight > 0 && _ropHeight > 0 && _statusHeight > 0 )
			    break;

			try {
			    Thread.sleep(200);
			    updateProxySizes();
			}
			catch (InterruptedException e ) {
			    System.err.println("sleep interrupted");
			}
		    }
		    
		    // Wait a little longer, then read the sizes once more
		    try {
			Thread.sleep(1000);
			updateProxySizes();	
		    }
		    catch (InterruptedException e) {
			System.err.println("sleep interrupted");
		    }

		    buildDisplay();	
		    showDisplay();
		}
		
	    });
	
	
    }



    /** Handles the changing of a tab for the JTebbedPane.
     *  The current tab can't be selected again until a different tab has been selected
     */
    class TabbedPaneListener implements ChangeListener {
	private int 		_selectedIndex = -1;
	private JTabbedPane 	_tp;
	
	public void stateChanged(ChangeEvent e) {
	    _tp = (JTabbedPane)e.getSource();

	    if ( _selectedIndex == -1 || _selectedIndex != _tp.getSelectedIndex() ) {
		_tp.setEnabledAt(_tp.getSelectedIndex(), false);
		if (_selectedIndex != -1)
		    _tp.setEnabledAt(_selectedIndex, true);
	    }

	    _selectedIndex = _tp.getSelectedIndex();
	}
	
    }


    private void buildDisplay(){
	// Build the tabbed pane to show the differnet panels and trees
	JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
	tabbedPane.addChangeListener(new TabbedPaneListener());

	// Add complete Printer Main Overview Panel 
	JPanel panel_printerMainOverview = new JPanel();
	panel_printerMainOverview.setLayout(new BorderLayout());

	panel_printerMainOverview.setBorder(
	    BorderFactory.createCompoundBorder(
		BorderFactory.createEmptyBorder( 10, 10, 10, 10 ),
		BorderFactory.createEtchedBorder()
		)
	    );

	JPanel p = new JPanel();
	p.setBackground(Color.white);

	if (bPicture)
	    p.add((JComponent)_printerGraphic);
	else
	    p.add(new  JLabel(LABELS.getString("UserUnAuthorized")));

	// Composite panel holding the operator panel and the status panel
	JPanel panel_printerStatus = new JPanel();
	panel_printerStatus.setBackground(Color.white);
	panel_printerStatus.setLayout(new BorderLayout());

	if (bOpPanel)
	    panel_printerStatus.add((JComponent)_ropPanel,BorderLayout.NORTH);
	else if (bLCD)
	    panel_printerStatus.add((JComponent)_ropPanelLCD,BorderLayout.NORTH);
	else
	    panel_printerStatus.add(new  JLabel(LABELS.getString("UserUnAuthorized")),BorderLayout.NORTH);

	if (bStatus)
	    panel_printerStatus.add((JComponent)_statusPanel, BorderLayout.CENTER);
	else
	    panel_printerStatus.add(new  JLabel(LABELS.getString("UserUnAuthorized")),BorderLayout.CENTER);

	// Add printer graphic and statuspanel to the Printer Main Overview Panel
	panel_printerMainOverview.add(p, BorderLayout.WEST);
	panel_printerMainOverview.add(panel_printerStatus, BorderLayout.CENTER);
			
	new JPanel();
	
	JPanel container_TonerInkLevel = new JPanel();
	
	tabbedPane.addTab(LABELS.getString("Status"), STATUS_ICON , panel_printerMainOverview, LABELS.getString("Status"));
	tabbedPane.addTab(LABELS.getString("Features"), FEATURES_ICON , (JPanel) _treePanel, LABELS.getString("Features"));
	
	if (bTonerInkLevel)
	    tabbedPane.addTab(LABELS.getString("TonerInkLevels"), TONER_ICON, new TonerPanel(_conduit, _targetName) , LABELS.getString("TonerInkLevels"));
	else
	    tabbedPane.addTab(LABELS.getString("TonerInkLevels"), TONER_ICON, container_TonerInkLevel.add(new  JLabel(LABELS.getString("UserUnAuthorized"))), LABELS.getString("TonerInkLevels"));
			    		
	getContentPane().add(new JScrollPane(tabbedPane));
		
	addWindowListener(
	    new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    shutDown();
		}
	    });
		
    }


    private void showDisplay(){
	int tmpPW = _ropWidth;
	if (_statusWidth > tmpPW)
            tmpPW = _statusWidth;

	setSize(_picWidth + tmpPW + 70,
		((_picHeight>(_ropHeight+_statusHeight))?_picHeight:(_ropHeight+_statusHeight)) + 100);		
		
	setLocation((Toolkit.getDefaultToolkit().getScreenSize().width-getSize().width)/2, 
		    (Toolkit.getDefaultToolkit().getScreenSize().height-getSize().height)/2 );

	setVisible(true);
    }


    private void updateProxySizes(){
	_ropHeight   = (int) ((JComponent)_ropPanel).getPreferredSize().getHeight();
	_ropWidth    = (int) ((JComponent)_ropPanel).getPreferredSize().getWidth();
		
	_picHeight   = (int) ((JComponent)_printerGraphic).getPreferredSize().getHeight();
	_picWidth    = (int) ((JComponent)_printerGraphic).getPreferredSize().getWidth();
		
	_statusHeight= (int) ((JComponent)_statusPanel).getPreferredSize().getHeight();
	_statusWidth = (int) ((JComponent)_statusPanel).getPreferredSize().getWidth();
    }
	
	
}
