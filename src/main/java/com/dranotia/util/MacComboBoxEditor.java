package com.dranotia.util;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/*
  This Class is the BasicComboBoxEditor for the Mac non-editable combo boxes.
*/
public class MacComboBoxEditor extends BasicComboBoxEditor
{
    public MacComboBoxEditor()
    {
        // Replaces the inherited editor field with an empty one nine columns wide.
        editor = new JTextField("",9);
    }
}
