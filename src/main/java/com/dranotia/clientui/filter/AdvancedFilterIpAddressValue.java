/*
 * Turns an IP-address text field into newline-separated filter tokens in postfix order and reads
 * them back. setFilter starts at the value token and follows the layout getFilter writes, so the
 * two must change together. Both methods repeat the clause for connected devices only when the
 * core has no dontCheckConnected resource for this parameter.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.RegularExpression;

import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.swing.JTextField;

public class AdvancedFilterIpAddressValue extends AdvancedFilterStandardValue {
  public AdvancedFilterIpAddressValue(OutputConduit core, String parameter) {
    super(core, parameter);
  }

  public String getFilter() {
    String value = getValue();
    if (value.length() > 0) {
      int i                    = value.indexOf('*');
      boolean hasWildcard      = (i != -1) || (value.indexOf('?') != -1);

      String stream = _parameter.substring(_parameter.indexOf(".") + 1, _parameter.length()) +
                      "\n" +
                      (hasWildcard ? RegularExpression.convertToRegularExpression(value) + "\nEQUAL\n"
                           : value + "\nCONTAINSIPADDRESS\n") +
                      ((_operation.equals("NotEqualTo")) ? "NOT\n" : "");

      // The copied clause is joined with AND for a negated plain address and with OR in every
      // other case.
      try {
        _core.getValue("AdvancedFilterPanel.dontCheckConnected." + _parameter);
      }
      catch (MissingResourceException mre) {
        // also match devices connected behind this one
        stream += "connectedDevices.*.<name>." + stream + ((stream.endsWith("CONTAINSIPADDRESS\nNOT\n") ? "AND\n" : "OR\n"));
      }

      return stream;
    }
    return "";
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

    if (((index + 2) < filter.size()) && (filter.get(index + 2).equals("NOT"))) {
      setOperation("NotEqualTo");
      items++;
    }
    else {
      setOperation("EqualTo");
    }

    value = (String) filter.get(index);
    if (((String) filter.get(index + 1)).equals("EQUAL")) {
      value = RegularExpression.convertFromRegularExpression(value);
    }
    setValue(value);

    try {
      _core.getValue("AdvancedFilterPanel.dontCheckConnected." + _parameter);
    }
    catch (MissingResourceException mre) {
      // Skips the copied clause too: 2 tokens become 6 (value, operator, name, value, operator,
      // OR), and 3 become 8.
      items += items + 2;
    }

    return index + items;
  }

  protected String getValue() {
    JTextField textField = (JTextField) _component;

    // Text that the document does not accept as a valid IP yields "", so getFilter emits nothing.
    return (((AddressDocument) textField.getDocument()).isValidIP() ? textField.getText() : "");
  }

  protected void setDocument() {
    ((JTextField) _component).setDocument(new AddressDocument(true, false, false, true));
  }
}
