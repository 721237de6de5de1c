/*
 * Converts a model field into one comparison clause and parses it back, with equality and contains
 * tests. Display values map through _options to stored values on the way out, and back to display
 * keys on the way in.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.RegularExpression;

import java.util.Enumeration;
import java.util.LinkedList;

public class AdvancedFilterModelValue extends AdvancedFilterStandardValue {
  public AdvancedFilterModelValue(OutputConduit core, String parameter) {
    super(core, parameter);
  }

  public String getFilter() {
    String value = getValue();
    if (value.length() > 0) {
      if (_options.containsKey(value)) {
        value = (String) _options.get(value);
      }
      String newValue = null;

      // Contains-style operations wrap the value in '*' before regular-expression conversion, and
      // NotEqualTo becomes EQUAL then NOT; for example, "abc" with DoesNotContain becomes the
      // converted "*abc*" with NEQ.
      if (_operation.equals("Contains")) {
        newValue = "\nEQUAL\n";
        value = "*" + value + "*";
      }
      else if (_operation.equals("DoesNotContain")) {
        newValue = "\nNEQ\n";
        value = "*" + value + "*";
      }
      else {
        newValue = _operation.equals("EqualTo") ? "\nEQUAL\n" : "\nEQUAL\nNOT\n";
      }

      return _parameter.substring(_parameter.indexOf(".") + 1, _parameter.length())
             + "\n" + RegularExpression.convertToRegularExpression(value) + newValue;
    }
    return "";
  }

  public LinkedList getOperations() {
    LinkedList operations = new LinkedList();

    operations.add("EqualTo");
    operations.add("NotEqualTo");
    operations.add("Contains");
    operations.add("DoesNotContain");

    return operations;
  }

  public  int setFilter(LinkedList filter, int index) {
    String value  = null;
    int items     = 2;

    value = RegularExpression.convertFromRegularExpression((String) filter.get(index));

    // If the operator is neither EQUAL nor NEQ, no operation is set and the previous one stays.
    String compareOperator = (String) filter.get(index + 1);
    if (compareOperator.equals("EQUAL")) {
      if (((index + 2) < filter.size()) && (filter.get(index + 2).equals("NOT"))) {
        setOperation("NotEqualTo");
        items++;
      }
      else if ((value.length() > 1) && (value.charAt(0) == '*') && (value.charAt(value.length() - 1) == '*')) {
        value = value.substring(1, value.length() - 1);
        setOperation("Contains");
      }
      else {
        setOperation("EqualTo");
      }
    }
    else if (compareOperator.equals("NEQ")) {
      if ((value.length() > 1) && (value.charAt(0) == '*') && (value.charAt(value.length() - 1) == '*')) {
        value = value.substring(1, value.length() - 1);
        setOperation("DoesNotContain");
      }
      else {
        setOperation("NotEqualTo");
      }
    }

    // Reverse lookup from stored value to display key: the first key in enumeration order wins,
    // and an unmatched value is kept as is.
    for (Enumeration e = _options.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();

      if (((String) _options.get(key)).equals(value)) {
        value = key;
        break;
      }
    }

    setValue(value);

    return index + items;
  }
}
