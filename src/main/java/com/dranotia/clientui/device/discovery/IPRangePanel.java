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
import javax.swing.text.BadLocationException;

/**
 * Sub-panel for an IP address range: start and end fields, each with a light, an error line, and
 * the SNMP community panel below. The fields and labels start disabled until setEnabled(true) is
 * called.
 */
public class IPRangePanel extends JPanel implements AddressSubPanel {

   /**
    * Label for "From" box.
    */
   MVPLabel _ipFromLabel;

   /**
    * Starting address box.
    */
   JTextField _ipFrom = new JTextField(20);

   /**
    * Label for "To" box.
    */
   MVPLabel _ipToLabel;

   /**
    * Ending address box.
    */
   JTextField _ipTo = new JTextField(20);

   /**
    * Under IP, we have the SNMP community panel to worry about.
    */
   SnmpCommunityPanel _snmpCommunityPanel;

   /**
    * For dealing with changes.
    */
   DocumentListener _docListener;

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
    * Constructor.
    * @param  panel  The SnmpCommunityPanel that we use in this panel.
    */
   public IPRangePanel(SnmpCommunityPanel panel) {
      _snmpCommunityPanel = panel;

      setLayout(new GridBagLayout());
      setBackground(Color.white);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(0, 0, 5, 5);

      // Each end gets its own document, so isAddressValid can check the start and end addresses
      // separately.
      AddressDocument startDoc = new AddressDocument(true, false, false);

      _ipFromLabel = new MVPLabel("StartAddress", _ipFrom);
      _ipFromLabel.setEnabled(false);
      add(_ipFromLabel, gbc);
      _ipFrom.setDocument(startDoc);
      _ipFrom.setEnabled(false);
      gbc.gridx = 1;
      gbc.weightx = 0.0;
      add(_ipFrom, gbc);

      gbc.gridx++;
      gbc.fill = GridBagConstraints.NONE;
      _indicatorLight = new IndicatorLight(Color.green);
      add(_indicatorLight, gbc);

      AddressDocument endDoc = new AddressDocument(true, false, false);

      _ipToLabel = new MVPLabel("EndAddress", _ipTo);
      _ipToLabel.setEnabled(false);
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.weightx = 1.0;
      add(_ipToLabel, gbc);
      _ipTo.setDocument(endDoc);
      _ipTo.setEnabled(false);
      gbc.gridx = 1;
      gbc.weightx = 0.0;
      add(_ipTo, gbc);

      gbc.gridx++;
      gbc.fill = GridBagConstraints.NONE;
      // This replaces the reference to the first light. From here on, _indicatorLight is the light
      // beside the end address, and setError colors only that one.
      _indicatorLight = new IndicatorLight(Color.green);
      add(_indicatorLight, gbc);

      _errorMessage = new MVPLabel();
      _errorMessage.setForeground(Color.red);
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.weightx = 1.0;
      // Spans all three columns (label, field, light) so the message can run the full width.
      gbc.gridwidth = 3;
      add(_errorMessage, gbc);

      gbc.gridy++;
      gbc.gridx = 0;
      gbc.weightx = 1.0;
      gbc.gridwidth = 2;
      // In the constructor this is row 3, below the error line. The 15-pixel top inset separates
      // the SNMP settings from the address rows.
      gbc.insets = new Insets(15, 0, 0, 0);

      add(_snmpCommunityPanel, gbc);
   }
 
   /**
    * Sets the default button for the address text field when in focus.
    * @param  b  The button to make default.
    */
   public void setAddressTextFieldDefaultButton(final JButton b) {
      // On focus, the root pane's current default button is saved and b is installed; on focus
      // loss the saved one is restored. The panel must be inside a root pane when focus moves.
      // Each call adds another pair of listeners.
      _ipFrom.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent evt) {
            _originalDefault = getRootPane().getDefaultButton();
            getRootPane().setDefaultButton(b);
         }

         public void focusLost(FocusEvent evt) {
            getRootPane().setDefaultButton(_originalDefault);
         }
      });

      _ipTo.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent evt) {
            _originalDefault = getRootPane().getDefaultButton();
            getRootPane().setDefaultButton(b);
         }

         public void focusLost(FocusEvent evt) {
            getRootPane().setDefaultButton(_originalDefault);
         }
      });
   }

   /**
    * Replaces the SNMP community panel.
    * @param  panel  The panel to add.
    */
   public void setSnmpCommunityPanel(SnmpCommunityPanel panel) {
      _snmpCommunityPanel = panel;
      // Reattaches the listener set earlier so edits in the new panel still report. If
      // setDocumentListener was never called, null is passed on.
      _snmpCommunityPanel.setDocumentListener(_docListener);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.weightx = 1.0;
      gbc.gridwidth = 2;
      gbc.insets = new Insets(15, 0, 0, 0);

      add(_snmpCommunityPanel, gbc);
   }

   /**
    * Get the address information stored in the panel.
    * @return The Element with the data.
    */
   public Element getAddressInfo() {
      MapElem data = new MapElem();

      data.addChild("type", new StringElem("Ip"));
      data.addChild("protocol", new StringElem("IP"));

      try {
         // Text is inserted only for a valid range. An invalid range leaves this document empty,
         // so the stored address comes from the empty document rather than from the typed text.
         AddressDocument tmpDoc = new AddressDocument(true, false, false, true);

         if(isAddressValid()) {
            // Stored as "from-to", the form setAddressInfo splits on the first '-'.
            tmpDoc.insertString(0, _ipFrom.getText() + "-" + _ipTo.getText(), null);
         }
         StringElem addr = new StringElem(tmpDoc.getValidatedTextForIP());
         data.addChild("address", addr);

      } catch(BadLocationException ex) {
      }

      data.addChild("readCommunityName", new StringElem(_snmpCommunityPanel.getReadCommunityName()));
      data.addChild("writeCommunityName", new StringElem(_snmpCommunityPanel.getWriteCommunityName()));

      return data;
   }

   /**
    * Method with the verification logic - valid then can't be the same!
    * @return True if it's valid.
    */
   public boolean isAddressValid() {
      AddressDocument startDoc = (AddressDocument) _ipFrom.getDocument();
      AddressDocument endDoc = (AddressDocument) _ipTo.getDocument();

      // Compares the validated text of both ends rather than the raw field text. A range whose
      // start equals its end is rejected.
      return (startDoc.isValidIP() && endDoc.isValidIP() && 
            !startDoc.getValidatedTextForIP().equals(endDoc.getValidatedTextForIP()));
   }

   /**
    * Determines if the address held in the panel is a valid include address.
    * @return <code>true</code> if valid include address, <code>false</code> otherwise
    */
   public boolean isAddressValidInclude() {
      // Include and exclude ranges follow the same rule for IP.
      return isAddressValid();
   }

   /**
    * Determines if the address held in the panel is a valid exclude address.
    * @return <code>true</code> if valid exclude address, <code>false</code> otherwise
    */
   public boolean isAddressValidExclude() {
      return isAddressValid();
   }

   /**
    * The setEnabled method for the JPanel. Without this, we can't enable or disable the panel
    * on the fly.
    * @param  enabled  Enable this panel?
    */
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      try {
         _ipFromLabel.setEnabled(enabled);
         _ipFrom.setEnabled(enabled);

         _ipToLabel.setEnabled(enabled);
         _ipTo.setEnabled(enabled);
      } catch(NullPointerException ne) {
         // components may not exist yet
      }
   }

   /**
    * Sets the Document Listener to report to.
    * @param   listener The document listener
    */
   public void setDocumentListener(DocumentListener listener) {
      _docListener = listener;
      ((AddressDocument) _ipFrom.getDocument()).addDocumentListener(listener);
      ((AddressDocument) _ipTo.getDocument()).addDocumentListener(listener);
      _snmpCommunityPanel.setDocumentListener(listener);
   }

   /**
    * Removes a document listener.
    * @param   listener The document listener
    */
   public void removeDocumentListener(DocumentListener listener) {
      ((AddressDocument) _ipFrom.getDocument()).removeDocumentListener(listener);
      ((AddressDocument) _ipTo.getDocument()).removeDocumentListener(listener);
      _snmpCommunityPanel.removeDocumentListener(listener);
   }

   /**
    * Sets the data in the panel.
    * @param  data Element data to be displayed
    */
   public void setAddressInfo(Element data) {
      // Entries of any other protocol are ignored and leave the fields unchanged. The element must
      // have a "protocol" child.
      if (!data.getChild("protocol").stringValue().equals("IP")) {
         return;
      }

      String addr = data.getChild("address").stringValue();

      _ipFrom.setText(addr.substring(0, addr.indexOf("-")));
      _ipTo.setText(addr.substring(addr.indexOf("-") + 1));
      // An exclude entry may have been read from a file without community names.
      if (data.hasChild("readCommunityName")) {
         _snmpCommunityPanel.setReadCommunityName(data.getChild("readCommunityName").stringValue());
         _snmpCommunityPanel.setWriteCommunityName(data.getChild("writeCommunityName").stringValue());
      }
   }

   /**
    * Updates the contents of the error message.
    * @param  errorMessage  The message to display.
    * @param  valid         True = Valid data.
    */
   public void setError(final String errorMessage, boolean valid) {
      // The label update is deferred to the event thread, but the light color below is set at once
      // on the calling thread.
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
    * Sets the focus to the first text field.
    */
   public void takeFocus() {
      _ipFrom.requestFocus();
   }

   /**
    * String representation of the panel.
    * @return  String.
    */
   public String toString() {
      return (_ipFrom.getText() + "-" + _ipTo.getText() + ";" + _snmpCommunityPanel.toString());
   }
   
   /**
    * Determines if the Element holds a valid address for an include range.
    * @param element Element contining the data
    * @return <code>true</code> if valid, <code>false</code> otherwise
    */
   public static boolean isAddressValidInclude(Element element) {
      // The static check accepts any element; the range is checked only by the instance method.
      return true;
   }

   /**
    * Determines if the Element holds a valid address for an exclude range.
    * @param element Element contining the data
    * @return <code>true</code> if valid, <code>false</code> otherwise
    */
   public static boolean isAddressValidExclude(Element element) {
      return true;
   }
}
