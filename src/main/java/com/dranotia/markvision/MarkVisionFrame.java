/*
 * Builds and runs the main client window. The constructor configures logging, connects a Conduit
 * to the host given in args, and logs the user in. It loads plugin resource files and wraps a data
 * model in a cursor manager, status bar and throbber; the outermost layer becomes _conduit, which
 * carries every later server call. The window holds a vertical split of the main panel over the
 * message panel, with the status bar below, and restores its saved size, position and divider
 * ratio before the setup and driver warning dialogs may appear. Server work goes through
 * _conduit.post and window changes through SwingUtilities.invokeLater, and closing passes through
 * confirmClose and shutDown.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.DataModelImpl;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.AppLaunchConduit;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.device.DeviceNameConduitAdapter;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.clientui.messages.StatusBar;
import com.dranotia.clientui.messages.Throbber;
import com.dranotia.clientui.setup.WelcomeDialog;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SessionExpiryHandle;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.HiddenStringElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NumberElem;
import core.ObjectElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

import util.Parse;

/**
* The top level frame in MarkVision.
*/
public class MarkVisionFrame extends AbstractMvpClientFrame implements EventListener
{
    private static final long serialVersionUID = 6685376604195990380L;
    /** logger used by this class */
    private static final Log LOG;
    /**
     * Default fraction of the split pane's height given to the upper panel; a saved value from
     * local settings replaces it, and so does each divider drag.
     */
    private static final double DIVIDER_LOCATION = .86;
    private static final int PREFERRED_WIDTH = 800;
    private static final int PREFERRED_HEIGHT = 600;

    /** devcaps character resource */
    private static final ConfigResource CHARACTERISTICS;
    /** label resource */
    public static final LabelResource LABELS;
    /** core resource */
    public static final ConfigResource CORE;
    /** MarkVision resource */
    public static final ConfigResource MARKVISION;


    /**
     * Main panel, the upper side of the split, and the source of the events forwarded to the
     * message panel, status bar and throbber.
     */
    private VisualProxy _mvPanel;
    /**
     * Lower side of the split, obtained from the conduit by class name.
     */
    private VisualProxy _messagePanel;
    /**
     * Outermost layer of the conduit chain, which is the Throbber; every server call after
     * construction enters through it.
     */
    private OutputConduit _conduit;
    /**
     * Account whose name appears in the title and whose setName calls are observed; it stays null
     * when no account could be resolved, and shutDown then skips removing the observer.
     */
    private String _account;
    private JSplitPane _split;

    /** indicates whether a migration to the start version has just occurred */
    private boolean _isFromOldVersion;
    /** divider split ratio to be saved: a value betwen [0.0,1.0] */
    private double _dividerLocation = DIVIDER_LOCATION;
    /** indicates whether the setup dialog should be shown or not */
    private boolean _bShowSetupDialog;
    /** indicates whether the Oracle warning dialog should be shown or not */
    private boolean _bShowOracleWarningDialog;
    /** saves the version string */
    private String _startVersion;
     /** the local conduit */
    private static final LocalConduit _localConduit;
    /** plugin resource names by plugin id */
    private MapElem _rMap = new MapElem();
    /** keys of the resource map */
    private ArrayList _keys = new ArrayList();
    /** paths of the resource files still to be loaded */
    private List resList = new LinkedList();


    /**
     * Runs once when the class loads, so the logger and the four resources below exist before any
     * frame is built.
     */
    static
    {
        // Lets code that loads classes or resources through the context class loader use the same
        // loader as this class.
        Thread.currentThread().setContextClassLoader(MarkVisionFrame.class.getClassLoader());

        // Run garbage collection periodically.
        int refreshInterval = 1000*100;
        ActionListener gcListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                Runtime.getRuntime().gc();
            }
        };


        // The timer fires every 1000*100 ms, that is every 100 seconds, and as a Swing Timer it
        // runs its action on the event dispatch thread; nothing in this class stops it.
        new Timer(refreshInterval, gcListener).start();

        LOG = LogFactory.getLog( MarkVisionFrame.class );
        // Characteristic and product properties share one ConfigResource; addRests and addOrder
        // add plugin files to this and the three resources below.
        CHARACTERISTICS = ConfigResourceManager.getConfigResource(new String[] { "Characteristic", "Products" });
        LABELS = LabelResourceManager.getLabelResource("Label");
        CORE = ConfigResourceManager.getConfigResource("Core");
        MARKVISION = ConfigResourceManager.getConfigResource("MarkVision");
         _localConduit = LocalConduit.getInstance();
   }

    /**
    * Creates a MarkVision window.
    */
    public MarkVisionFrame( java.util.List args, Boolean isFromOldVersion, List resFiles)
    {
        // Initialize log4j for the MarkVision Client.
        URL log4jConfig = getClass().getClassLoader().getResource("prop/log4j.properties");

        // Uses the bundled properties when they are found on the class path; otherwise it falls
        // back to log4j's basic console setup and logs the miss.
        if (log4jConfig != null)
        {
            PropertyConfigurator.configure(log4jConfig);
        }
        else
        {
            BasicConfigurator.configure();
            LOG.error("Could not find prop/log4j");
        }

        Conduit conduit = null;
        // args must hold, in order, the host, account and password as Strings, then two Booleans
        // for SSL and server-certificate checking; other types make the casts fail.
        String host = (String) args.get(0);
        String account = (String) args.get(1);
        String password = (String) args.get(2);
        boolean bSSLConnection = (Boolean) args.get(3);
        boolean bVerifyServerCert = (Boolean) args.get(4);

        // Pushes an ActivityEventQueue onto the AWT system queue, so that events dispatched after
        // this point pass through it.
        getToolkit().getSystemEventQueue().push(new ActivityEventQueue());

        try
        {
            // Connects to the host; if construction throws, an error dialog names the host.
            conduit = new Conduit(host, bVerifyServerCert, bSSLConnection, true);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(MarkVisionFrame.this,
            MessageFormat.format(LABELS.getString("ErrorConnectingToX"), new Object[] {host}),
            LABELS.getString("Error"),
            JOptionPane.ERROR_MESSAGE);
        }
        // Logs in on the server with the account and with the password wrapped in a
        // HiddenStringElem; a failed rule is only logged at info level, and construction
        // continues.
        conduit.callRule("SetCurrentUser", (new ListElem()).add(account).add(new HiddenStringElem(password)), new RuleListener() {
            public void ruleFailed(RuleException exception) {
                LOG.info("SetCurrentUser Rule failed!", exception);
            }

            public void ruleSucceeded(String s, ListElem listelem, Element element) {
            }
        });
        // Registers this frame for conduit callbacks such as conduitDisconnected.
        conduit.addListener(this);
        try
        {
           this.setIconImage(ImageLoader.getImage("/graphics/MV_logo_only.gif"));
        }
        catch (IOException e)
        {
            LOG.error("Error loading MarkVisionFrame's icon!", e);
        }

        // resList must hold every resource file before the PluginIdClientResMap reply is handled,
        // because addOrder removes the files it loads and addRests then loads what is left.
        resList.addAll(resFiles);
        try
        {
            // Asks the server for plugin ids mapped to resource names. On success, the files that
            // match a plugin load first in id order and the rest load afterwards; on failure,
            // every file loads through addRests in list order.
            conduit.callRule("PluginIdClientResMap", new ListElem(), new RuleListener()
            {
                public void ruleFailed(RuleException rulexception)
                {
                    addRests();
                }

                public void ruleSucceeded(String s, ListElem listelem, Element element)
                {
                    ElementIterator i = element.iterator();
                    while (i.hasNext())
                    {
                        // Each child name is a plugin id written as a decimal string; _rMap keeps
                        // it as given and _keys keeps it as an Integer for numeric sorting.
                        String key = i.nextName();
                        Element e = i.next();

                        _rMap.addChild(key, e);
                        _keys.add(new Integer(Integer.parseInt(key)));
                    }

                    addOrder(resFiles);
                    addRests();
                }
            });
        }
        catch (Exception e) 
        {
                e.printStackTrace();
        }

        // Named server conduits handed to the data model: the app-launch conduit wrapping the
        // server connection and the shared local conduit, each keyed by its own conduit name.
        Hashtable conduits = new Hashtable(2);
        ServerConduit appLaunchConduit = new AppLaunchConduit(conduit, this);
        conduits.put(appLaunchConduit.getConduitName(), appLaunchConduit);
        ServerConduit localConduit = LocalConduit.getInstance();
        conduits.put(localConduit.getConduitName(), localConduit);
        // CursorManager uses DeviceNameConduitAdapter and DeviceNameConduitAdapter uses CachedOutputConduitAdapter.
        CursorManager cursorManHole = CursorManager.createCursorManager(new DeviceNameConduitAdapter(new CachedOutputConduitAdapter(new DataModelImpl(conduit, conduits), ConfigResourceManager.getConfigResource("MarkVision"), "Cache")));
        cursorManHole.addComponent(MarkVisionFrame.this);
        // The status bar wraps the cursor manager and the throbber wraps the status bar, so the
        // throbber, stored as _conduit, is the first layer every later call enters.
        final StatusBar statusBar = new StatusBar(cursorManHole);

        final Throbber throbber = new Throbber(statusBar);

        _conduit = throbber;

        // Both checks call the server through _conduit, so they must run after the assignment
        // above; their results are used once the frame is shown.
        _bShowSetupDialog = shouldShowSetupDialog();
        _bShowOracleWarningDialog = shouldShowOracleWarningDialog();

        // Get the panel
        JPanel newPanel = (JPanel) getContentPane();
        newPanel.setLayout(new BorderLayout());

        _mvPanel = new MarkVisionPanel(_conduit, this);

        // Panel initialization is queued on the conduit rather than run inline in the constructor.
        _conduit.post(new Runnable() {
            public void run() {
                _mvPanel.initialize();
            }
        });

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // On Mac OS the throbber is placed inside the main panel; on other systems it is
                // appended to the frame's menu bar.
                if(System.getProperty("os.name").startsWith("Mac OS"))
                    ((MarkVisionPanel)_mvPanel).addThrobber(throbber);
                else
                    getJMenuBar().add(throbber);
            }
        });
        _messagePanel = _conduit.requestVisualProxy("clientui.messages.MessagePanel");
        // Main panel above, message panel below; both proxies are cast to JComponent, so both must
        // be Swing components.
        _split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, (JComponent)_mvPanel, (JComponent)_messagePanel);

        _split.setOneTouchExpandable(true);
        _split.setDividerSize(8);

        newPanel.add(_split, BorderLayout.CENTER);
        newPanel.add(statusBar, BorderLayout.SOUTH);

        // Forward panel events 4 through 8 to the message panel and the status bar
        for (int event = MVEventListener.FIRST_MESSAGE; event <= MVEventListener.LAST_MESSAGE; event++)
        {
            _mvPanel.registerForEvent(event, _messagePanel);
            _mvPanel.registerForEvent(event, statusBar);
        }

        // Busy and not-busy events drive both the status bar and the throbber animation.
        _mvPanel.registerForEvent(MVEventListener.EVENT_BUSY, statusBar);
        _mvPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, statusBar);
        _mvPanel.registerForEvent(MVEventListener.EVENT_BUSY, throbber);
        _mvPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, throbber);

        // Closing through the window decoration only asks for confirmation; with
        // DO_NOTHING_ON_CLOSE set below, the frame stays open until shutDown disposes it.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent windowevent)
            {
                confirmClose();
            }
        });

        setDefaultCloseOperation(MarkVisionFrame.DO_NOTHING_ON_CLOSE);

        // JSplitPane.setDividerLocation(double) takes a fraction of the pane's size and has effect
        // only once the pane has a size. The stored ratio is therefore applied again on every
        // resize, which keeps the proportion rather than a fixed pixel position.
        _split.addComponentListener(new ComponentAdapter()
        {
            public void componentResized( ComponentEvent event )
            {
                _split.setDividerLocation(_dividerLocation);
            }
        });

        ((BasicSplitPaneUI)_split.getUI()).getDivider().addMouseListener( new MouseAdapter()
        {
            public void mouseReleased( MouseEvent event )
            {
                // Turns the dragged pixel position into a ratio of the usable height and clamps it
                // to [0.0, 1.0]. Example: a divider at 430 px in a 508 px pane with an 8 px
                // divider gives 430 / (508 - 8) = 0.86.
                _dividerLocation = Math.max(Math.min((double) _split.getDividerLocation() / (_split.getHeight() - _split.getDividerSize()), 1.0), 0.0);
            }
        } );

        try
        {
            // Layout saved by an earlier shutDown, under the keys splitlocation, size and
            // location; when it is absent, GetDataException selects the centered default below.
            Element localSettings = _conduit.getData("LocalSettings.MarkVision");
            _dividerLocation = localSettings.getChild("splitlocation").numberValue().doubleValue();

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Applies the saved Dimension and Point and then shows the frame; in both
                    // branches the setup dialog and then the warning dialog open only after the
                    // frame is visible.
                    setSize((Dimension) localSettings.getChild("size").objectValue());
                    setLocation((Point) localSettings.getChild("location").objectValue());
                    setVisible(true);

                    if (_bShowSetupDialog)
                    {
                        showSetupDialog();
                    }

                    if ( _bShowOracleWarningDialog )
                    {
                        showOracleWarningDialog( _conduit );
                    }
                }
            });
        } catch (GetDataException getdataexception)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Default 800x600, centered. Example: on a 1920x1080 screen the location is
                    // ((1920-800)/2, (1080-600)/2) = (560, 240).
                    setSize(PREFERRED_WIDTH, PREFERRED_HEIGHT);
                    setLocation(
                        (Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width) / 2,
                        (Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height) / 2);
                    setVisible(true);

                    if (_bShowSetupDialog)
                    {
                        showSetupDialog();
                    }

                    if ( _bShowOracleWarningDialog )
                    {
                        showOracleWarningDialog( _conduit );
                    }
                }
            });
        }

        // Resolves the account for the window title on the conduit's queue and observes its
        // setName calls, so a later rename updates the title through event.
        _conduit.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    try
                    {
                        _account = _conduit.callRule("GetCurrentUser").stringValue();
                        _conduit.addObserver(_account, "setName", MarkVisionFrame.this);
                        event(_account, "setName", _conduit.callMethod(_account, "getName"));
                    } catch (RuleException rule)
                    {
                        // Without a current user, the admin of the account set is used when that
                        // set has any users; otherwise the title shows only the product and
                        // conduit names.
                        Element accounts = _conduit.callRule("GetAccounts");
                        if (_conduit.callMethod(accounts.stringValue(), "getUsers").getNumChildren() > 0)
                        {
                            _account = _conduit.callMethod(accounts.stringValue(), "getAdmin").stringValue();
                            _conduit.addObserver(_account, "setName", MarkVisionFrame.this);
                            event(_account, "setName", _conduit.callMethod(_account, "getName"));
                        } else
                        {
                            _account = null;
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    setTitle(LabelResourceManager.getLabelResource("Label").getString("ProductName") + " - " + _conduit.getConduitName());
                                }
                            });
                        }
                    }
                } catch (OutputConduitException oce ) { LOG.error("Could not resolve account name for window title", oce); }
            }
        });

        // set up handling of the session timeout
        setupSessionTimeout( _conduit );
    }

    /**
     * Loads each file still in resList into the resource chosen by the prefix of its base name,
     * the text after the last '/'. Example: 'res/CoreExtra.properties' becomes
     * 'CoreExtra.properties' and goes to CORE. Names starting with 'Charac' or 'Product' go to
     * CHARACTERISTICS, 'MarkVision' names go to MARKVISION, 'Label' names go to the label manager,
     * and any other name is skipped. An IOException for one file is logged at debug level and the
     * loop goes on.
     */
    private void addRests()
    {
        // figure out what resources and plugins we have and add them as needed
        for (Iterator rit = resList.iterator(); rit.hasNext();)
        {
            String f = (String) rit.next();
            String res = f.substring(f.lastIndexOf("/") + 1);
            try
            {
                if (res.startsWith("Core"))
                {
                    CORE.addResource(res);
                }
                else if (res.startsWith("Charac") || res.startsWith("Product"))
                {
                    CHARACTERISTICS.addResource(res);
                }
                else if (res.startsWith("MarkVision"))
                {
                    MARKVISION.addResource(res);
                }
                else if (res.startsWith("Label"))
                {
                    // We don't do localised labels
                    if (res.indexOf("_") == -1)
                    {
                        // So 'Label_de.properties' is skipped, while a name without an underscore,
                        // such as 'LabelPlugin.properties', is added.
                        LabelResourceManager.addResource(res);
                    }
                }
            }
            catch (IOException e)
            {
                LOG.debug("Exception loading plugin resource!", e);
            }
        }
    }

    /**
     * Loads the files of each plugin the server reported, in ascending numeric id order, and
     * leaves the other files in resList for addRests. A file belongs to a plugin when its base
     * name contains the plugin's resource name anywhere, so it is loaded under every id whose name
     * it contains.
     */
    private void addOrder(List resFiles)
    {
        // this guarantees we process them in the right order
        Collections.sort(_keys);

        for (int j = 0; j < _keys.size(); j++)
        {
            // Turns the id back into the string form used as the _rMap key.
            String key = "" + _keys.get(j);
            System.out.println( "**********key = " + key );
            String pluginName = _rMap.getChild(key).stringValue();
            System.out.println( "**********key = " + key + ", " + "value = " + pluginName );
            for (Iterator rit = resFiles.iterator(); rit.hasNext();)
            {
                String f = (String) rit.next();
                String res = f.substring(f.lastIndexOf("/") + 1);
                if (res.indexOf(pluginName) != -1)
                {
                    // The file is removed from resList, not from resFiles, which is the list being
                    // iterated; the loop is unaffected, and addRests will not load this file
                    // again.
                    resList.remove(f);
                    try
                    {
                        if (res.startsWith("Core"))
                        {
                            CORE.addResource(res);
                        }
                        else if (res.startsWith("Charac") || res.startsWith("Product"))
                        {
                            CHARACTERISTICS.addResource(res);
                        }
                        else if (res.startsWith("MarkVision"))
                        {
                            MARKVISION.addResource(res);
                        }
                        else if (res.startsWith("Label"))
                        {
                            // We don't do localised labels
                            if (res.indexOf("_") == -1)
                            {
                                LabelResourceManager.addResource(res);
                            }
                        }
                    } catch ( IOException e )
                    {
                        LOG.debug( "Exception loading plugin resource!", e );
                    }
                }
            }
        }
    }

    public void conduitDisconnected(Conduit conduit)
    {
        // When the server connection drops, shutDown is queued on the conduit.
        _conduit.post(new Runnable()
        {
            public void run()
            {
                shutDown();
            }
        });
    }

    /**
     * Called for observed setName calls and directly by the constructor; the string value of data
     * is the account name appended to the title, which is always set on the event thread.
     */
    public void event(String account, String methodName, Element data)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setTitle(LabelResourceManager.getLabelResource("Label").getString("ProductName") + " - " + _conduit.getConduitName() + " / " + data.stringValue());
            }
        });
    }

    public VisualProxy getMessagePanel()
    {
        return _messagePanel;
    }


    /**
    * Kills all running provider tasks and brings up a session expiration dialog.
    */
    public void sessionExpired()
    {
        // Kill all provider tasks
        MarkVisionPanel.killAllProviderTasks();

        // Show the session expiration dialog
        new SessionExpirationDialog( this, _conduit ).show();
    }


    /**
     * Decides whether the setup dialog opens at start. A global DisableSetupDialog flag suppresses
     * it, unless a migration into the start version is recorded and that version's dialog has not
     * been viewed yet. When the dialog is not suppressed, the current user or its first group must
     * hold the MarkVisionSetup privilege, and with no current user the dialog is shown.
     */
    private boolean shouldShowSetupDialog()
    {
        if ( LOG.isDebugEnabled() )
        {
            LOG.debug("shouldShowSetupDialog() - start");
        }

        boolean bShowSetupDialog = false;
        boolean bDisableSetupDialog = false;

        // Check the global user preference data to see if the user previously specified
        // that he wants the setup dialog to be suppressed at startup.
        String globalPersistentDataID = null;

        try
        {
            // Without global persistent data the ID stays null, and every global preference check
            // below is skipped.
            globalPersistentDataID = _conduit.callRule("GetPersistentData", (new ListElem()).add("global")).stringValue();
        } catch ( RuleException re )
        {
            LOG.debug( "shouldShowSetupDialog() - No global persistent data.", re );
        }

        if ( globalPersistentDataID != null )
        {
            try
            {
                bDisableSetupDialog = _conduit.callMethod(globalPersistentDataID, "getData", (new ListElem()).add("MarkVision").add("DisableSetupDialog")).booleanValue();
            } catch ( OutputConduitException outputconduitexception )
            {
                LOG.info( "shouldShowSetupDialog() - Could not find DisableSetupDialog value.", outputconduitexception );
            }
        }

        // Get the current version string for comparison purposes.
        if ( bDisableSetupDialog )
        {
            try
            { //use to get the start version for comparison
                // Version from the Core configuration that the migration and viewed-version checks
                // compare against; it is '0' when the key is missing.
                _startVersion = CORE.getValue("SetupWizard.startVersion");
            } catch (MissingResourceException mre)
            {
                LOG.info("shouldShowSetupDialog() - Getting migrated version exception in DeviceDiscoveryPanel!", mre);
                _startVersion = "0";
            }

            // Check if migration just occurred.  When migrating from an older version to the start version or later,
            // the setup dialog is shown even when the global user preference data specifies that it should be supressed.
            Element accountElement = null;

            try
            {
                MapElem lastMigration = (MapElem)_conduit.callRule( "GetLastMigration" );

                // Only a reply with exactly two children is examined.
                if( lastMigration.getNumChildren() == 2 )
                {
                    try
                    {
                        String migratedFrom = lastMigration.getChild( "migratedFrom" ).stringValue();
                        String migratedTo = lastMigration.getChild( "migratedTo" ).stringValue();

                        // The setup dialog should appear when:
                        //     migratedFrom      <    CURRENT_VERSION
                        //     AND
                        //     (migratedTo       ==  CURRENT_VERSION
                        //     OR
                        //      migratedTo       >  CURRENT_VERSION)
                        if ( Parse.compareJavaVersionStrings( migratedFrom, _startVersion ) == -1 )
                        {
                            // Example, assuming the comparison reports -1 for older, 0 for equal
                            // and 1 for newer, as these checks expect: with start version 5.0, a
                            // migration from 4.2 to either 5.0 or 5.1 sets _isFromOldVersion.
                            int accumRet = Parse.compareJavaVersionStrings( migratedTo, _startVersion );
                            if ( (accumRet == 0) || (accumRet  == 1) )
                            {
                                _isFromOldVersion = true;
                            }
                        }
                    }
                    catch ( NoSuchElementException nsee )
                    {
                        // no matching child of element
                        // ignore
                        LOG.debug( "shouldShowSetupDialog() - GetLastMigration() returns an element w/ no children." );
                    }
                }
            }
            catch( RuleException re )
            {
                LOG.debug( "shouldShowSetupDialog()", re );
            }

            // If an upgrade was done:
            //    Bring up the setup dialog even if the DisableSetupDialog preference is set,
            //    unless it was already viewed for the current version.
            if ( _isFromOldVersion )
            {
                if( globalPersistentDataID != null )
                {
                    // Check if ViewedSetupDialogVersion matches the current version string,
                    // in which case don't pop up setup wizard again.
                    boolean viewedSetupDialogForCurVersion = false;
                    String viewedSetupDialogForVersionString = "";

                    try
                    {
                        viewedSetupDialogForVersionString = _conduit.callMethod(
                            globalPersistentDataID,
                            "getData",
                            (new ListElem()).add("MarkVision").add("ViewedSetupDialogVersion")
                            ).stringValue();

                        // After a migration, showSetupDialog stores _startVersion as
                        // ViewedSetupDialogVersion, so on the next start this equality keeps the
                        // dialog suppressed.
                        if ( Parse.compareJavaVersionStrings( viewedSetupDialogForVersionString, _startVersion) == 0)
                        {
                            viewedSetupDialogForCurVersion = true;
                        }
                    }
                    catch ( OutputConduitException outputconduitexception )
                    {
                        LOG.info( "shouldShowSetupDialog() - Could not find ViewedSetupDialogVersion value.", outputconduitexception );
                    }

                    if ( !viewedSetupDialogForCurVersion )
                    {
                        // Viewed setup dialog for previous version, show it again.
                        bDisableSetupDialog = false;
                    }
                }
            }
        }

        // Reached when the global flag is off, absent or unreadable, or when a migration overrode
        // it.
        if ( !bDisableSetupDialog )
        {
            // Get the current user's name.
            String accountElementName = null;

            try
            {
                accountElementName = _conduit.callRule( "GetCurrentUser" ).stringValue();

                try
                {
                    // Check if the account has the MarkVisionSetup privilege.
                    _conduit.callMethod( accountElementName, "getPrivilege", (new ListElem()).add("MarkVisionSetup") );
                    // getPrivilege reports a missing privilege by throwing MethodException, so
                    // returning normally means the privilege is held.
                    bShowSetupDialog = true;
                }
                catch ( MethodException mexcep )
                {
                    LOG.info( "shouldShowSetupDialog() - Account does not have MarkVisionSetup privilege.", mexcep );

                    try
                    {
                        // Check if the primary group has the MarkVisionSetup privilege.
                        Element groups = _conduit.callMethod(accountElementName, "getGroups");
                        // Only the first group is checked, and an account with no groups leaves
                        // the result false.
                        if (groups.getNumChildren() > 0)
                        {
                            _conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", (new ListElem()).add("MarkVisionSetup"));
                            bShowSetupDialog = true;
                        }
                    } catch (MethodException me)
                    {
                        LOG.info("shouldShowSetupDialog() - Group does not have MarkVisionSetup privilege.", me);
                        bShowSetupDialog = false;
                    }
                 }
            }
            catch ( RuleException re )
            {
                // A failed GetCurrentUser rule is taken to mean no accounts exist, so the dialog
                // is shown.
                LOG.info( "shouldShowSetupDialog() - No Accounts; MarkVisionSetup privilege is implied.", re );
                bShowSetupDialog = true;
            }
        }

        if ( LOG.isDebugEnabled() )
        {
            LOG.debug("shouldShowSetupDialog() - end - return value = " + bShowSetupDialog);
        }
        return bShowSetupDialog;
    }


    /**
     * Opens the welcome dialog. After a migration it also records the start version as viewed, on
     * the conduit's queue, so that shouldShowSetupDialog stops reopening the dialog for this
     * version.
     */
    private void showSetupDialog()
    {
        new WelcomeDialog( this, _conduit ).show();

        if (_isFromOldVersion)
        {
            _conduit.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Store the current version in the persistent data so that we know that
                        // the user already viewed the setup dialog for this version.
                        String globalPersistentDataID =
                            _conduit.callRule("GetPersistentData", ((new ListElem()).add("global"))).stringValue();

                        _conduit.callMethod(
                            globalPersistentDataID,
                            "putData",
                            ((new ListElem()).add("MarkVision").add("ViewedSetupDialogVersion").add(_startVersion))
                            );
                    } catch (OutputConduitException e)
                    {
                        LOG.error("Could not save 'ViewedSetupDialogVersion'", e);
                    }
                }
            });
        }
    }

    /**
    * Checks the global OracleDriverRemoved flag.
    *@return true if the warning should be shown
    */
    private boolean shouldShowOracleWarningDialog()
    {
        // Any conduit error, including missing global data, means no warning is shown.
        boolean show = false;
        try
        {
            String globalID = _conduit.callRule("GetPersistentData", (new ListElem()).add("global")).stringValue();
            show = _conduit.callMethod(globalID, "getData", (new ListElem()).add("MarkVision").add("OracleDriverRemoved")).booleanValue();
        }
        catch (OutputConduitException re){}
        return show;
    }

    /**
    *Shows the Oracle warning dialog and then clears the OracleDriverRemoved flag.
    *@param conduit The OutputConduit to the server
    */
    private void showOracleWarningDialog ( OutputConduit conduit )
    {
        // Shows the dialog, then stores FALSE in the driver-removed flag so that the next start
        // skips the warning; a failed write is logged at debug level.
        new OracleWarningDialog(conduit, this).show();

        try
        {
            String globalID = _conduit.callRule("GetPersistentData", (new ListElem()).add("global")).stringValue();
            _conduit.callMethod(globalID, "putData", (new ListElem()).add("MarkVision").add("OracleDriverRemoved").add(BooleanElem.FALSE));
        }
        catch (OutputConduitException re){ LOG.debug("showOracleWarningDialog()", re); }
    }

    /**
    * Asks the user to confirm closing, if the user's settings request it, and then shuts down.
    */
    protected void confirmClose()
    {
        // Reads the user's ConfirmProgramClose setting on the conduit's queue. When the setting is
        // false, or the user answers Yes, the program shuts down; when the setting cannot be read,
        // it shuts down without asking. Answering No leaves the window open.
        _conduit.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    String id = _conduit.callRule("GetPersistentData", ((new ListElem()).add("user"))).stringValue();
                    boolean confirm =  _conduit.callMethod(id, "getData", (new ListElem()).add("MarkVision").add("PersonalSettings.ConfirmProgramClose")).booleanValue();

                    if ((!confirm) || (JOptionPane.showConfirmDialog(MarkVisionFrame.this, new JLabel(LABELS.getString("VerifyProgramClose")), LABELS.getString("ConfirmProgramClose"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION))
                        shutDown();
                } catch (OutputConduitException ouputconduitexception)
                {
                    shutDown();
                }
            }
        });
    }

    @Override
    protected void shutDown()
    {
        // All teardown runs in one event-thread task, and the order matters. The panels stop
        // first; the layout and session data are written and the observer is removed while the
        // conduit is still open; _conduit.shutDown runs last, after dispose.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                _mvPanel.shutDown();
                _messagePanel.shutDown();

                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension size = getSize();
                double heightMargin = Math.max(0, screenSize.height - size.height);
                double widthMargin = Math.max(0, screenSize.width - size.width);

                // The layout is saved only when the window leaves more than 10% of the screen free
                // on at least one axis, so a near full-screen window keeps the earlier saved
                // layout. Example: a 1900x1000 window on a 1920x1080 screen leaves 80/1080 = 7.4%
                // and 20/1920 = 1% and is not saved; an 800x600 window leaves 44% vertically and
                // is saved.
                if ((heightMargin / screenSize.height > .10f) || (widthMargin / screenSize.width > .10f))
                {
                    MapElem param = new MapElem();
                    // These are the keys the constructor reads back: splitlocation as a ratio,
                    // location as a Point and size as a Dimension.
                    param.addChild("splitlocation", new NumberElem(new Double(_dividerLocation)));
                    param.addChild("location", new ObjectElem(getLocation()));
                    param.addChild("size", new ObjectElem(getSize()));

                    Hashtable hashtable = new Hashtable(1);
                    hashtable.put("LocalSettings.MarkVision", param);

                    _conduit.setData(hashtable, new SetDataAdapter() );
                }
                // Replaces the session-based authorized device list in the local conduit with an
                // empty table.
                MapElem config = new MapElem();
                config.add("AuthorizedDeviceList", new Hashtable());
                Hashtable table = new Hashtable(1);

                table.put("SessionBased.AuthorizedDeviceList", config);
                _localConduit.setData(table, new SetDataAdapter());

                if (_account != null)
                {
                    // _account is set only when an account was resolved at start.
                    _conduit.removeObserver(_account, "setName", MarkVisionFrame.this, new RemoveObserverAdapter());
                }

                // remove the session timeout listener when the main window goes away
                SessionExpiryHandle.getInstance().removeSessionExpirationListener();

                dispose();
                _conduit.shutDown();
            }
        });
    }
}
