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
 * Sub-panel for one IPX address, either a network number alone or network:node, with a light and
 * an error line. The field starts disabled.
 */
public class IPXAddressPanel extends JPanel implements AddressSubPanel {

   /**
    * Label for "IPX Address".
    */
   MVPLabel _ipxNameLabel;

   /**
    * IPX address box.
    */
   JTextField _ipxName = new JTextField(21);

   /**
    * The original default button when the user clicks in one of the
    * text fields.
    */
   JButton _originalDefault;

   /**
    * Error Message Label.
    */
   MVPLabel _errorMessage;

   /**
    * The indicator for address and text validity.
    */
   IndicatorLight _indicatorLight;

   /**
    * Default constructor.
    */
   public IPXAddressPanel() {
      setLayout(new GridBagLayout());
      setBackground(Color.white);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(0, 0, 5, 5);
      AddressDocument ipxNodeDoc = new AddressDocument(false, false, true);

      _ipxNameLabel = new MVPLabel("IPXNetworkNode", _ipxName);
      _ipxNameLabel.setEnabled(false);
      add(_ipxNameLabel, gbc);
      _ipxName.setDocument(ipxNodeDoc);
      _ipxName.setEnabled(false);
      gbc.gridx = 1;
      gbc.weightx = 0.0;
      add(_ipxName, gbc);

      gbc.gridx++;
      gbc.fill = GridBagConstraints.NONE;
      _indicatorLight = new IndicatorLight(Color.green);
      add(_indicatorLight, gbc);

      _errorMessage = new MVPLabel();
      _errorMessage.setForeground(Color.red);
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.weightx = 1.0;
      gbc.gridwidth = 3;
      add(_errorMessage, gbc);
   }

   /**
    * Sets the default button for the address text field when in focus.
    * @param   b   The button to make default.
    */
   public void setAddressTextFieldDefaultButton(final JButton b) {
      _ipxName.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent evt) {
            // Saves the current default button on focus and restores it on focus loss. A root pane
            // must be present, and each call adds another listener.
            _originalDefault = getRootPane().getDefaultButton();
            getRootPane().setDefaultButton(b);
         }

         public void focusLost(FocusEvent evt) {
            getRootPane().setDefaultButton(_originalDefault);
         }
      });
   }

   /**
    * Get the address information stored in the panel.
    * @return The Element with the data.
    */
   public Element getAddressInfo() {
      MapElem data = new MapElem();
      data.addChild("type", new StringElem("Ipx"));
      data.addChild("protocol", new StringElem("IPX"));
      AddressDocument doc = (AddressDocument) _ipxName.getDocument();
      try {
         String value = doc.getText(0, doc.getLength());

         // Delimiters are not returned and empty tokens are skipped. One token means a network
         // number alone, two mean network:node; any other count is stored as typed.
         StringTokenizer tokenizer = new StringTokenizer(value, ":", false);
         int count = tokenizer.countTokens();

         String addr = value;
         String zeros = "00000000";
         // Pad the network number to eight digits
         switch(count) {
            case 1:
               int length = value.length();
               if(length < 8) {
                  // Example: "1A2B" becomes "00001A2B". A value of eight or more characters is
                  // left unchanged.
                  addr = zeros.substring(0, 8 - length) + value;
               }
               break;
            case 2:
               String beg = tokenizer.nextToken();
               String end = tokenizer.nextToken();
               length = beg.length();
               if(length < 8) {
                  // Only the network part is padded, e.g. "12:xyz" becomes "00000012:xyz".
                  addr = zeros.substring(0, 8 - length) + beg + ":" + end;
               }
               break;
         }
         StringElem addrElem = new StringElem(addr);
         data.addChild("address", addrElem);
      } catch(BadLocationException ex) {
      }

      return data;
   }

   /**
    * Method with the verification logic.
    * @return True if it's a valid IPX address, false otherwise.
    */
   public boolean isAddressValid() {
      return ((AddressDocument) _ipxName.getDocument()).isValidIPX();
   }

   /**
    * Determines if the address held in the panel is valid for an include range
    * @return <code>true</code> if valid, <code>false</code> otherwise
    */
   public boolean isAddressValidInclude() {
      boolean isValid = false;

      if(isAddressValid()) {
         String value = getAddressInfo().getChild("address").stringValue();
         // We have two cases!
         if(value.indexOf(':') != -1 || value.length() <= 8) {
            isValid = true;
         }
      }

      return isValid;
   }

   /**
    * Determines if the address held in the panel is valid for an exclude range
    * @return <code>true</code> if valid, <code>false</code> otherwise
    */
   public boolean isAddressValidExclude() {
      boolean isValid = false;

      if(isAddressValid()) {
         // An all-zero network is rejected for exclude. Because of padding, "0" becomes "00000000"
         // and is rejected too.
         if(!getAddressInfo().getChild("address").stringValue().equals("00000000")) {
            isValid = true;
         }
      }

      return isValid;
   }

   /**
    * The setEnabled method for the JPanel. Without this, we can't enable or disable the panel
    * on the fly.
    * @param  enabled  Enable it?
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      try {
         _ipxNameLabel.setEnabled(enabled);
         _ipxName.setEnabled(enabled);
      } catch(NullPointerException ne) {
         // components may not exist yet
      }
   }

   /**
    * Sets the Document Listener to report to.
    * @param   listener The document listener
    */
   public void setDocumentListener(DocumentListener listener) {
      ((AddressDocument) _ipxName.getDocument()).addDocumentListener(listener);
   }

   /**
    * Removes a Document listener
    * @param   listener   The document listener to remove
    */
   public void removeDocumentListener(DocumentListener listener) {
      ((AddressDocument) _ipxName.getDocument()).removeDocumentListener(listener);
   }

   /**
    * Sets the data in the panel.
    * @param  data Element data to be displayed
    */
   public void setAddressInfo(Element data) {
      // Both type and protocol must match, so entries of other panels leave the field unchanged.
      if(!data.getChild("type").stringValue().equals("Ipx")) {
         return;
      }
      if(!data.getChild("protocol").stringValue().equals("IPX")) {
         return;
      }

      // Shows the address as stored, which is the padded form getAddressInfo produced.
      _ipxName.setText(data.getChild("address").stringValue());
   }

   /**
    * Updates the contents of the error message.
    * @param  errorMessage  String holding the error message.
    * @param  valid         boolean - True if valid data.
    */
   public void setError(final String errorMessage, boolean valid) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            if(errorMessage.length() > 0) {
               _errorMessage.setText(errorMessage);
            } else {
               _errorMessage.setTextLiteral("");
            }
            invalidate();
            repaint();
         }
      });

      _indicatorLight.setColor(valid ? Color.green : Color.red);
   }

   /**
    * Sets the focus to the ipx text field.
    */
   public void takeFocus() {
      _ipxName.requestFocus();
   }

   /**
    * String representation of the panel.
    * @return The IPX Address String.
    */
   public String toString() {
      return _ipxName.getText();
   }

   /**
    * Determines if the Element holds a valid address for an include range.
    * @param element Element contining the data
    * @return <code>true</code> if valid, <code>false</code> otherwise
    */
   public static boolean isAddressValidInclude(Element element) {
      boolean valid = false;
      String value = element.getChild("address").stringValue();
      // Same rule as the instance method, applied to stored data without padding it again.
      if(value.indexOf(':') != -1 || value.length() <= 8) {
         valid = true;
      }
      return valid;
   }

   /**
    * Determines if the Element holds a valid address for an exclude range.
    * @param element Element contining the data
    * @return <code>true</code> if valid, <code>false</code> otherwise
    */
   public static boolean isAddressValidExclude(Element element) {
      boolean valid = false;
      if(!element.getChild("address").stringValue().equals("00000000")) {
         valid = true;
      }
      return valid;
   }
}
