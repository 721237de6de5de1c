package com.dranotia.util;

import javax.swing.JTabbedPane;

/**
 * Wrapper class that extends <code>JTabbedPane</code>.
 */
public class MVPTabbedPane extends JTabbedPane {

   /**
    * Constructs a <code>MVPTabbedPane</code> using a tab placement of
    * <code>JTabbedPane.TOP</code> and a tab layout policy of
    * <code>JTabbedPane.WRAP_TAB_LAYOUT</code>.
    */
   public MVPTabbedPane() {

      // This class adds no behavior, so JTabbedPane's defaults apply unchanged.
      super();
   }

   /**
    * Constructs a <code>MVPTabbedPane</code> with the specified tab placement
    * of either: <code>JTabbedPane.TOP</code>, <code>JTabbedPane.BOTTOM</code>,
    * <code>JTabbedPane.LEFT</code>, or <code>JTabbedPane.RIGHT</code>.
    * 
    * @param tabPlacement placement to set
    */
   public MVPTabbedPane(int tabPlacement) {

      super(tabPlacement);
   }

   /**
    * Constructs a <code>MVPTabbedPane</code> with the specified tab placement
    * and tab layout policy.
    * 
    * @param tabPlacement placement to set
    * @param tabLayoutPolicy policy to set
    */
   public MVPTabbedPane(int tabPlacement, int tabLayoutPolicy) {

      // Both arguments pass straight through, and JTabbedPane rejects values outside its
      // constants.
      super(tabPlacement, tabLayoutPolicy);
   }
}
