/*
 * Marks a value with a trailing '*' when it equals one of the combo box's listed entries, and
 * strips that marker on the way back in.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class AdvancedFilterOptionsValue extends AdvancedFilterStandardValue {
  public AdvancedFilterOptionsValue(OutputConduit core, String parameter) {
    super(core, parameter);
  }

  protected String getValue() {
    String value         = super.getValue();
    ComboBoxModel values = ((JComboBox) _component).getModel();

    for (int i = 0; i < values.getSize(); ++i) {
      if (value.equals(values.getElementAt(i))) {
        value += "*";
        break;
      }
    }

    return value;
  }

  protected void setValue(String value) {
    // The star is removed only when the rest of the text is a listed entry, so typed text such as
    // "ab*", where "ab" is not listed, is kept whole.
    if (value.endsWith("*")) {
      String stripped      = value.substring(0, value.length() - 1);
      ComboBoxModel values = ((JComboBox) _component).getModel();
      boolean match        = false;

      for (int i = 0; i < values.getSize(); ++i) {
        if (stripped.equals(values.getElementAt(i))) {
          match = true;
          break;
        }
      }

      if (match) {
        super.setValue(stripped);
      }
      else {
        super.setValue(value);
      }
    }
    else {
      super.setValue(value);
    }
  }
}
