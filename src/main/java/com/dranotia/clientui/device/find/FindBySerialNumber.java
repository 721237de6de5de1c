/*
 * Provides a device search panel that matches on serial number, with an editable combo box that
 * remembers recently used serial numbers. initialize loads the stored list through _conduit from
 * the "MarkVision"/"FindBySerialNumber" entry of _persistentData. It fills the combo box on the
 * Swing event thread. Typing in the editor turns Find on or off through enableFind. onFind moves
 * the searched value to the top of the list, saves the list back and then runs the inherited find,
 * which uses getFilterParameters.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.RegularExpression;
import com.dranotia.util.WhitespaceFilterDocument;

import core.ElementIterator;
import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FindBySerialNumber
   extends FindByFilter
{
   MVPLabel _serialLabel;
   MVPComboBox _serial;

   public FindBySerialNumber(OutputConduit conduit)
   {
      super(conduit);
   }

   public void initialize()
   {
      super.initialize();
      // A MethodException or NullPointerException while reading the stored list is not reported,
      // but the combo box is still enabled to match the panel, so the user can type a new value.
      try {
         // Holds every stored entry, even when there are more than _pulldownSize of them; the
         // extra entries are dropped when copied into the model.
         final Vector recentEntries = new Vector(_pulldownSize, 2);

         for (ElementIterator i = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("FindBySerialNumber")).iterator(); i.hasNext(); ) {
            recentEntries.addElement(i.next().stringValue());
         }

         // Model changes are queued to the Swing event thread. Only the first _pulldownSize
         // entries are copied: with 8 stored entries and a size of 5, indexes 0 to 4 are added.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               DefaultComboBoxModel model = (DefaultComboBoxModel)_serial.getModel();
               int upperLimit = recentEntries.size() > _pulldownSize ? _pulldownSize : recentEntries.size();
               for (int i = 0; i < upperLimit; ++i)
                  model.addElement(recentEntries.elementAt(i));
               // Clearing the selection leaves the editor empty instead of showing the newest
               // recent entry.
               _serial.setSelectedItem(null);
               _serial.setEnabled(isEnabled());
            }
         });
      } catch (MethodException e) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _serial.setEnabled(isEnabled());
            }
         });
      } catch (NullPointerException e) {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               _serial.setEnabled(isEnabled());
            }
         });
      }
   }

   public void setEnabled(boolean enable)
   {
      super.setEnabled(enable);
      _serial.setEnabled(enable);
      _serialLabel.setEnabled(enable);
   }

   /**
    * Builds a two-row grid: the label and help button on the first row, and the combo box across
    * both columns below them, with weighty 1 so the combo row takes the spare height.
    */
   protected JComponent getDataEntryPanel()
   {
      JPanel panel = new JPanel();
      panel.setBackground(Color.white);
      panel.setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridx = 0;
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(0, 0, 5, 0);
      _serial = new MVPComboBox();
      _serial.setEditable(true);
      _serial.setEnabled(false); // gets enabled when the last few entries are retrieved
      _serialLabel = new MVPLabel("SelectOrTypeASerialNumber", _serial);
      constraints.gridy = 0;
      constraints.weighty = 0;
      panel.add(_serialLabel, constraints);
      MVPHelpButton helpButton = new MVPHelpButton(_serial,
                                                   "DiscoverBySerialNumber");
      helpButton.setBackground(Color.white);
      constraints.gridx++;
      constraints.weightx = 0;
      constraints.fill = GridBagConstraints.NONE;
      panel.add(helpButton, constraints);

      // The whitespace-filtering document replaces the editor's own document. The listener is
      // added afterwards through getDocument so that it watches the new document, not the replaced
      // one.
      WhitespaceFilterDocument document = new WhitespaceFilterDocument();
      final JTextField textField =
         (JTextField) _serial.getEditor().getEditorComponent();
      _serialLabel.setLabelFor(textField);
      textField.setDocument(document);
      textField.getDocument().addDocumentListener(new DocumentListener() {
         // Find is enabled only when the text is non-empty and differs from the last text seen:
         // typing "A" after "" enables it, while an event that leaves the text unchanged disables
         // it.
         String oldValue = "";

         public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
         public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
         public void changedUpdate(DocumentEvent e) {
            String newValue = textField.getText();
            enableFind(newValue.length() > 0 && !newValue.equals(oldValue));
            oldValue = newValue;
         }
      });

      constraints.insets = new Insets(0, 0, 0, 0);
      constraints.gridx = 0;
      constraints.gridy++;
      constraints.weighty = 1;
      constraints.gridwidth = 2;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      panel.add(_serial, constraints);

      return panel;
   }

   protected String getSearchText()
   {
      // May return null when nothing is selected, for example right after initialize clears the
      // selection.
      return (String) _serial.getSelectedItem();
   }

   protected String getFindString()
   {
      return MessageFormat.format(_labels.getString("QuickFindBySerialNumber"),
                                  new Object[] {getSearchText()});
   }

   /**
    * Builds a three-element filter: field name, pattern, operator. The pattern is the converted
    * text followed by ".*", so trailing characters after the typed text still match.
    */
   protected ListElem getFilterParameters()
   {
      ListElem filter = new ListElem();
      filter.add("configuration.summary.serialNumber");
      String searchText = (String) _serial.getSelectedItem();
      // Falls back to the editor text when nothing is selected, so typed but uncommitted input is
      // still searched.
      if (searchText == null)
         searchText = ((JTextField) _serial.getEditor().getEditorComponent()).getText();
      filter.add(RegularExpression.convertToRegularExpression(searchText) + ".*");
      filter.add("EQUAL");
      return filter;
   }

   /**
    * Keeps the list most-recent-first without duplicates. With model [A,B,C] and a search for B,
    * the loop stops with i = 2, index 1 is removed, and B is inserted at 0, giving [B,A,C]. A new
    * value into a full list first drops the last, oldest entry.
    */
   protected void onFind()
   {
      String serialNumber = (String) _serial.getEditor().getItem();
      DefaultComboBoxModel model = (DefaultComboBoxModel)_serial.getModel();
      int i;
      boolean isNew = true;
      for (i = 0; i < model.getSize() && isNew; i++)
         isNew = !serialNumber.equals(model.getElementAt(i));
      if (isNew) {
         if (model.getSize() == _pulldownSize)
            model.removeElementAt(_pulldownSize - 1);
      }
      else {
         model.removeElementAt(i - 1);
      }

      model.insertElementAt(serialNumber, 0);
      _serial.setSelectedIndex(0);

      ListElem data = new ListElem();
      for (i = 0; i < model.getSize(); i++)
         data.add(model.getElementAt(i));
      // The whole reordered list is written back under the same key that initialize reads, so the
      // order survives a restart.
      _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("FindBySerialNumber").add(data), new MethodAdapter());

      super.onFind();
   }

   protected void setPullDownSize(int pulldownSize)
   {
      super.setPullDownSize(pulldownSize);
      // When the allowed size shrinks, entries are trimmed from the end, so the oldest ones go
      // first.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            DefaultComboBoxModel dataModel =
               (DefaultComboBoxModel)_serial.getModel();
            while (dataModel.getSize() > _pulldownSize)
               dataModel.removeElement(dataModel.getElementAt(dataModel.getSize() - 1));
         }
      });
   }

   /**
    * Checks the editor text rather than the selected item, so typed text that is not yet committed
    * still counts.
    */
   protected boolean shouldEnableFind()
   {
      return ((JTextField) _serial.getEditor().
              getEditorComponent()).getText().length() > 0;
   }
}
