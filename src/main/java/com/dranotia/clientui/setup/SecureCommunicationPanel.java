/*
 * Shows a setup step for creating or changing the server communication password and applies the
 * change through the securityPasswordManager object. Before building the layout, the constructor
 * asks the server whether a password is already set. That answer picks the border title and
 * whether the embedded password panel is requested in old-password or new-password mode.
 * synchronize reads the entries from that password panel and sends them only when its indicator is
 * green and the new password is either empty or at least eight characters long. shutDown forwards
 * to the password panel proxy.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.list.PasswordPanel;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.HiddenStringElem;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class SecureCommunicationPanel extends MVPanel
{
    private static final long serialVersionUID = -4596894393543084921L;

    /**
     * Instance of the Password panel associated with this panel.
     */
    protected VisualProxy _passwordProxy;
    
    /**
     * The server communication password is set or not.
     */
    private boolean _pwdSet;  
    
    /**
     * Server object name that receives both the isPasswordSet and setPassword calls.
     */
    private final String _securityPwdManager = "securityPasswordManager";
    static ImageIcon _icon;

    static
    {
        _icon = null;
        try
        {
            _icon = new ImageIcon(ImageLoader.getImage("/graphics/tasks/commpwd.gif"));
        }
        catch(IOException ioe)
        {
            System.err.println("Error loading DeviceDiscoveryPanel icon: " + ioe.getMessage());
        }
    }

    private Hashtable _extraInfo;
    

    /**
     * Constructor
     */
    public SecureCommunicationPanel(OutputConduit conduit, Hashtable extraInfo)
    {
        super(conduit);
        
        // Get the password set or not
        try
        {
            _pwdSet = _conduit.callMethod(_securityPwdManager, "isPasswordSet").booleanValue();
        }
        catch (MethodException me)
        {
            // On failure the error is only printed and _pwdSet keeps its default false, so the
            // panel opens in create-password mode.
            System.out.println(" MethodException :: " + me.getDetail());
        }
            
        // buildPanel reads fonts and step text from _extraInfo and depends on _pwdSet, so both
        // must be set before it runs.
        _extraInfo = extraInfo;
        buildPanel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranotia.clientui.MVPanel#synchronize(com.dranotia.clientui.SynchronizationListener)
     */
    public void synchronize(SynchronizationListener listener)
    {
        // Anything is sent only while the indicator is Color.GREEN; for any other color,
        // synchronize does nothing.
        if (((PasswordPanel)_passwordProxy).getIndicatorStatus() == Color.GREEN)
        {
            String oldPwd = ((PasswordPanel)_passwordProxy).getOldPassword();
            String newPassword = ((PasswordPanel)_passwordProxy).getPassword();
            
            // Example: a 5-character password produces an error message and is not sent; a length
            // of 0, or of 8 and above, goes on to setPassword.
            if(newPassword.length() < 8 && newPassword.length() > 0)
            {
                eventOccurred(this, new String(_labels.getString("ShortPasswordLength")), MVEventListener.EVENT_ERRORMESSAGE);
            }
            else
            {
                // Both passwords go as HiddenStringElem values in a two-element argument list, old
                // password first; a MethodException is reported as a failed change.
                try
                {
                    _conduit.callMethod(_securityPwdManager, "setPassword", ((new ListElem()).add(
                            new HiddenStringElem(oldPwd)).add(new HiddenStringElem(newPassword))));
                    
                    eventOccurred(this, _labels.getString("SecureCommunicationApplied") + ": ", MVEventListener.EVENT_STATUSMESSAGE);
                }
                catch (MethodException e)
                {
                    String securityCommunication = _labels.getString("SecureCommunication");
                    eventOccurred(this, securityCommunication + ": " + _labels.getString("ChangesFailed"), MVEventListener.EVENT_ERRORMESSAGE);
                    System.out.println(" Method Exception " + e.getDetail());
                }
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.dranotia.clientui.MVPanel#shutDown()
     */
    public void shutDown()
    {
        // The null check covers a proxy that was never obtained.
        if(_passwordProxy != null)
        {
            _passwordProxy.shutDown();
        }       
    }

    protected void buildPanel()
    {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagConstraints gbC = new GridBagConstraints();
        gbC.anchor = GridBagConstraints.NORTHWEST;
        gbC.fill = GridBagConstraints.HORIZONTAL;

        Font bf = (Font)_extraInfo.get("bigFont");
        Font f = (Font)_extraInfo.get("font");

        String stepText = (String)_extraInfo.get("stepText");
        String panelTitle = _labels.getString("Setup.SecureCommunication");
        JLabel lblTitle = new JLabel(stepText + panelTitle);
        lblTitle.setFont(bf);

        gbC.weightx = 1.0;
        gbC.weighty = 0.0;
        gbC.gridx = 0;
        gbC.gridy = 0;
        add(lblTitle, gbC);

        JPanel panel = new JPanel(new BorderLayout());

        // The leading spaces indent the first line of the description.
        String descr = "    " + _labels.getString("SetupDescr.SecureCommunication");
        JTextPane textPane1 = new JTextPane();
        textPane1.setBackground(panel.getBackground());
        textPane1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        textPane1.setEditable(false);
        textPane1.setFocusable(false);

        String fontName = "regular";
        // A named style derived from the default style carries the caption font's size and family
        // into the text pane, whose text takes its font from document styles.
        Style eulaStyle = textPane1.addStyle(fontName, StyleContext.getDefaultStyleContext().getStyle("default"));

        StyleConstants.setFontSize(eulaStyle, f.getSize());
        StyleConstants.setFontFamily(eulaStyle, f.getFamily());
        StyleConstants.setBackground(eulaStyle, panel.getBackground());

        Document doc = textPane1.getDocument();

        try
        {
            doc.insertString(doc.getLength(), descr, textPane1.getStyle(fontName));
        }
        catch (BadLocationException ble)
        {
            System.err.println("Couldn't insert initial text.");
        }

        panel.add(textPane1, BorderLayout.CENTER);
        textPane1.setBackground(panel.getBackground());

        JPanel subpanel1 = new JPanel();
        subpanel1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Without an icon the WEST region stays empty and the description uses the full width.
        if (null != _icon)
        {
            subpanel1.add(new JLabel(_icon, JLabel.LEFT));
            panel.add(subpanel1, BorderLayout.WEST);
        }

        gbC.insets = new Insets(10, 20, 0, 15);
        gbC.gridy++;
        add(panel, gbC);

        panel = new JPanel(new BorderLayout());

        // _pwdSet picks both the border title and the mode parameter passed to the password panel.
        String title = _pwdSet ? _labels.getString("EditServerCommunicationPassword")
                : _labels.getString("CreateServerCommunicationPassword");
        panel.setBorder(BorderFactory.createTitledBorder(title));

        HashMap params = new HashMap();
        
        if (_pwdSet)
            params.put("pwdparam", "oldpassword");  
        else
            params.put("pwdparam", "newpassword");
        
        // The password panel arrives as a VisualProxy; it is cast to JComponent for layout here
        // and to PasswordPanel in synchronize.
        _passwordProxy = _conduit.requestVisualProxy("clientui.device.list.PasswordPanel", params);  
               
        panel.add((JComponent)_passwordProxy, BorderLayout.CENTER);
        
        MVPLabel noteLabel = new MVPLabel("UseAdministrativeSettingsPrinterLockdown");
        noteLabel.setFont(f);
        panel.add(noteLabel, BorderLayout.SOUTH);
  
        gbC.insets = new Insets(20, 20, 0, 25);
        // gridy skips a row and the panel spans two rows with vertical weight; the rows above have
        // none, so this panel takes the leftover height.
        gbC.gridy += 2;
        gbC.gridheight = 2;
        gbC.weighty = 2.0;
 
        ((JComponent)_passwordProxy).repaint();
        ((JComponent)_passwordProxy).revalidate();
        
        // Add the jpanel which is holding the later password panel
        add(panel, gbC);
        // Repaint and revalidate after adding, so the layout picks up the new panel.
        repaint();
        revalidate();
   }
}
