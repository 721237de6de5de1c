/*
 * Edits a memory size as a number plus a unit (Bytes, KB, MB or GB), while filter values are in
 * bytes. getValueInBytes is the single range check: the text document rejects insertions it
 * refuses, the unit box clears text that a unit change makes invalid, and getValue converts with
 * it. setValue goes the other way and picks the largest unit that divides the byte count exactly.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.plaf.metal.MetalComboBoxEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class AdvancedFilterMemoryValue extends AdvancedFilterStandardValue {
  /**
   * Holds the untranslated unit keys; the renderer only translates what is shown, so
   * getValueInBytes can compare against "GB" and the other keys.
   */
  MVPComboBox _unitComboBox;

  public AdvancedFilterMemoryValue(OutputConduit core, String parameter) {
    super(core, parameter);

    _unitComboBox = new MVPComboBox();
    _unitComboBox.addItem("Bytes");
    _unitComboBox.addItem("KB");
    _unitComboBox.addItem("MB");
    _unitComboBox.addItem("GB");
    _unitComboBox.addActionListener(this);
    _unitComboBox.setRenderer(new DefaultListCellRenderer() {
          public Component getListCellRendererComponent(JList list, Object value,
                                                        int index, boolean isSelected,
                                                        boolean cellHasFocus) {
            if (value != null) {
              value = VisualProxy._labels.getString((String) value);
            }

            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          }
        });
    // Checks the current text against the newly chosen unit and empties the field if it no longer
    // fits; for example, 3000 in KB switched to MB fails the MB bound of 2047.
    _unitComboBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            try {
              String editorText = null;

              if (_component instanceof JTextField) {
                editorText = ((JTextField) _component).getText();
              }
              else {
                editorText = ((JTextField) ((JComboBox) _component).getEditor().getEditorComponent()).getText();
              }

              getValueInBytes(editorText);
            }
            catch (NumberFormatException exc) {
               if (_component instanceof JTextField) {
                 ((JTextField) _component).setText("");
               }
               else {
                 ((JComboBox) _component).setSelectedItem("");
               }
            }
          }
        });

    JPanel filler = new JPanel();

    filler.setLayout(new BorderLayout());
    filler.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    filler.add(_unitComboBox, BorderLayout.CENTER);
    filler.setBackground(Color.white);
    add(filler, BorderLayout.EAST);
  }

  public void setAccessibleIndex(int index) {
    super.setAccessibleIndex(index);
      _unitComboBox.getAccessibleContext().setAccessibleName("Units " + index);
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    _unitComboBox.setEnabled(enabled);
  }

  public void setFont(Font font) {
    super.setFont(font);

    try {
      _unitComboBox.setFont(font);
    }
    catch (NullPointerException npe) {      // might be null if called from constructor
    }
  }

  protected String getValue() {
    String value = super.getValue();

    try {
      // Returns the byte count as text; text that fails parsing or the bound, such as "", comes
      // back unchanged.
      value = String.valueOf(getValueInBytes(value));
    }
    catch (NumberFormatException exc) {
    }

    return value;
  }

  /**
   * Example: "3" with MB gives 3 * 1048576 = 3145728. Input must stay below 2097151 for GB and KB
   * and below 2047 for MB, or "Too Large" is thrown; Bytes has no limit beyond what Long.parseLong
   * accepts.
   */
  protected long getValueInBytes(String text) throws NumberFormatException {
    String unit  = (String) _unitComboBox.getSelectedItem();
    long newText = Long.parseLong(text);

    if (unit.equals("GB")) {
      if (newText < 2097151) {
        return newText * 1073741824;
      }
    }
    else if (unit.equals("MB")) {
      if (newText < 2047) {
        return newText * 1048576;
      }
    }
    else if (unit.equals("KB")) {
      if (newText < 2097151) {
        return newText * 1024;
      }
    }
    else {           // bytes
      return newText;
    }

    throw new NumberFormatException("Too Large");
  }

  protected boolean isNumeric() {
    return true;
  }

  protected void setDocument() {
    // The whole text is validated as it would read after the insert, and the insert is dropped
    // silently if that check throws, so letters, a lone "-" or an over-bound number never appear;
    // removals are not checked.
    PlainDocument doc = new PlainDocument() {
        public void insertString(int offset, String str, AttributeSet attrib) throws BadLocationException {
          try {
            getValueInBytes(getText(0, offset) +
                            str +
                            getText(offset, getLength() - offset));
            super.insertString(offset, str, attrib);
          }
          catch (NumberFormatException nfe) {
          }
        }
      };

    // For a combo box, the document goes on a new editor chosen by the current look and feel, and
    // that editor replaces the box's own.
    if (_component instanceof JTextField) {
      ((JTextField) _component).setDocument(doc);
    }
    else {
      ComboBoxEditor editor = null;

      if (UIManager.getLookAndFeel().getName().equals("Metal")) {
        editor = new MetalComboBoxEditor();
      }
      else {
        editor = new BasicComboBoxEditor();
      }

      ((JTextField) editor.getEditorComponent()).setDocument(doc);
      ((JComboBox) _component).setEditor(editor);
    }
  }

  protected void setValue(String value) {
    try {
      long bytes = Long.parseLong(value);

      // Detaches this object's listener while the unit is changed in code and reattaches it
      // afterwards; the anonymous listener from the constructor still runs.
      _unitComboBox.removeActionListener(this);

      // Example: 5242880 is a multiple of 1048576 but not of 1073741824, so it shows as 5 MB; 1536
      // is not a multiple of 1024 and stays 1536 Bytes.
      if ((bytes >= 1073741824) && (bytes % 1073741824 == 0)) {
        _unitComboBox.setSelectedItem("GB");
        super.setValue(String.valueOf(bytes / 1073741824));
      }
      else if ((bytes >= 1048576) && (bytes % 1048576 == 0)) {
        _unitComboBox.setSelectedItem("MB");
        super.setValue(String.valueOf(bytes / 1048576));
      }
      else if ((bytes >= 1024) && (bytes % 1024 == 0)) {
        _unitComboBox.setSelectedItem("KB");
        super.setValue(String.valueOf(bytes / 1024));
      }
      else {
        _unitComboBox.setSelectedItem("Bytes");
        super.setValue(String.valueOf(bytes));
      }

      _unitComboBox.addActionListener(this);
    }
    catch (NumberFormatException exc) {
      super.setValue(value);
    }
  }
}
