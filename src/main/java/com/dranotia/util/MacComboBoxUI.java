package com.dranotia.util;

import com.sun.java.swing.plaf.windows.WindowsComboBoxUI;

import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Mac combo box UI.  Uses its own editor.
 */
public class MacComboBoxUI extends WindowsComboBoxUI
{
    /**
     * Create an instance of the ComboBoxUI for this component
     */
   public static ComponentUI createUI(JComponent c)
    {
        // Swing calls this factory when this UI is installed. Each combo box gets its own
        // instance.
        return new MacComboBoxUI();
    }

   /**
    * Creates the editor for the combo box.
    */
   protected ComboBoxEditor createEditor()
   {
       // Combo boxes using this UI edit through the nine-column MacComboBoxEditor field.
       return new MacComboBoxEditor();
   }
}
