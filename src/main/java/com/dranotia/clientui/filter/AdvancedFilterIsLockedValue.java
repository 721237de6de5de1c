/*
 * Builds a lock-state filter that matches when the device, or a connected device, is in the chosen
 * lock state and also reports the remote panel lock capability.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.OutputConduit;

import java.util.LinkedList;

public class AdvancedFilterIsLockedValue extends AdvancedFilterStandardValue {
  public AdvancedFilterIsLockedValue(OutputConduit core, String parameter) {
    super(core, parameter);
  }

  public String getFilter() {
    String value = getValue();

    if (value.length() > 0) {
      String newValue = (String) _options.get(value);

      return "remoteOpPanel.isLocked\n" +
             newValue +
             "\nEQUAL\n" +
             "capabilities.remoteOpPanelLock\nTRUE\nEQUAL\nAND\n" +
             "connectedDevices.*.<name>.remoteOpPanel.isLocked\n" +
             newValue +
             "\nEQUAL\n" +
             "connectedDevices.*.<name>.capabilities.remoteOpPanelLock\nTRUE\nEQUAL\nAND\n"+
             "OR\n";
    }
    return "";
  }

  public int setFilter(LinkedList filter, int index) {
    LinkedList tokens = new LinkedList();

    // Only the simple value/EQUAL form is rebuilt so the base parser can read the value; the
    // return skips the 14 tokens that getFilter writes after the leading name.
    tokens.add(filter.get(index));
    tokens.add("EQUAL");
    tokens.add("connectedDevices.*.<name>.remoteOpPanel.isLocked");
    tokens.add(filter.get(index));
    tokens.add("EQUAL");
    tokens.add("OR");

    super.setFilter(tokens, 0);

    return index + 14;
  }
}
