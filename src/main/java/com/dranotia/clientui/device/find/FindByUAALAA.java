/*
 * Provides a device search panel that matches on hardware address, with an editable combo box of
 * recently used addresses. The editor is a text field backed by a MACAddressDocument, and every
 * read of the search value goes through that document. initialize loads the stored list from the
 * "MarkVision"/"FindByUAALAA" entry of _persistentData. onFind reorders and saves that list before
 * running the inherited find. The filter matches the typed address against three address fields at
 * once.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MACAddressDocument;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MacComboBoxEditor;
import com.dranotia.util.RegularExpression;

import core.ElementIterator;
import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.text.BadLocationException;

public class FindByUAALAA
   extends FindByFilter
{
   MVPLabel _addressLabel;
   MVPComboBox _address;

   public FindByUAALAA(OutputConduit conduit)
   {
      super(conduit);
   }

   public void initialize()
   {
      super.initialize();
      // If reading the stored list throws MethodException or NullPointerException, the list stays
      // empty, but the combo box is still enabled to match the panel.
      try {
         final Vector recentEntries = new Vector(_pulldownSize, 2);
         for (ElementIterator i = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("FindByUAALAA")).iterator(); i.hasNext(); ) {
            recentEntries.addElement(i.next().stringValue());
         }

         // Runs on the Swing event thread and copies at most _pulldownSize stored entries, oldest
         // last, then clears the selection so the editor starts empty.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
               int upperLimit = recentEntries.size() > _pulldownSize ? _pulldownSize : recentEntries.size();
               for (int i = 0; i < upperLimit; ++i)
                  model.addElement(recentEntries.elementAt(i));
               _address.setSelectedItem(null);
               _address.setEnabled(isEnabled());
            }
         });
      } catch (MethodException e) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _address.setEnabled(isEnabled());
            }
         });
      } catch (NullPointerException e) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _address.setEnabled(isEnabled());
            }
         });
      }
   }

   public void setEnabled(boolean enable)
   {
      super.setEnabled(enable);
      _address.setEnabled(enable);
      _addressLabel.setEnabled(enable);
   }

   protected JComponent getDataEntryPanel()
   {
      JPanel panel = new JPanel();
      panel.setBackground(Color.white);
      panel.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridx = 0;

      _address = new MVPComboBox();
      _address.setEditable(true);
      _address.setEnabled(false); // gets enabled when the last few entries are retrieved
      _addressLabel = new MVPLabel("SelectOrTypeAHardwareAddress", _address);
      constraints.gridy = 0;
      constraints.weighty = 0;
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      // The label row keeps a 5-pixel right gap before the help button; the help button itself
      // gets no right inset.
      constraints.insets = new Insets(0, 0, 5, 5);
      panel.add(_addressLabel, constraints);

      MVPHelpButton helpButton = new MVPHelpButton(_address, "HardwareAddress");
      helpButton.setBackground(Color.white);
      constraints.gridx++;
      constraints.weightx = 0;
      constraints.insets = new Insets(0, 0, 5, 0);
      constraints.fill = GridBagConstraints.NONE;
      panel.add(helpButton, constraints);

      MACAddressDocument document = new MACAddressDocument();

      ComboBoxEditor editor;

      // The editor is chosen by the look-and-feel name: "Metal" gets a MetalComboBoxEditor and
      // anything else a BasicComboBoxEditor. On a system whose os.name starts with "Mac OS", a
      // MacComboBoxEditor replaces either choice.
      String currentLnF = UIManager.getLookAndFeel().getName();

      if (currentLnF.equals("Metal"))
         editor = new MetalComboBoxEditor();
      else
         editor = new BasicComboBoxEditor();

      if (System.getProperty("os.name").startsWith("Mac OS"))
         editor = new MacComboBoxEditor();

      // The address document is placed into the editor's text field before the editor is installed
      // into the combo box, so the combo box only ever edits through MACAddressDocument.
      final JTextField textField = (JTextField) editor.getEditorComponent();
      textField.setDocument(document);
      _address.setEditor(editor);
      _addressLabel.setLabelFor(textField);
      document.addDocumentListener(new DocumentListener() {
         // Find is enabled only for non-empty text that differs from the previous text; an event
         // that leaves the text unchanged disables it.
         String oldValue = "";

         public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
         public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
         public void changedUpdate(DocumentEvent e) {
            String newValue = textField.getText();

            enableFind(!newValue.equals(oldValue) && newValue.length() > 0);
            oldValue = newValue;
         }
      });

      constraints.gridy++;
      constraints.gridx = 0;
      constraints.weighty = 1;
      constraints.gridwidth = 2;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(0, 0, 5, 0);
      panel.add(_address, constraints);

      return panel;
   }

   /**
    * Reads the text straight from the address document rather than from the selected item. If
    * getText throws BadLocationException, this returns null.
    */
   protected String getSearchText()
   {
      MACAddressDocument document = (MACAddressDocument)
                                    ((JTextField) _address.getEditor().
                                     getEditorComponent()).getDocument();
      String addressText = null;
      try {
         addressText = document.getText(0, document.getLength());
      } catch (BadLocationException e) {
      }

      return addressText;
   }

   protected String getFindString()
   {
      return MessageFormat.format(_labels.getString("QuickFindByHardwareAddress"),
                                  new Object[] {getSearchText()});
   }

   /**
    * Builds the filter with each operator after its operands, so it reads as (uaa EQUAL p OR
    * canonicalUaa EQUAL p) OR laa EQUAL p, where p is the converted text plus ".*". If getText
    * fails, an empty filter is returned.
    */
   protected ListElem getFilterParameters()
   {
      ListElem filter = new ListElem();
      try {
         MACAddressDocument document =
            (MACAddressDocument) ((JTextField) _address.getEditor().
                                  getEditorComponent()).getDocument();
         String rawString = document.getText(0, document.getLength());
         String address = RegularExpression.convertToRegularExpression(rawString);
         filter.add("configuration.uaa");
         filter.add(address + ".*");
         filter.add("EQUAL");
         filter.add("configuration.canonicalUaa");
         filter.add(address + ".*");
         filter.add("EQUAL");
         filter.add("OR");
         filter.add("configuration.laa");
         filter.add(address + ".*");
         filter.add("EQUAL");
         filter.add("OR");
      } catch (BadLocationException e) {
         return filter;
      }

      return filter;
   }

   /**
    * Uses the same most-recent-first reordering as the serial number panel: an existing entry at
    * index k ends the loop with i = k + 1 and is removed at i - 1, while a new entry into a full
    * list drops the last one.
    */
   protected void onFind() {
      try {
         MACAddressDocument document =
            (MACAddressDocument) ((JTextField) _address.getEditor().
                                  getEditorComponent()).getDocument();
         String address = document.getText(0, document.getLength());
         DefaultComboBoxModel model = (DefaultComboBoxModel)_address.getModel();
         int i;
         boolean isNew = true;
         for (i = 0; i < model.getSize() && isNew; i++)
            isNew = !address.equals(model.getElementAt(i));
         if (isNew) {
            if (model.getSize() == _pulldownSize)
               model.removeElementAt(_pulldownSize - 1);
         }
         else {
            model.removeElementAt(i - 1);
         }

         model.insertElementAt(address, 0);
         _address.setSelectedIndex(0);

         ListElem data = new ListElem();
         for (i = 0; i < model.getSize(); i++)
            data.add(model.getElementAt(i));
         // The list is saved only when the document text could be read; the find below runs either
         // way.
         _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("FindByUAALAA").add(data), new MethodAdapter());
      } catch (BadLocationException e) {
         // continue with the find regardless
      }

      super.onFind();
   }

   protected void setPullDownSize(int pulldownSize)
   {
      super.setPullDownSize(pulldownSize);
      // Trims the list from its oldest end on the event thread after the allowed size shrinks.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            DefaultComboBoxModel dataModel =
               (DefaultComboBoxModel)_address.getModel();
            while (dataModel.getSize() > _pulldownSize)
               dataModel.removeElement(dataModel.getElementAt(dataModel.getSize() - 1));
         }
      });
   }

   /**
    * Tests the document length, which counts text that has been typed but not yet committed as a
    * selection.
    */
   protected boolean shouldEnableFind()
   {
      return ((JTextField) _address.getEditor().
              getEditorComponent()).getDocument().getLength() > 0;
   }
}
