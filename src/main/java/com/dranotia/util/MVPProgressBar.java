package com.dranotia.util;

import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * <code>MVPProgressBar</code> is a progress bar that can take the focus
 * and paints a focus indicator.
 */
public class MVPProgressBar extends JProgressBar {

   /**
    * Accessible id
    */
   private String _accessibleId;

   /**
    * Constructs a <code>MVPProgressBar</code> with default settings.
    */
   public MVPProgressBar() {

      // No accessible id is set on this path, so initialize registers no accessible info.
      initialize();
   }

   /**
    * MVPProgressBar constructor.
    * 
    * @param accessibleId the accesible Id;
    *                     if null, there will be no accessible Id
    */
   public MVPProgressBar(String accessibleId) {
      super();

      // This must be set before initialize, which reads it.
      _accessibleId = accessibleId;

      initialize();
   }

   /**
    * Constructs a <code>MVPProgressBar</code> with the specified orientation
    * and default minimum of <code>0</code>, default maximum of <code>100</code>.
    * 
    * @param orient orientation to set
    */
   public MVPProgressBar(int orient) {
      super(orient);

      initialize();
   }

   /**
    * Constructs a <code>MVPProgressBar</code> using the specified
    * <code>minValue</code> and <code>maxValue</code>.
    * 
    * @param minValue minimum value to set
    * @param maxValue maximum value to set
    */
   public MVPProgressBar(int minValue, int maxValue) {

      super(minValue, maxValue);

      initialize();
   }

   /**
    * Constructs a <code>MVPProgressBar</code> using the specified orientation,
    * <code>minValue</code>, and <code>maxValue</code>.
    * 
    * @param orient orientation to set
    * @param minValue minimum value to set
    * @param maxValue maximum value to set
    */
   public MVPProgressBar(int orient, int minValue, int maxValue) {

      super(orient, minValue, maxValue);

      initialize();
   }

   /**
    * Constructs a <code>MVPProgressBar</code> using the specified data model.
    * 
    * @param boundedRangeModel model to set
    */
   public MVPProgressBar(BoundedRangeModel boundedRangeModel) {

      super(boundedRangeModel);

      initialize();
   }

   /**
    *  Sets up this progress bar, including setting the accessible name
    *  and adding a FocusListener.
    */
   private void initialize() {

      // set up the accessible id
      if (_accessibleId != null) {

         // The accessible info is keyed by the id given to the constructor.
         AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(
            _accessibleId,
            false,
            this);
      }

      // add FocusListener to paint border
      addFocusListener(new FocusListener() {

         // Repainting on gain and loss draws or erases the focus rectangle drawn in paint.
         public void focusGained(FocusEvent e) {
            repaint();
         }

         public void focusLost(FocusEvent e) {
            repaint();
         }
      });
   }

   /**
    * Overriding <code>isFocusable()</code> of <code>JProgressBar</code>.
    * Returns whether or not this object can obtain keyboard/screenreader focus.
    *
    * @return <code>boolean</code> whether or not this object can obtain focus.
    */
   public boolean isFocusable() {

      // A disabled bar cannot take focus, so keyboard traversal skips it.
      return isEnabled();
   }

   /**
    * Overrides the <code>JProgressBar</code> paint method to indicate when
    * the progress bar has the focus
    * 
    * @param graphics The <code>Graphics</code> used for drawing.
    */
   public void paint(Graphics graphics) {

      super.paint(graphics);

      // The indicator is drawn after the normal painting so that it sits on top.
      if (hasFocus()) {

         Color oldColor = graphics.getColor();

         graphics.setColor(UIManager.getColor("Slider.focus"));

         Dimension size = getSize();

         // Under the Windows look and feel a dashed rectangle is drawn. Other looks get a solid
         // one-pixel outline.
         if (UIManager.getLookAndFeel().getName().equals("Windows")) {

            BasicGraphicsUtils.drawDashedRect(
               graphics,
               0,
               0,
               size.width,
               size.height);
         }
         else {

            // Subtracting 1 keeps the right and bottom edges inside the component. For example, a
            // width of 100 draws up to x = 99.
            graphics.drawRect(0, 0, size.width - 1, size.height - 1);
         }

         // The caller's color is restored so that later painting is unaffected.
         graphics.setColor(oldColor);
      }
   }

   /**
    * Sets the value of the progress string.
    * 
    * @param progressString The string to display
    */
   public void setString(String progressString) {

      super.setString(progressString);

      // The name is reset before appending, so repeated calls do not pile up earlier progress
      // strings.
      if (_accessibleId != null) {

         // reset accessible title
         AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(
            _accessibleId,
            false,
            this);

         // append the progress string to the accessible name
         getAccessibleContext().setAccessibleName(
            getAccessibleContext().getAccessibleName() + progressString);
      }
   }
}
