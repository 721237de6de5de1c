/*
 * Builds a Swing panel that shows and edits a set of device security settings for the selected
 * target. When the superclass reports the target as authenticated and one device is selected, it
 * reads current values from the conduit and turns each key present in the result into a combo box
 * or spinner description. These descriptions become label and control rows, with login restriction
 * rows under a bold heading, plus Apply and Reset buttons. Apply collects only the controls the
 * user changed, sends the TLS certificate verification value through the setting manager and the
 * rest through the security configuration service, then reports per device. Reset rebuilds
 * everything by calling initialize again.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel whose fields carry state between calls: readMiscellaneousSecuritySettings fills
 * _certDefaults, tlsCertVerifyValue and oldName; the generate methods turn them into _settingsList
 * and _panelParameterList; buildPanel reads those lists; applyAction reads the controls back from
 * _certDefaultPanel.
 */
@SuppressWarnings("unchecked")
public class MiscellaneousSecuritySettings extends AbstractSecuritySettings
{

    // Building the User Interface for the Time-Out Variables
    private static final long serialVersionUID = 1218929664189200923L;
    /**
     * Created in initialize and passed to every CertDefComponents, which asks it to build the
     * actual control.
     */
    private ControlFactory _factory;
    /**
     * Recreated by each drawPanel call; enabled only from CertDefComponents.actionPerformed once
     * some control changes.
     */
    protected MVPButton _resetButton;
    protected MVPButton _applyButton;
    protected MVPLabel _label;
    /**
     * getSettingList scans the direct children of this panel, so each CertDefComponents must be
     * added straight to it, not nested.
     */
    protected JPanel _certDefaultPanel;
    /**
     * Replaced by an empty map at the start of each read, so with several devices selected, or
     * when the read fails, no setting rows are built.
     */
    private MapElem _certDefaults;
    /**
     * One entry per combo or spinner above the heading; each entry is a single-key map from label
     * key to the control description.
     */
    private ListElem _settingsList;
    private ListElem _panelParameterList;
    StringElem currentValue;
    /**
     * Sent as the third argument of setMiscellaneousSecuritySettings; keeps "General" unless the
     * device result has a "name" child.
     */
    StringElem oldName = new StringElem("General");
    /**
     * Overwritten by every comboBoxVariableInfo call, so it holds the flags of the last combo
     * built. Since resetAction is generated before tlsCertVerify, it holds the tlsCertVerify flags
     * whenever that key exists, and setCertificate sends it as "info".
     */
    Element _variableInfo;

    /**
     * The "current" value from GetSettingInfo; when non-null it is preferred over _certDefaults as
     * the tlsCertVerify combo's starting value.
     */
    Element tlsCertVerifyValue;

    /**
     * Only stores what the superclass needs; nothing is read or built until initialize runs.
     */
    public MiscellaneousSecuritySettings( OutputConduit conduit, Hashtable<Object, Object> options )
    {
        super( conduit, options );
    }

    /**
     * Also re-entered through refresh. Without authentication it shows only the error label and
     * none of the setting fields are filled.
     */
    public void initialize()
    {
        super.initialize();
        if( _authenticationFlag )
        {
            // A fresh list so createTargetList does not append to entries from an earlier build.
            _targetList = new ListElem();
            _factory = new ControlFactory();
            createTargetList( _target );
            // Order matters: the read fills _certDefaults, the two generate calls depend on it,
            // and buildGUI depends on both generated lists.
            readMiscellaneousSecuritySettings();
            _settingsList = generateParametersForUI();
            _panelParameterList = generatePanelParameterForUI();
            buildGUI();
            // Registered under the conduit's name; shutDown removes this panel again.
            CursorManager.getCursorManager( _conduit.getConduitName() ).addComponent( this );
            revalidate();
            repaint();
        }
        else
        {
            // Create panel to display authentication error
            JPanel _errorPanel = new JPanel( new GridBagLayout() );
            _errorPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
            _errorPanel.setBackground( Color.white );
            GridBagConstraints _gbc = new GridBagConstraints();
            _gbc.anchor = GridBagConstraints.NORTHWEST;
            _gbc.gridx = 0;
            _gbc.gridy = 0;
            _gbc.weightx = 1.0;
            _gbc.weighty = 1.0;
            // The string passed is a label key.
            _errorPanel.add( new MVPLabel( "OneorMoreUnauthenticatedDevices" ), _gbc );
            add( _errorPanel, BorderLayout.NORTH );

            // Have to update GUI after this AWT event when rebuilding Tree
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    revalidate();
                    repaint();
                }
            } );
        }
    }

    /**
     * removeAll lets repeated calls, such as a Reset, replace the earlier rows and buttons instead
     * of adding a second set.
     */
    protected void buildGUI()
    {
        removeAll();
        setLayout( new BorderLayout() );
        setBackground( Color.WHITE );
        add( buildPanel(), BorderLayout.NORTH );
        // drawPanel builds new buttons each time, so after a rebuild both start disabled again.
        add( drawPanel( new ListElem() ), BorderLayout.SOUTH );
        revalidate();
        repaint();
    }

    // Building the Panel for Reset and Apply Buttons
    protected JPanel drawPanel( ListElem parms )
    {
        JPanel panel = new JPanel( new FlowLayout() );
        panel.setBackground( Color.WHITE );
        _applyButton = new MVPButton( "Apply" );
        _applyButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                applyAction();
            }
        } );
        // Stays disabled until a CertDefComponents reports a change, so Apply cannot send an empty
        // update from a fresh panel.
        _applyButton.setEnabled( false );
        panel.add( _applyButton );
        _resetButton = new MVPButton( "Reset" );
        _resetButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Reset rereads the device through refresh, which discards any unapplied edits by
                // rebuilding every control.
                refresh();
            }
        } );
        _resetButton.setEnabled( false );
        panel.add( _resetButton );
        return panel;
    }

    /**
     * Does nothing beyond clearing _certDefaults unless exactly one device is selected. The two
     * reads sit in separate try blocks, so a failure in the first still lets the second run.
     */
    private void readMiscellaneousSecuritySettings()
    {
        _certDefaults = new MapElem();

        if( _singleSelection )
        {
            try
            {
                // The request spec names the target through a device id list holding only _target.
                MapElem settingSpec = new MapElem();
                ListElem settingNames = new ListElem();
                ListElem deviceIdList = new ListElem();

                settingSpec.addChild( "typeName", new StringElem( "deviceIdList" ) );
                deviceIdList.add( new StringElem( _target ) );
                settingSpec.addChild( "typeData", deviceIdList );

                settingSpec.addChild( "settingType", new StringElem( "PrintServer" ) );

                settingNames.add( new StringElem( "security.deviceSecurity.miscSecurity.tlsCertVerify" ) );
                // GetSettingInfo receives the spec and the list of setting names; its result is
                // keyed by the full setting name.
                Element result = _conduit
                        .callMethod( "settingManager", "GetSettingInfo", new ListElem().add( settingSpec ).add(
                                settingNames ) );

                // Both checks guard the getChild chain, so the field is set only when the setting
                // and its "current" child exist.
                if( result.hasChild( "security.deviceSecurity.miscSecurity.tlsCertVerify" )
                        && result.getChild( "security.deviceSecurity.miscSecurity.tlsCertVerify" ).hasChild( "current" ) )
                {
                    tlsCertVerifyValue = result.getChild( "security.deviceSecurity.miscSecurity.tlsCertVerify" ).getChild(
                            "current" );
                }
            }
            catch( Exception e )
            {
            }

            try
            {
                // The result's "data" child is expected to hold at index 1 a list whose first
                // element is the map of values. If the call throws or that element is not a
                // MapElem, the catch is reached before assignment and the empty map from the start
                // stays in place.
                Element result = _conduit.callMethod( "securityConfig", "getMiscellaneousSecuritySettings",
                        new ListElem().add( _target ) );
                _certDefaults = (MapElem) result.getChild( "data" ).getChild( 1 ).getChild( 0 );

                if( _certDefaults.hasChild( "name" ) )
                {
                    // Keeps the device's own name so the write-back call can pass it.
                    oldName = (StringElem) _certDefaults.getChild( "name" );
                }
            }
            catch( Exception e )
            {
            }

        }
    }

    /**
     * Adds a combo or spinner only for keys the device returned; the add order here (resetAction,
     * tlsCertVerify, minimumPinLength) becomes the row order on screen.
     */
    private ListElem generateParametersForUI()
    {
        ListElem settingsList = new ListElem();
        if( _certDefaults.hasChild( "resetAction" ) )
        {
            // Binds to the parameters zero and two; only two is read, as the fallback value, so a
            // missing device value shows option value 0.
            settingsList.add( comboBoxVariableInfo( "resetAction", "resetAction", 255, 0, BooleanElem.FALSE ) );
        }
        if( _certDefaults.hasChild( "tlsCertVerify" ) )
        {
            settingsList.add( comboBoxVariableInfo( "tlsCertVerify", "tlsCertVerify", 255, 0, BooleanElem.FALSE ) );
        }
        if( _certDefaults.hasChild( "minimumPinLength" ) )
        {
            // Example: with no stored value the spinner starts at 4 and runs from 4 to 16 in steps
            // of 1.
            settingsList.add( spinnerVariableInfo( "minimumPinLength", "minimumPinLength", 4, 16, 4, BooleanElem.FALSE ) );
        }
        return settingsList;
    }

    /**
     * Builds the rows shown under the LoginRestrictions heading. The first argument becomes the
     * row label and control name, the second is the key written back to the device, so
     * "LoginFailures" edits are saved as loginAttemptsBeforeLock.
     */
    private ListElem generatePanelParameterForUI()
    {
        ListElem panelParameterList = new ListElem();
        // Logout Delay
        if( _certDefaults.hasChild( "logoutDelay" ) )
        {
            panelParameterList.add( spinnerVariableInfo( "logoutDelay", // Variable
                                                                        // name
                                                                        // for
                                                                        // message
                                                                        // resource
                    "logoutDelay", // ID to save element as
                    1, // min
                    900, // max
                    3, // default
                    BooleanElem.FALSE ) ); // Validation Required
        }
        // Remote Login Timeout
        if( _certDefaults.hasChild( "remoteLoginTimeout" ) )
        {
            panelParameterList.add( spinnerVariableInfo( "remoteLoginTimeout", // Variable
                                                                               // name
                                                                               // for
                                                                               // message
                                                                               // resource
                    "remoteLoginTimeout", // ID to save element as
                    1, // min
                    120, // max
                    10, // default
                    BooleanElem.FALSE ) ); // Validation Required
        }
        // Login Attempts Before Lock
        if( _certDefaults.hasChild( "loginAttemptsBeforeLock" ) )
        {
            panelParameterList.add( spinnerVariableInfo( "LoginFailures", // Variable
                                                                          // name
                                                                          // for
                                                                          // message
                                                                          // resource
                    "loginAttemptsBeforeLock", // ID to save element as
                    1, // min
                    10, // max
                    5, // default
                    BooleanElem.FALSE ) ); // Validation Required
        }
        // Failure Time Frame
        if( _certDefaults.hasChild( "loginAttemptsWindowTime" ) )
        {
            panelParameterList.add( spinnerVariableInfo( "FailureTimeFrame", // Variable
                                                                             // name
                                                                             // for
                                                                             // message
                                                                             // resource
                    "loginAttemptsWindowTime", // ID to save element as
                    1, // min
                    60, // max
                    3, // default
                    BooleanElem.FALSE ) ); // Validation Required
        }
        // Lockout Time
        if( _certDefaults.hasChild( "loginAttemptsPunishmentTime" ) )
        {
            panelParameterList.add( spinnerVariableInfo( "LockoutTime", // Variable
                                                                        // name
                                                                        // for
                                                                        // message
                                                                        // resource
                    "loginAttemptsPunishmentTime", // ID to save element as
                    1, // min
                    60, // max
                    5, // default
                    BooleanElem.FALSE ) ); // Validation Required
        }

        return panelParameterList;
    }

    /**
     * Returns a one-key map from nameId to a settings map holding variableInformation flags, the
     * id, the starting value (single selection only) and numbered text/value option pairs.
     * Example: resetAction with a device value of 2 starts at 2; with none it starts at
     * IntegerElem(0) because the caller passes two as 0.
     */
    private MapElem comboBoxVariableInfo( String nameId, String id, int zero, int two, BooleanElem validationRequired )
    {
        Element defaultValue;
        if( id.equals( "tlsCertVerify" ) )
        {
            if( tlsCertVerifyValue != null )
            {
                defaultValue = tlsCertVerifyValue;
            }
            else
            {
                defaultValue = new IntegerElem( two );
            }
        }
        else
        {
            if( _certDefaults != null && _certDefaults.hasChild( id ) )
            {
                defaultValue = _certDefaults.getChild( id );
            }
            else
            {
                defaultValue = new IntegerElem( two );
            }
        }
        // _variableInfo is used as the value for the settingsMap key,setting
        // up device variable value for the target devices
        _variableInfo = new MapElem();
        MapElem variableMap = new MapElem();
        MapElem settingsMap = new MapElem();

        _variableInfo.addChild( "variableFlags.isBoolean", new StringElem( "No" ) );
        _variableInfo.addChild( "variableFlags.noInfoReturned", new StringElem( "No" ) );
        _variableInfo.addChild( "variableFlags.readOnly", new StringElem( "No" ) );
        _variableInfo.addChild( "commandType", new StringElem( "Setting" ) );
        _variableInfo.addChild( "validationRequired", validationRequired );
        settingsMap.addChild( "variableInformation", _variableInfo );
        settingsMap.addChild( "id", new StringElem( id ) );
        if( _singleSelection )
        {
            // With several devices there is no single value to show, so the control gets no
            // "current" entry.
            settingsMap.addChild( "current", defaultValue );
        }
        // Setting No Effect to 0 value and Disabling Support to 1
        if( "tlsCertVerify".equals( id ) )
        {
            settingsMap.addChild( "0.text", new StringElem( VisualProxy._labels.getString( "Never" ) ) );
            settingsMap.addChild( "0.value", new IntegerElem( 0 ) );
            settingsMap.addChild( "1.text", new StringElem( VisualProxy._labels.getString( "Allow" ) ) );
            settingsMap.addChild( "1.value", new IntegerElem( 3 ) );
            settingsMap.addChild( "2.text", new StringElem( VisualProxy._labels.getString( "Try" ) ) );
            settingsMap.addChild( "2.value", new IntegerElem( 4 ) );
            settingsMap.addChild( "3.text", new StringElem( VisualProxy._labels.getString( "Demand" ) ) );
            settingsMap.addChild( "3.value", new IntegerElem( 2 ) );
        }
        else
        {
            settingsMap.addChild( "1.text", new StringElem( VisualProxy._labels.getString( "AccessControl_NoSecurity" ) ) );
            settingsMap.addChild( "1.value", new IntegerElem( 1 ) );
            settingsMap.addChild( "0.text", new StringElem( VisualProxy._labels.getString( "NoEffect" ) ) );
            settingsMap.addChild( "0.value", new IntegerElem( 0 ) );
            settingsMap.addChild( "2.text", new StringElem( VisualProxy._labels.getString( "ResetFactoryDefaults" ) ) );
            settingsMap.addChild( "2.value", new IntegerElem( 2 ) );
        }
        variableMap.addChild( nameId, settingsMap );
        return variableMap;
    }

    /**
     * Same outer shape as the combo builder: a one-key map from nameId to the control description,
     * here a "RangeCombo" with start, end, a step of 1 and the id. Example: logoutDelay with no
     * device value yields current 3, start 1 and end 900.
     */
    private MapElem spinnerVariableInfo( String nameId, String id, int min, int max, int def, BooleanElem validationRequired )
    {
        Element defaultValue;
        // A value the device returned wins over the def parameter; the default is used only when
        // the key is absent.
        if( _certDefaults != null && _certDefaults.hasChild( id ) )
        {
            defaultValue = _certDefaults.getChild( id );
        }
        else
        {
            defaultValue = new IntegerElem( def );
        }    
        MapElem settingsMap = new MapElem();
        MapElem settingsInfoMap = new MapElem();
        MapElem variableMap = new MapElem();
        
        settingsInfoMap.addChild( "variableFlags.isBoolean", new StringElem( "No" ) );
        settingsInfoMap.addChild( "variableFlags.noInfoReturned", new StringElem( "No" ) );
        settingsInfoMap.addChild( "variableFlags.readOnly", new StringElem( "No" ) );
        settingsInfoMap.addChild( "commandType", new StringElem( "RangeCombo" ) );
        settingsInfoMap.addChild( "size", new StringElem( "Dword" ) );
        settingsInfoMap.addChild( "validationRequired", validationRequired );
        variableMap.addChild( "variableInformation", settingsInfoMap );
        
        if( _singleSelection )
        {
            variableMap.addChild( "current", defaultValue );
        }
        variableMap.addChild( "start", new IntegerElem( min ) );
        variableMap.addChild( "end", new IntegerElem( max ) );
        variableMap.addChild( "increment", new IntegerElem( 1 ) );
        variableMap.addChild( "id", new StringElem( id ));

        settingsMap.addChild( nameId, variableMap );
        return settingsMap;
    }

    /**
     * Lays out a GridBag with a label in column 0 (no horizontal weight) and its control in column
     * 1 (weight 1). gridy advances once per list entry, and each entry holds one key, so every
     * setting takes its own row, followed by the heading row and the login rows.
     */
    protected JPanel buildPanel()
    {
        _certDefaultPanel = new JPanel();
        _certDefaultPanel.setLayout( new GridBagLayout() );
        _certDefaultPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 0, 0 ) );
        _certDefaultPanel.setBackground( Color.white );
        GridBagConstraints _gbcMain = new GridBagConstraints();
        _gbcMain.anchor = GridBagConstraints.NORTHWEST;
        _gbcMain.gridy = 0;
        _gbcMain.weighty = 1.0;
        for( int i = 0; i < _settingsList.getNumChildren(); i++ )
        {
            // Each entry has a single child, whose name is the label key used both as label text
            // and as the control's variable name.
            Enumeration settingsPair = ((MapElem) _settingsList.getChild( i )).getChildren();
            while( settingsPair.hasMoreElements() )
            {
                String temp = ((Element) settingsPair.nextElement()).getName();
                _label = new MVPLabel( temp );
                _gbcMain.gridx = 0;
                _gbcMain.gridwidth = 1;
                _gbcMain.weightx = 0.0;
                _gbcMain.weighty = 0.0;
                _gbcMain.insets = new Insets( 2, 2, 2, 2 );
                _certDefaultPanel.add( _label, _gbcMain );
                // The nested description is handed over; CertDefComponents reads its "id" to know
                // which key to write back.
                CertDefComponents _certDefCPanel = new CertDefComponents( temp, _settingsList.getChild( i ).getChild( temp ),
                        _factory, _target );
                _gbcMain.gridx++;
                _gbcMain.weightx = 1.0;
                _gbcMain.gridwidth = 1;
                _gbcMain.insets = new Insets( 2, 2, 2, 2 );
                _certDefaultPanel.add( _certDefCPanel, _gbcMain );
            }
            _gbcMain.weightx = 1.0;
            _gbcMain.gridy++;
        }
        _label = new MVPLabel( "LoginRestrictions" );
        // deriveFont keeps the current size and only switches the style to bold.
        _label.setFont( _label.getFont().deriveFont( Font.BOLD, _label.getFont().getSize() ) );
        _gbcMain.anchor = GridBagConstraints.NORTHWEST;
        _gbcMain.gridx = 0;
        // A larger top inset separates the heading from the rows above it.
        _gbcMain.insets = new Insets( 10, 2, 5, 2 );
        _certDefaultPanel.add( _label, _gbcMain );
        _gbcMain.gridy++;
        for( int i = 0; i < _panelParameterList.getNumChildren(); i++ )
        {
            // Same per-entry layout as the loop above, continuing the row count below the heading.
            Enumeration panelPair = ((MapElem) _panelParameterList.getChild( i )).getChildren();
            while( panelPair.hasMoreElements() )
            {
                String temp = ((Element) panelPair.nextElement()).getName();
                _label = new MVPLabel( temp );
                _gbcMain.gridx = 0;
                _gbcMain.gridwidth = 1;
                _gbcMain.weightx = 0.0;
                _gbcMain.weighty = 0.0;
                _gbcMain.insets = new Insets( 2, 2, 2, 2 );
                _certDefaultPanel.add( _label, _gbcMain );
                CertDefComponents _certDefCPanel = new CertDefComponents( temp, _panelParameterList.getChild( i )
                        .getChild( temp ), _factory, _target );
                _gbcMain.gridx++;
                _gbcMain.weightx = 1.0;
                _gbcMain.gridwidth = 1;
                _gbcMain.insets = new Insets( 2, 2, 2, 2 );
                _certDefaultPanel.add( _certDefCPanel, _gbcMain );
            }
            _gbcMain.weightx = 1.0;
            _gbcMain.gridy++;
        }

        return _certDefaultPanel;
    }

    /**
     * Writes one value through the setting manager: GetUniqueId first, then SetSetting with that
     * id, a device spec, a one-element list holding the setting map, and a null element. Example:
     * _target "a;b" produces a typeData list of a and b.
     */
    public void setCertificate( Element value )
    {
        MapElem deviceSettings = new MapElem();
        deviceSettings.addChild( "settingType", new StringElem( "PrintServer" ) );
        deviceSettings.addChild( "typeName", new StringElem( "deviceIdList" ) );
        String oidValue = new String( "" );
        MapElem tlsCertVerifySetting = new MapElem().add( "setting", new StringElem(
                "security.deviceSecurity.miscSecurity.tlsCertVerify" ) ).add( "value", value );
        // Attaches the flags of the last combo built, which is the tlsCertVerify combo whenever it
        // exists.
        tlsCertVerifySetting.addChild( "info", _variableInfo );
        ListElem typeData = new ListElem();
        for( StringTokenizer st = new StringTokenizer( _target, ";" ); st.hasMoreTokens(); )
        {
            typeData.add( st.nextToken() );
        }

        deviceSettings.addChild( "typeData", typeData );
        try
        {
            Element settingManager = _conduit.callMethod( "settingManager", "GetUniqueId" );
            ListElem args = new ListElem();
            args.add( settingManager ).add( deviceSettings ).add( new ListElem().add( tlsCertVerifySetting ) ).add(
                    NullElem.getInstance() );
            settingManager = _conduit.callMethod( "settingManager", "SetSetting", args );
            // Each child of the result carries its own "state", so one message is posted per
            // returned entry. Any exception during the calls posts a failure message.
            Enumeration setting = settingManager.getChildren();
            // One status or error message is posted per returned entry, so two devices can give
            // one success and one failure.
            while( setting.hasMoreElements() )
            {
                Element settingState = ((Element) setting.nextElement()).getChild( "state" );
                if( settingState.stringValue().equals( "SUCCESS" ) )
                {
                    eventOccurred( this, new String( _labels.getString( "SuccessApplyingChanges" ) ),
                            MVEventListener.EVENT_STATUSMESSAGE );
                }
                else
                {
                    eventOccurred( this, new String( _labels.getString( "FailureApplyingChanges" ) ),
                            MVEventListener.EVENT_ERRORMESSAGE );
                }
            }
        }
        catch( Exception e )
        {
            eventOccurred( this, new String( _labels.getString( "FailureApplyingChanges" ) ),
                    MVEventListener.EVENT_ERRORMESSAGE );
        }
    }

    /**
     * Queues the apply work on the conduit. The busy and status events go out first, then the
     * device list is split from _target on ";". tlsCertVerify is removed from the changed-values
     * map and sent separately before the remaining values go to setMiscellaneousSecuritySettings.
     */
    protected void applyAction()
    {
        _conduit.post( new Runnable()
        {
            public void run()
            {
                eventOccurred( this, new String(), MVEventListener.EVENT_BUSY );
                eventOccurred( this, new String( VisualProxy._labels.getString( "Setup.ChangesApplying" ) ),
                        MVEventListener.EVENT_STATUSMESSAGE );
                ListElem deviceList = new ListElem();
                for( StringTokenizer st = new StringTokenizer( _target, ";" ); st.hasMoreTokens(); )
                {
                    deviceList.add( new StringElem( st.nextToken() ) );
                }
                // Holds only controls the user changed and that returned a value, keyed by device
                // id.
                MapElem tlsMap = (MapElem) getSettingList();
                if( tlsMap.hasChild( "tlsCertVerify" ) )
                {
                    // removeChild both passes the value on and keeps it out of the map sent below.
                    MiscellaneousSecuritySettings.this.setCertificate( tlsMap.removeChild( "tlsCertVerify" ) );
                }
                MapElem updatedTree = new MapElem();
                Element methodOutcome = null;
                try
                {
                    // Arguments: the device id list, the remaining changed values, and the name
                    // read from the device or "General".
                    methodOutcome = _conduit.callMethod( "securityConfig", "setMiscellaneousSecuritySettings",
                            new ListElem().add( deviceList ).add( tlsMap ).add( oldName ) );

                    // Displaying the Status Message Accordingly
                    showMessage( methodOutcome, deviceList );
                }
                catch( Exception exc )
                {
                    eventOccurred( this, new String( VisualProxy._labels.getString( "FailureApplyingChanges" ) ),
                            MVEventListener.EVENT_ERRORMESSAGE );
                    eventOccurred( this, new String(), MVEventListener.EVENT_NOTBUSY );
                }
                eventOccurred( this, new String(), MVEventListener.EVENT_NOTBUSY );

                // Sent even when the call failed, so listeners reload resources after every apply
                // attempt.
                eventOccurred( this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES );
            }
        } );
    }

    /**
     * For each device id it looks up a display name, falling back to an empty string when getName
     * fails, so a message can end in a bare ":". A device key whose "data" child has first element
     * 0 counts as success; any other integer is passed to throwMessage; a key without that child
     * gives a failure message. Devices missing from the outcome get no message.
     */
    private void showMessage( Element methodOutcome, ListElem deviceList )
    {
        Enumeration deviceIterator = deviceList.getChildren();
        while( deviceIterator.hasMoreElements() )
        {
            String type = ((Element) deviceIterator.nextElement()).stringValue();
            String model = "";
            try
            {
                model = _conduit.callMethod( type, "getName", new ListElem() ).stringValue();
            }
            catch( Exception ex )
            {
            }

            if( methodOutcome.hasChild( type ) )
            {
                Element method = methodOutcome.getChild( type );
                if( method.hasChild( "data" ) && method.getChild( "data" ).hasChild( 0 ) )
                {
                    // Example: an outcome of devA mapped to data holding 0 posts the success text
                    // followed by ":" and devA's name.
                    int result = method.getChild( "data" ).getChild( 0 ).intValue();
                    if( result == 0 )
                    {
                        // Displaying the Success Message After Successfully
                        // Setting the Miscellaneous Security Settings
                        eventOccurred( this,
                                new String( _labels.getString( "SuccessApplyingChanges" ) + ":" + model ),
                                MVEventListener.EVENT_STATUSMESSAGE );
                        eventOccurred( this, new String(), MVEventListener.EVENT_NOTBUSY );
                    }
                    else
                    {
                        // Displaying the Error Message Accordingly
                        throwMessage( result, model );
                    }
                }
                else
                {
                    // Displaying the Error Message as Failed Applying Changes
                    eventOccurred( this,
                            new String( _labels.getString( "FailureApplyingChanges" ) + ":" + model ),
                            MVEventListener.EVENT_ERRORMESSAGE );
                }
            }
        }
    }

    // Returns a list of UI component values
    private Element getSettingList()
    {
        // Example: if only the logoutDelay spinner was changed, to 10, the result maps logoutDelay
        // to 10; labels and unchanged controls are skipped.
        MapElem settingList = new MapElem();
        Component[] componentList = _certDefaultPanel.getComponents();
        Element value = null;
        for( int i = 0; i < componentList.length; i++ )
        {
            Component comp = componentList[i];
            value = null;
            try
            {
                if( comp instanceof CertDefComponents )
                {
                    Element temp;
                    try
                    {
                        // A failing control is printed and treated as no value, so the remaining
                        // controls are still collected.
                        temp = ((CertDefComponents) comp).getCurrentValue();
                    }
                    catch( Exception e1 )
                    {
                        e1.printStackTrace();
                        temp = null;
                    }
                    if( temp != null
                            && ((CertDefComponents) comp).isModified())
                    {
                        // Keyed by the device id, not the label key, so the map matches what the
                        // write-back calls expect.
                        settingList.addChild( ((CertDefComponents) comp).getId(), temp );
                    }
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        return settingList;
    }

    public void refresh()
    {
        // The superclass refresh runs first, then the target list and the entire panel are
        // rebuilt, and the new controls all start unmodified.
        super.refresh();
        _targetList = new ListElem();
        createTargetList( _target );
        initialize();
    }

    public void shutDown()
    {
        // Unregisters from the cursor manager before the superclass shuts down, undoing the
        // registration made in initialize.
        CursorManager.getCursorManager( _conduit.getConduitName() ).removeComponent( this );
        super.shutDown();
    }

    // Private class used to hold all UI components for a single certificate
    // default var value
    class CertDefComponents extends JPanel implements ActionListener
    {

        private static final long serialVersionUID = 3474288836885407159L;
        /**
         * Built by the ControlFactory from the description map; all value reads go through it.
         */
        private Control _control;
        /**
         * The device key taken from the description's "id" child, which differs from the row label
         * for some login settings.
         */
        String id;
        /**
         * Set once by the first change and never cleared on this instance; a rebuild creates new
         * instances that start false.
         */
        boolean isModified = false;

        // Class constructor
        public CertDefComponents( String varId, Element varInfo, ControlFactory factory, String target )
        {
            super( new FlowLayout() );
            // Both description builders add an "id" child, which this line requires.
            id = varInfo.getChild("id").stringValue();
            setBackground( Color.white );
            // Create control and add to panel
            _control = factory.createVariableManagerControl( varId, target, varInfo, true );
            // Registers this panel so every value change reaches actionPerformed below.
            _control.addListener( this );
            add( _control );
        }

        // Implementation of ActionListener interface used to receive notification
        // about control value changes
        public void actionPerformed( ActionEvent e )
        {
            // A change in any one control enables both buttons for the whole panel.
            _resetButton.setEnabled( true );
            _applyButton.setEnabled( true );
            isModified = true;
        }

        // Returns current value for associated control
        Element getCurrentValue()
        {
            // Reads the value live from the control each time rather than caching it.
            return _control.getCurrentValue();
        }

        String getId()
        {
            return id;
        }

        boolean isModified()
        {
            return isModified;
        }
    }
}
