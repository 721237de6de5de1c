/*
 * Collects a Rendezvous address in a text field backed by an AddressDocument and turns it into a
 * map with type, protocol and address. getAddressInfo zero-pads the part before the first colon to
 * eight characters, and the include and exclude checks work on that padded form, taken either from
 * the field or, in the static versions, from an existing element. setAddressInfo accepts only
 * elements whose type and protocol match those written by getAddressInfo. Status appears in a red
 * error label and an indicator light, and a focus listener lends Enter to a chosen default button
 * while the field has focus.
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
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * The RendezvousAddressPanel is a panel which is used to
 * enter a Rendezvous address.
 */
public class RendezvousAddressPanel extends JPanel
     implements AddressSubPanel
{

    MVPLabel _rendezvousDomainLabel;
    JTextField _rendezvousDomain = new JTextField(21);
    /**
     * Holds the root pane's default button saved on focus gain so it can be restored on focus
     * loss.
     */
    JButton _originalDefault;
    MVPLabel _errorMessage;
    IndicatorLight _indicatorLight;
    
    public RendezvousAddressPanel()
    {
        setLayout(new GridBagLayout());
        setBackground(Color.white);

        GridBagConstraints l_constraints = new GridBagConstraints();
        l_constraints.anchor = GridBagConstraints.NORTHWEST;
        l_constraints.gridy = 0;
        l_constraints.gridx = 0;
        l_constraints.weightx = 1.0;
        l_constraints.insets = new Insets(0, 0, 5, 5);

        // Create an address document.
        AddressDocument doc = new AddressDocument(false, false, true);

        // The label and the field start disabled until setEnabled(true) is called.
        _rendezvousDomainLabel = new MVPLabel("RendezvousAddress", _rendezvousDomain);
        _rendezvousDomainLabel.setEnabled(false);
        add(_rendezvousDomainLabel, l_constraints);
        
        _rendezvousDomain.setDocument(doc);
        _rendezvousDomain.setEnabled(false);
        l_constraints.gridx = 0;
        l_constraints.gridy++;
        l_constraints.insets = new Insets(10, 10, 10, 10);

        l_constraints.weightx = 0.0;
        add(_rendezvousDomain, l_constraints);

        // Now the indicator light.
        l_constraints.gridx++;
        l_constraints.fill = GridBagConstraints.NONE;
        _indicatorLight = new IndicatorLight(Color.green);
        add(_indicatorLight, l_constraints);
        
        // The label that we set the error message to.
        _errorMessage = new MVPLabel();
        _errorMessage.setForeground(Color.red);
        l_constraints.gridy++;
        l_constraints.gridx = 0;
        l_constraints.weightx = 1.0;
        l_constraints.gridwidth = 3;
        add(_errorMessage, l_constraints);
    }

    /**
     * Assumes the panel sits in a root pane when focus changes; each call adds another focus
     * listener.
     */
    public void setAddressTextFieldDefaultButton(final JButton button)
    {
        // Attach a little behavior to the new address field so
        //  we can map the enter key to the button.
        _rendezvousDomain.addFocusListener(
            new FocusListener()
        {
            public void focusGained(FocusEvent fe)
            {
                _originalDefault = getRootPane().getDefaultButton();
                getRootPane().setDefaultButton(button);
            }

            public void focusLost(FocusEvent fe)
            {
                getRootPane().setDefaultButton(_originalDefault);
            }
        });
    }

    public core.Element getAddressInfo()
    {
        MapElem result = new MapElem();
        result.addChild("type", new StringElem("Rendezvous"));
        result.addChild("protocol", new StringElem("RENDEZVOUS"));

        // We will technically be formatted into the right thing by the
        //  document module.
        AddressDocument doc = (AddressDocument)_rendezvousDomain.getDocument();

        try
        {
            String str = doc.getText(0,doc.getLength());

            StringTokenizer t = new StringTokenizer(str, ":", false);
            // The token count picks the padding case; delimiters are not returned and empty tokens
            // are skipped, so only non-empty parts between colons count.
            int mode = t.countTokens();
            String address = str;
            String padding = "00000000";


            // Left-pad the first part of the address with zeros to eight characters.
            switch(mode)
            {
            // One token: "1A2B" (length 4) becomes "00001A2B"; eight or more characters pass
            // through unchanged.
            case 1:
            {
                int len = str.length();
                if(len < 8)
                {
                    address = padding.substring(0, 8 - len) + str;
                }
                break;
            }
            // Two tokens: "AB:CD" becomes "000000AB:CD"; when the first part already has eight
            // characters the text is kept as typed.
            case 2:
            {
                String p1 = t.nextToken();
                String p2 = t.nextToken();
                int len = p1.length();
                if(len < 8)
                {
                    address = padding.substring(0, 8 - len) + p1 + ":" + p2;
                }
                break;
            }
            // Three or more tokens, or none, keep the text as typed.
            default:
            {
                break;
            }
            }

            // Inside the try, so on BadLocationException the map is returned without an "address"
            // child.
            result.addChild("address", new StringElem(address));
        }
        catch(javax.swing.text.BadLocationException e)
        {
            // Not bloody likely, but problematic, so if it comes along,
            //  trap it.
        }

        return result;
    }

    public boolean isAddressValid()
    {
        return((AddressDocument)_rendezvousDomain.getDocument()).isValidIPX();
    }

    public boolean isAddressValidInclude()
    {
        boolean result = false;
        if(isAddressValid())
        {
            String address = getAddressInfo().getChild("address").stringValue();
            // Accepts an address with a colon, or one whose padded form is at most eight
            // characters; a single part is padded to at least eight, so only single parts longer
            // than eight fail.
            result = (address.indexOf(':') != -1) || (address.length() <= 8);
        }
        return result;
    }

    public boolean isAddressValidExclude()
    {
        boolean result = false;
        if(isAddressValid())
        {
            String address = getAddressInfo().getChild("address").stringValue();
            // Rejects an address that pads to eight zeros, such as "0" or "000".
            result = !address.equals("00000000");
        }
        return result;
    }

    public void setEnabled(boolean valid)
    {
        super.setEnabled(valid);

        try
        {
            // A NullPointerException from either call is swallowed, after the panel itself has
            // already been enabled or disabled.
            _rendezvousDomainLabel.setEnabled(valid);
            _rendezvousDomain.setEnabled(valid);
        }
        catch(NullPointerException e)
        {
            // Simply trap.
        }
    }

    public void setDocumentListener(DocumentListener target)
    {
        ((AddressDocument)_rendezvousDomain.getDocument()).addDocumentListener(target);
    }

    public void removeDocumentListener(DocumentListener target)
    {
        ((AddressDocument)_rendezvousDomain.getDocument()).removeDocumentListener(target);
    }

    public void setAddressInfo(core.Element e)
    {
        // Elements of another type or protocol are ignored, leaving the field unchanged.
        if(e.getChild("type").stringValue().equals("Rendezvous") == false) return;
        if(e.getChild("protocol").stringValue().equals("RENDEZVOUS") == false) return;

        _rendezvousDomain.setText(e.getChild("address").stringValue());
    }

    public void takeFocus()
    {
        _rendezvousDomain.requestFocus();
    }

    public void setError(final String errorMessage, boolean valid)
    {
        // The label is updated later on the event thread, while the light below changes at once on
        // the calling thread.
        SwingUtilities.invokeLater(
        new Runnable()
        {
            public void run()
            {
                if(errorMessage.length() > 0)
                {
                    _errorMessage.setText(errorMessage);
                }
                else
                {
                    // An empty message clears the label through setTextLiteral instead of setText.
                    _errorMessage.setTextLiteral("");
                }
                invalidate();
                repaint();
            }
        });
        _indicatorLight.setColor((valid == true) ? Color.green : Color.red);
    }

    public String toString()
    {
        return _rendezvousDomain.getText();
    }

    /**
     * Same include rule as the instance method, applied to an element's stored address without
     * padding it again.
     */
    public static boolean isAddressValidInclude(core.Element element)
    {
        String address =  element.getChild("address").stringValue();
        return (address.indexOf(':') != -1) || (address.length() <= 8);
    }

    public static boolean isAddressValidExclude(core.Element element)
    {
        String address = element.getChild("address").stringValue();
        return !address.equals("00000000");
    }

}
