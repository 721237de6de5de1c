/*
 * Edits one IP address or host name together with SNMP read and write community names, as one of
 * the address sub-panels. The text field uses an AddressDocument to check the entry, and
 * getAddressInfo and setAddressInfo convert between the field, the community panel and an address
 * map tagged with protocol IP. Document listeners are attached to both the field and the community
 * panel, and setError shows a message and sets the indicator light green or red.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.util.AddressDocument;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

public class IPAddressPanel extends JPanel implements AddressSubPanel
{
    MVPLabel _ipNameLabel;
    JTextField _ipName = new JTextField( 20 );
    SnmpCommunityPanel _snmpCommunityPanel;
    DocumentListener _docListener;
    JButton _originalDefault;
    MVPLabel _errorMessage;
    IndicatorLight _indicatorLight;

    public IPAddressPanel( SnmpCommunityPanel snmpCommunityPanel )
    {
        super();

        _snmpCommunityPanel = snmpCommunityPanel;

        setLayout( new GridBagLayout() );
        setBackground( Color.white );

        // Row 0 holds the label, field and indicator light; row 1 the error message across three
        // columns; row 2 the community panel.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridy = 0;
        c.gridx = 0;
        c.weightx = 1;
        c.insets = new Insets( 0, 0, 5, 5 );

        AddressDocument doc = new AddressDocument( true, true, false, true );
        _ipNameLabel = new MVPLabel( "Address", _ipName );
        // Label and field start disabled; setEnabled(true) turns them on.
        _ipNameLabel.setEnabled( false );
        add( _ipNameLabel, c );

        _ipName.setDocument( doc );
        _ipName.setEnabled( false );
        c.gridx = 1;
        c.weightx = 0;
        add( _ipName, c );
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        _indicatorLight = new IndicatorLight( Color.green );
        add( _indicatorLight, c );

        _errorMessage = new MVPLabel();
        _errorMessage.setForeground( Color.red );
        c.gridy++;
        c.gridx = 0;
        c.weightx = 1;
        c.gridwidth = 3;
        add( _errorMessage, c );

        c.gridy++;
        c.gridx = 0;
        c.weighty = 1;
        c.gridwidth = 2;
        c.insets = new Insets( 15, 0, 0, 0 );
        add( _snmpCommunityPanel, c );

        _indicatorLight.setColor( Color.green );

    } // IPAddressPanel()


    /**
     * While the address field has focus, the given button replaces the root pane's default button,
     * and the previous default is restored when focus is lost. The panel must be inside a root
     * pane when focus changes, since getRootPane is used without a check.
     */
    public void setAddressTextFieldDefaultButton(final JButton button)
    {
        _ipName.addFocusListener( new FocusListener(){
            public void focusGained( FocusEvent evt )
            {
            	_originalDefault = getRootPane().getDefaultButton();
            	getRootPane().setDefaultButton( button );
            }

            public void focusLost( FocusEvent evt )
            {
            	getRootPane().setDefaultButton( _originalDefault );
            }
        });
    }


    /**
     * Passes the listener stored by setDocumentListener to the new panel, so edits in it are
     * reported like edits in the field.
     */
    public void setSnmpCommunityPanel( SnmpCommunityPanel snmpCommunityPanel )
    {
    	_snmpCommunityPanel = snmpCommunityPanel;
    	_snmpCommunityPanel.setDocumentListener( _docListener );

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridy = 1;
        c.gridx = 0;
        c.weightx = 0;
        c.weighty = 1;
        c.gridwidth = 2;
        c.insets = new Insets( 15, 0, 0, 0 );
        add( _snmpCommunityPanel, c );

    }

    /**
     * Builds the map that setAddressInfo reads: type "Ip", protocol "IP", the validated address
     * text and both community names.
     */
    public Element getAddressInfo()
    {
        MapElem mapAddressInfo = new MapElem();

        mapAddressInfo.addChild( "type", new StringElem("Ip") );
        mapAddressInfo.addChild( "protocol", new StringElem("IP") );

        AddressDocument doc = (AddressDocument)_ipName.getDocument();
        mapAddressInfo.addChild( "address", new StringElem(doc.getValidatedTextForIP()) );

        mapAddressInfo.addChild( "readCommunityName", new StringElem(_snmpCommunityPanel.getReadCommunityName()) );
        mapAddressInfo.addChild( "writeCommunityName", new StringElem(_snmpCommunityPanel.getWriteCommunityName()) );

        return mapAddressInfo;
    }

    public boolean isAddressValid()
    {
        AddressDocument doc = (AddressDocument)_ipName.getDocument();
        // Valid when the text passes the document's check either as an IP address or as a host
        // name.
        return (doc.isValidIP() || doc.isValidHostName());
    }

    /**
     * Include and exclude addresses use the same check here.
     */
    public boolean isAddressValidInclude()
    {
        return isAddressValid();
    }

    public boolean isAddressValidExclude()
    {
        return isAddressValid();
    }

    public void setEnabled( boolean bEnabled )
    {
        super.setEnabled( bEnabled );

        // The label is null until the constructor creates it, so a call made before then is
        // absorbed by the catch.
        try {
           _ipNameLabel.setEnabled( bEnabled );
           _ipName.setEnabled( bEnabled );
        } catch ( NullPointerException npe ) {}
    }

    public void setDocumentListener( DocumentListener listener )
    {
        _docListener = listener;
        ((AddressDocument)_ipName.getDocument()).addDocumentListener( listener );
        _snmpCommunityPanel.setDocumentListener( listener );
    }

    public void removeDocumentListener( DocumentListener listener )
    {
        ((AddressDocument)_ipName.getDocument()).removeDocumentListener( listener );
        _snmpCommunityPanel.removeDocumentListener( listener );
    }

    /**
     * Entries whose protocol is not exactly "IP" leave the panel unchanged; for example, a map
     * with protocol "IPX" returns at once. An IP entry must also carry address and both community
     * names.
     */
    public void setAddressInfo( Element addressInfo )
    {
        if ( !addressInfo.getChild( "protocol" ).stringValue().equals( "IP" ) )
        {
            return;
        }

        _ipName.setText( addressInfo.getChild( "address" ).stringValue() );
        _snmpCommunityPanel.setReadCommunityName( addressInfo.getChild( "readCommunityName" ).stringValue() );
        _snmpCommunityPanel.setWriteCommunityName( addressInfo.getChild( "writeCommunityName" ).stringValue() );
    }

    public void takeFocus()
    {
        _ipName.requestFocus();
    }

    /**
     * These static checks accept every address.
     */
    public static boolean isAddressValidInclude( Element mapAddress )
    {
        return true;
    }

    public static boolean isAddressValidExclude( Element mapAddress )
    {
        return true;
    }

    /**
     * The label text changes later on the event thread, but the indicator light is set at once on
     * the caller's thread. An empty message clears the label through setTextLiteral, and
     * errorMessage must not be null, since length() is called on it.
     */
    public void setError( final String errorMessage, boolean bIsValid )
    {
        //  update the label on the event thread
        //
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if ( errorMessage.length() > 0 )
                {
                    _errorMessage.setText( errorMessage );
                }
                else
                {
                    _errorMessage.setTextLiteral("");
                }

                // Invalidates and repaints so the panel redraws with the new label text.
                invalidate();
                repaint();
            }
        });

        _indicatorLight.setColor( bIsValid ? Color.green : Color.red );
    }

    /**
     * Joins the field text and the community panel's text with a semicolon.
     */
    public String toString()
    {
        return (_ipName.getText() + ";" + _snmpCommunityPanel.toString());
    }

} // class IPAddressPanel
