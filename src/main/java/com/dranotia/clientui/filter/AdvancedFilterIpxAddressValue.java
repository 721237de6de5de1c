/*
 * Maps an IPX-address field to and from filter tokens with only EqualTo and NotEqualTo; setFilter
 * reads from the value token and returns the index just past what it consumed.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.RegularExpression;

import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.swing.JTextField;

public class AdvancedFilterIpxAddressValue extends AdvancedFilterStandardValue {
  public AdvancedFilterIpxAddressValue(OutputConduit core, String parameter) {
    super(core, parameter);
  }

  public LinkedList getOperations() {
    LinkedList operations = new LinkedList();

    operations.add("EqualTo");
    operations.add("NotEqualTo");

    return operations;
  }

  public int setFilter(LinkedList filter, int index) {
    String value = null;
    int items    = 2;

    // Any operator token other than EQUAL is read as NotEqualTo, and the value is always converted
    // back from regular-expression form.
    if (filter.get(index + 1).equals("EQUAL")) {
      setOperation("EqualTo");
    }
    else {
      setOperation("NotEqualTo");
    }
    value = (String) filter.get(index);
    value = RegularExpression.convertFromRegularExpression(value);
    setValue(value);

    try {
      _core.getValue("AdvancedFilterPanel.dontCheckConnected." + _parameter);
    }
    catch (MissingResourceException mre) {
      // Adds 4 tokens for the connected-devices clause, giving index+6 instead of index+2.
      items += 2 + 2;
    }

    return index + items;
  }

  protected void setDocument() {
    ((JTextField) _component).setDocument(new AddressDocument(false, false, true, true));
  }
}
