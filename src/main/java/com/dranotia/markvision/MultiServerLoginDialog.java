/*
 * Shows a login dialog where the user picks one of several servers, connects to it, and then
 * enters an account and password. The constructor builds the panels, asks the local settings store
 * for the saved dialog state, and then blocks on _sync. dataUpdate or dataRequestFailed positions
 * and shows the window, and dataUpdate may start an automatic connection. Connecting and
 * disconnecting run on new threads, and the rule and method callbacks unlock controls on the Swing
 * thread as replies arrive. _fullHostName keeps the host with its port while the combo text may
 * hide a default port, and dispose writes the location, last host and recent-server list back to
 * local settings.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.conduit.Conduit;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.CustomJComboBox;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as its own listener for the Connect button, the combo box action, the local settings reply
 * and the server's rule and method replies.
 */
class MultiServerLoginDialog
   extends AbstractServerLoginDialog
   implements ActionListener, DataListener, MethodListener, RuleListener
{
    /**
     * Editable server chooser. A manual connect uses its text, and its list shows recent servers
     * newest first.
     */
    private CustomJComboBox _servers      = new CustomJComboBox();
    /**
     * Kept in a field so dataUpdate can detach it while it sets the text and attach it again
     * afterwards.
     */
    private DocumentListener _serversListener;
    /**
     * Saved host list from local settings in oldest-first order. dispose rebuilds it with the
     * current host appended last.
     */
    private ListElem       _connectedServerList;
    private LocalConduit   _localConduit = LocalConduit.getInstance();
    private MVPCheckBox    _autoLoginCheckbox;
    private MVPButton      _connectButton, _browseButton;
    /**
     * Location read from settings. dispose writes it back when the window is hidden, so an
     * auto-login that never shows the dialog keeps the old position.
     */
    private Point          _mypoint;
    /**
     * Host to connect to, including any port, set from settings or the browse dialog. Any edit of
     * the combo text sets it back to null, so the typed text is used instead.
     */
    private String         _fullHostName;


    protected MultiServerLoginDialog( boolean trace, boolean auditTrace, String titleKey, String helpKey )
    {
        super( trace, auditTrace, titleKey, helpKey );
        initializeGui();

        JPanel  cp = (JPanel)getContentPane();

        JPanel  serverPanel = new JPanel( new GridBagLayout() );
        serverPanel.setBackground( Color.white );
        serverPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 5 ) );
        GridBagConstraints  c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets( 0, 0, 0, 5 );
        c.gridwidth = 3;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        serverPanel.add( new MVPLabel( "SelectMarkVisionServer", _servers ), c );

        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.gridy = 1;
        c.weighty = 1.0;
        serverPanel.add( _servers, c );

        _connectButton = new MVPButton( "Connect", MVPButton.DEFAULT_BUTTON );
        // Connect starts disabled when the field is empty, and the listener below keeps it in step
        // with the text.
        _connectButton.setEnabled( _servers.getText().length() > 0 );
        _connectButton.addActionListener( this );

        _serversListener = new DocumentListener()
        {
            public void insertUpdate( DocumentEvent doce )
            {
                changedUpdate( doce );
            }


            public void removeUpdate( DocumentEvent doce )
            {
                changedUpdate( doce );
            }


            public void changedUpdate( DocumentEvent doce )
            {
                // An edit means a different host. The account fields go inactive until a server
                // answers again, and the stored full host name is dropped so actionPerformed uses
                // the visible text.
                _connectButton.setEnabled( _servers.getText().length() > 0 );
                _accountLabel.setEnabled( false );
                _account.setEnabled( false );
                _passwordLabel.setEnabled( false );
                _password.setEnabled( false );
                _fullHostName = null;
            }
        };

        _servers.getDocument().addDocumentListener( _serversListener );
        // Pressing Enter in the combo also reaches actionPerformed, the same as clicking the
        // Connect button.
        _servers.addActionListener( this );

        c.fill = GridBagConstraints.NONE;
        c.gridx = 1;
        c.weightx = 0.0;
        serverPanel.add( _connectButton, c );

        _browseButton = new MVPButton( "Browse..." );
        _browseButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                onBrowse();
            }
        } );

        c.gridx = 2;
        serverPanel.add( _browseButton, c );

        cp.add( serverPanel );

        JPanel  divider = new JPanel();
        divider.setBackground( Color.white );
        divider.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 10 ), BorderFactory.createLineBorder( Color.black ) ) );
        divider.setPreferredSize( new Dimension( divider.getWidth(), 2 ) );
        cp.add( divider );

        createAccountPasswordPanel( false );

        _autoLoginCheckbox = new MVPCheckBox( "LoginDialogCheckBoxCaption" );
        _autoLoginCheckbox.addItemListener( new ItemListener()
        {
            public void itemStateChanged( ItemEvent ie )
            {
                _autoLogin = ( ie.getStateChange() == ItemEvent.SELECTED );
            }
        } );

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        JPanel  checkBoxPanel = new JPanel( new GridBagLayout() );
        checkBoxPanel.add( _autoLoginCheckbox, c );
        cp.add( checkBoxPanel );

        createButtonPanel();
        // Until a server is connected the login button plays the cancel role. methodSucceeded and
        // disconnect switch its type back and forth.
        _loginButton.setType( MVPButton.CANCEL_BUTTON );
        pack();

        Vector  vector = new Vector( 1, 1 );
        vector.addElement( "LocalSettings.MultiServerLoginDialog" );
        // Asks for the saved dialog state. The reply arrives in dataUpdate or dataRequestFailed,
        // and both of them show or position the window.
        _localConduit.getData( vector, this );

        // Blocks the constructing thread until _sync is notified, so the constructor returns only
        // when the dialog's work is over. An interrupt ends the wait the same way. Disposing on
        // the Swing thread then saves settings through dispose.
        synchronized ( _sync )
        {
            try
            {
                _sync.wait();
            }
            catch ( InterruptedException e )
            {
                // don't care
            }
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    dispose();
                }
            } );
        }
    }


    /**
     * One handler serves both the button and the combo. With a live conduit the button reads
     * Disconnect, so the click disconnects; otherwise it connects.
     */
    public void actionPerformed( ActionEvent ae )
    {
        if ( _conduit != null )
        {
            onDisconnect();
        }
        else
        {
            // A full host name from settings or browsing wins over the visible text, because the
            // text may have lost a default port. For example, a saved "host:9188" shows as "host"
            // but connects to "host:9188".
            if ( _fullHostName != null )
            {
                String  osName = System.getProperty( "os.name" );
                // On AIX the popup is closed without first checking whether it reports itself
                // visible.
                if ( ( osName != null ) && osName.startsWith( "AIX" ) )
                {
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            _servers.setCustomPopupMenuVisible( false );
                        }
                    } );
                }
                onConnect( _fullHostName );
            }
            else
            {
                if ( _servers.isCustomPopupMenuVisible() )
                {
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            _servers.setCustomPopupMenuVisible( false );
                        }
                    } );
                }
                // Typed text goes to connect, which trims it and reports an empty value as an
                // unknown host.
                onConnect( _servers.getText() );
            }
        }
    }


    /**
     * With no saved settings the dialog is centered and shown, with no preselected host and
     * auto-login off.
     */
    public void dataRequestFailed( GetDataException gde )
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // Centering example: a screen width of 1280 and a dialog width of 400 give x =
                // (1280 - 400) / 2 = 440.
                setLocation( ( Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width ) / 2,
                ( Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height ) / 2 );
                _servers.requestFocus();
                setVisible( true );
            }
        } );
    }


    public void dataUpdate( Hashtable dataTable )
    {
        // The map is cast without a null check, so the reply must contain this key.
        MapElem map = (MapElem)dataTable.get( "LocalSettings.MultiServerLoginDialog" );
        if ( map.hasChild( "isCheckBoxSelected" ) )
        {
            _autoLogin = ( (BooleanElem)map.getChild( "isCheckBoxSelected" ) ).booleanValue();
            _autoLoginCheckbox.setSelected( _autoLogin );
        }

        if ( map.hasChild( "connectedServerList" ) )
        {
            _connectedServerList = (ListElem)map.getChild( "connectedServerList" );

            // The combo lists servers newest first, the reverse of the stored order.
            _servers.setModel( new DefaultComboBoxModel( invertServerList( _connectedServerList ) ) );
        }

        Point  position;
        String hostname = new String();
        // Location and hostname are read in one try, so if either is missing the window is
        // centered. A saved location without a hostname is therefore still centered on screen,
        // although _mypoint keeps the saved value.
        try
        {
            position = (Point)map.getChild( "location" ).objectValue();
            _mypoint = position;
            hostname = ( (StringElem)map.getChild( "hostname" ) ).stringValue();
        }
        catch ( NoSuchElementException nee )
        {
            position = new Point( ( Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width ) / 2,
            ( Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height ) / 2 );
        }

        _fullHostName = hostname;

        final Point  finalPosition = position;
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                setLocation( finalPosition );
                // Detaching the listener keeps this setText from clearing _fullHostName and
                // disabling the account fields.
                _servers.getDocument().removeDocumentListener( _serversListener );
                // Only a non-default port is shown: "srv:8080" displays in full, while "srv:9188"
                // and "srv" both display as "srv".
                if ( ( _fullHostName.indexOf( ":" ) != -1 ) && ( !( _fullHostName.substring( _fullHostName.indexOf( ":" ) ).equals( ":9188" ) ) ) )
                {
                    _servers.setText( _fullHostName );
                }
                else
                {
                    _servers.setText( ( _fullHostName.indexOf( ":" ) == -1 ) ? _fullHostName : _fullHostName.substring( 0, _fullHostName.indexOf( ":" ) ) );
                }
                _servers.getDocument().addDocumentListener( _serversListener );
                _servers.requestFocus();
                // With auto-login the window stays hidden. methodSucceeded or connect shows it
                // later if the user must act.
                if ( !_autoLogin )
                {
                    setVisible( true );
                }
                else
                {
                    setVisible( false );
                }

                _servers.setDefaultDocumentListener();
                // Recomputed here because the listener was detached while the text was set.
                _connectButton.setEnabled( _servers.getText().length() > 0 );
            }
        } );
        // Auto-login connects right away from the calling thread, alongside the Swing work queued
        // above. onConnect hands the network work to a new thread.
        if ( _autoLogin )
        {
            onConnect( _fullHostName );
        }
    }


    public void dispose()
    {
        MapElem  map = new MapElem();
        ListElem list = new ListElem();

        // A hidden window's location is not meaningful, so the location read at startup is written
        // back instead. It is null if none was loaded.
        if ( isVisible() )
        {
            map.addChild( "location", new ObjectElem( getLocation() ) );
        }
        else
        {
            map.addChild( "location", new ObjectElem( _mypoint ) );
        }

        // Host, checkbox and server list are written only once a connection attempt has set
        // _connectedHostname. Otherwise this map holds only the location.
        if ( _connectedHostname != null )
        {
            // The hostname is saved with its port, before the default port is stripped below, so
            // the next start connects to exactly the same address.
            map.addChild( "hostname", new StringElem( _connectedHostname ) );
            map.addChild( "isCheckBoxSelected", BooleanElem.valueOf( _autoLogin ) );

            // For the list, a default port is dropped and any other port is kept: "srv:9188"
            // becomes "srv" while "srv:8080" stays as it is. This matches how invertServerList
            // shows entries.
            if ( ( _connectedHostname.indexOf( ":" ) == -1 ) || ( _connectedHostname.substring( _connectedHostname.indexOf( ":" ) ).equals( ":9188" ) ) )
            {
                _connectedHostname = ( ( _connectedHostname.indexOf( ":" ) ) == -1 ? _connectedHostname : _connectedHostname.substring( 0, _connectedHostname.indexOf( ":" ) ) );
            }

            if ( _connectedServerList != null )
            {
                Enumeration enumeration = _connectedServerList.getChildren();

                while ( enumeration.hasMoreElements() )
                {
                    String hostname = ( (StringElem)enumeration.nextElement() ).stringValue();
                    // Copies the old list without the current host, so that host appears only
                    // once, at the end.
                    if ( !_connectedHostname.equals( hostname ) )
                    {
                        list.add( new StringElem( hostname ) );
                    }
                }

                // Drops the oldest entry when more than 19 were copied. With 20 other hosts, one
                // is removed, and appending the current host makes 20 again.
                if ( ( list.getNumChildren() ) > 19 )
                {
                    list.removeChild( 0 );
                }

            }

            // The most recent host goes last, and invertServerList reverses this order for
            // display.
            list.add( new StringElem( _connectedHostname ) );
            map.addChild( "connectedServerList", list );
        }

        Hashtable table = new Hashtable( 1 );
        table.put( "LocalSettings.MultiServerLoginDialog", map );
        _localConduit.setData( table, new SetDataAdapter() );
        super.dispose();
    }


/**
 * inverts the list so it displays in order of most recently connected rather than least  
 */
    public Vector invertServerList( ListElem list )
    {
        Vector invertList = new Vector();
        String hostName = null;
        ElementIterator iterator = list.iterator();
        while ( iterator.hasNext() )
        {
            hostName = ( (StringElem)iterator.next() ).stringValue();

            // Strips a default port the same way dispose does, so stored and displayed names
            // match.
            int index = hostName.indexOf( ":" );
            if ( ( index == -1 ) || ( hostName.substring( index ).equals( ":9188" ) ) )
            {
                hostName = ( index == -1 ) ? hostName : hostName.substring( 0, index );
            }

            invertList.add( hostName );
        }

        Collections.reverse( invertList );

        return invertList;
    }


/**
 * Called when a method call fails.
 * @param me The underlying cause of the failure.
 */
    public void methodFailed( MethodException me )
    {
        // The base class handles the failure first. Here the server controls are unlocked, and the
        // text is selected so another host can be typed over it.
        super.methodFailed( me );
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                _connectButton.setEnabled( true );
                _browseButton.setEnabled( true );
                _servers.setEnabled( true );
                _servers.selectAll();
                _servers.requestFocus();
                setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
            }
        } );
    }


    public void methodSucceeded( String rule, String method, ListElem args, Element returnValue )
    {
        // Only the getUsers reply is handled here; replies from other methods are ignored.
        if ( method.equals( "getUsers" ) )
        {
            // A non-empty user list means the server wants credentials, so the account fields open
            // and Connect becomes Disconnect. An empty list logs in at once.
            if ( returnValue.getNumChildren() > 0 )
            {
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        _connectButton.setText( "Disconnect" );
                        _connectButton.setType( MVPButton.REGULAR_BUTTON );
                        _connectButton.setEnabled( true );
                        _accountLabel.setEnabled( true );
                        _account.setEnabled( true );
                        _account.requestFocus();
                        _passwordLabel.setEnabled( true );
                        _password.setEnabled( true );
                        // Login stays disabled until the account field holds a name with non-blank
                        // characters.
                        _loginButton.setEnabled( _account.getText().trim().length() > 0 );
                        _loginButton.setType( MVPButton.DEFAULT_BUTTON );
                        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                        // An auto-login kept the window hidden, so it must appear now for the user
                        // to type credentials.
                        if ( _autoLogin )
                        {
                            setVisible( true );
                        }
                    }
                } );
            }
            else
            {
                setLoggedIn( true );
            }
        }
    }


/**
 * Called when a rule call succeeds.
 * @param rule The rule called.
 * @param arguments The arguments to the rule.
 * @param status The returned status.
 */
    public void ruleSucceeded( String rule, ListElem arguments, Element status )
    {
        super.ruleSucceeded( rule, arguments, status );

        // Only a version reply that reports a mismatch needs action here.
        if ( rule.equals( "version" ) )
        {
            if ( _versionMismatch )
            {
                // Choosing to upgrade ends the dialog as not logged in.
                if ( _versionSyncDialog.upgradePressed() )
                {
                    setLoggedIn( false );
                    return;
                }
                else
                {
                    // Declining the upgrade drops the conduit reference, so the next button press
                    // connects rather than disconnects.
                    _conduit = null;
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            _connectButton.setEnabled( true );
                            _browseButton.setEnabled( true );
                            _servers.setEnabled( true );
                            setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                        }
                    } );
                }
            }
        }
    }


/**
 * Called when a rule call fails.
 * @param rfe The underlying cause of the failure.
 */
    public void ruleFailed( RuleException rfe )
    {
        super.ruleFailed( rfe );

        // Failures of every rule except SetCurrentUser unlock the server controls for another
        // attempt.
        if ( !rfe.getRule().equals( "SetCurrentUser" ) )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    _connectButton.setEnabled( true );
                    _browseButton.setEnabled( true );
                    _servers.setEnabled( true );
                    setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                }
            } );
        }
    }


    /**
     * Runs on the thread started by onConnect. On success it only sends the version rule and
     * returns, and the outcome arrives in ruleSucceeded or ruleFailed.
     */
    protected void connect( String hostname )
    {
        String  connectionStatusMessage; // In sentence format, ex. "\n This is a sentence."

        hostname = hostname.trim();
        if ( hostname.length() != 0 )
        {
            try
            {
                _conduit = new Conduit( hostname, _logging, _tracing, "SSLCoreService" );
                // Recorded right after the conduit is created, so dispose saves this host even if
                // the version check or login fails later.
                _connectedHostname = hostname;
                _conduit.callRule( "version", new ListElem(), this );
                return;
            }
            catch ( UnknownHostException uhe )
            {
                // UnknownHostException and ConnectException both extend RemoteException, so they
                // must be caught before the general RemoteException branch.
                connectionStatusMessage = "\n" + _labels.getString( "UnknownHost" );
            }
            catch ( ConnectException ce )
            {
                connectionStatusMessage = "\n" + _labels.getString( "ConnectionRefused" );
            }
            catch ( RemoteException re )
            {
                String message = re.getMessage();

                // Find specific error string in large error message
                try
                {
                    // Takes the message from the store exception's name onward. If that name is
                    // absent, indexOf gives -1 and substring throws, which falls to the generic
                    // error below; a null message does the same.
                    String storeMessage = message.substring( message.indexOf( "core.ObjectStoreException" ) );
                    connectionStatusMessage = "\n" + parseErrorMessage( storeMessage, "Maximum number of non-local sessions reached:" );
                }
                catch ( Exception e )
                {
                    System.err.println( message );
                    connectionStatusMessage = "\n" + _labels.getString( "Error" );
                }
            }
            catch ( Exception e )
            {
                connectionStatusMessage = "\n" + _labels.getString( "Error" );
            }
        }
        else
        {
            // An empty or all-blank host is reported as unknown without any connection attempt.
            connectionStatusMessage = "\n" + _labels.getString( "UnknownHost" );
        }
        String anotherQuestion = "\n" + _labels.getString( "AnotherHostConnectivityQuestion" );

        // The prompt joins the host-specific error text, the reason found above, and a question
        // about trying another host. Yes keeps the dialog open, and No gives up.
        boolean anotherHost = JOptionPane.showConfirmDialog( this, MessageFormat.format( _labels.getString( "ErrorConnectingToX" ), new Object[] { hostname } ) + connectionStatusMessage + anotherQuestion, _labels.getString( "Error" ), JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;

        if ( anotherHost )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    _connectButton.setEnabled( true );
                    _browseButton.setEnabled( true );
                    _servers.selectAll();
                    _servers.setEnabled( true );
                    _servers.requestFocus();
                    // Auto-login is turned off and the saved full host is dropped, so the next
                    // attempt uses whatever the user types.
                    _autoLoginCheckbox.setSelected( false );
                    _autoLogin = false;
                    _fullHostName = null;
                    setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
                    // An auto-login attempt may have kept the window hidden, so it is shown now.
                    if ( !isVisible() )
                    {
                        setVisible( true );
                    }
                }
            } );
        }
        else
        {
            // Declining another host ends the dialog as not logged in.
            setLoggedIn( false );
        }
    }


    /**
     * Runs on the thread started by onDisconnect. It closes the conduit and restores the server
     * controls to their pre-connect state. The account fields locked by onDisconnect stay
     * disabled.
     */
    protected void disconnect()
    {
        _conduit.shutDown();
        _conduit = null;

        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                _connectButton.setText( "Connect" );
                _connectButton.setType( MVPButton.DEFAULT_BUTTON );
                _connectButton.setEnabled( true );
                _browseButton.setEnabled( true );
                _servers.setEnabled( true );
                _servers.requestFocus();
                // The login button returns to the cancel role it had after construction.
                _loginButton.setType( MVPButton.CANCEL_BUTTON );
                setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
            }
        } );
    }


    /**
     * Locks the server controls and shows a busy cursor, then runs connect on a new thread so
     * network calls do not block the caller. The failure callbacks, the connect error path and
     * disconnect unlock the controls again.
     */
    protected void onConnect( final String hostname )
    {
        _connectButton.setEnabled( false );
        _browseButton.setEnabled( false );
        _servers.setEnabled( false );
        setCursor( CursorManager.ARROWHOURGLASS_CURSOR );

        Runnable connectRunnable = new Runnable()
        {
            public void run()
            {
                connect( hostname );
            }
        };

        ( new Thread( connectRunnable ) ).start();
    }


    /**
     * Mirrors onConnect for the disconnect path. The account fields and login button lock, and
     * disconnect runs on its own thread.
     */
    protected void onDisconnect()
    {
        _connectButton.setEnabled( false );
        _accountLabel.setEnabled( false );
        _account.setEnabled( false );
        _passwordLabel.setEnabled( false );
        _password.setEnabled( false );
        _loginButton.setEnabled( false );
        setCursor( CursorManager.ARROWHOURGLASS_CURSOR );

        Runnable disconnectRunnable = new Runnable()
        {
            public void run()
            {
                disconnect();
            }
        };

        ( new Thread( disconnectRunnable ) ).start();
    }


    /**
     * On OK the chosen server is shown without a default port, kept in full in _fullHostName, and
     * connected to at once. _fullHostName is assigned after setText because the document listener
     * clears it on every edit. Any exception while browsing appears as an error message.
     */
    protected void onBrowse()
    {
        try
        {
            SlpDialog dialog = new SlpDialog( this );
            if ( dialog.okPressed() )
            {
                String host = dialog.getServer();
                int index = host.indexOf( ":" );
                if ( ( index == -1 ) || ( host.substring( index ).equals( ":9188" ) ) )
                {
                    _servers.setText( ( index == -1 ) ? host : host.substring( 0, index ) );
                }
                else
                {
                    _servers.setText( host );
                }
                _fullHostName = host;
                onConnect( host );
            }
        }
        catch ( Exception e )
        {
            JOptionPane.showMessageDialog( this, _labels.getString( "ErrorBrowsingForMarkVisionServers" ), _labels.getString( "Error" ), JOptionPane.ERROR_MESSAGE );
        }
    }


    void onLogin()
    {
        // Locking the checkbox stops the user from changing _autoLogin after login has begun.
        _autoLoginCheckbox.setEnabled( false );
        super.onLogin();
    }
}
