/*
 * Stand-in for the JDK's Windows look-and-feel combo box UI, which Linux JDKs do not have.
 * Written from its callers, com/dranotia/util/MacComboBoxUI.java and LimitedWidthComboBox.java;
 * it adds nothing to the basic combo box UI.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

public class WindowsComboBoxUI extends BasicComboBoxUI
{
  /**
   * The popup; an inner class, since subclasses create it through their enclosing UI.
   */
  public class WindowsComboPopup extends BasicComboPopup
  {
    public WindowsComboPopup(JComboBox cBox)
    {
      super(cBox);
    }
  }
}
