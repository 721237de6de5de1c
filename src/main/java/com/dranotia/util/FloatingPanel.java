package com.dranotia.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Panel that can be displayed relative to a reference component.
 */
public class FloatingPanel extends JPanel implements AWTEventListener {

   /**
    * Public so subclasses can look up their own labels.
    */
   public LabelResource _labels = LabelResourceManager.getLabelResource("Label");
   JComponent _reference;
   Container _parent;
   JRootPane _rootPane;
   Toolkit _toolkit;
   /**
    * A key or mouse press on any other registered component closes the panel. register runs before
    * the panel joins the layered pane, so the panel's own children never get these listeners.
    */
   KeyAdapter _keyAdapter = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
         if (e.getSource() != FloatingPanel.this) {
            dispose();
         }
      }
   };
   MouseAdapter _mouseAdapter = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
         if (e.getSource() != FloatingPanel.this) {
            dispose();
         }
      }
   };

   /**
    * Constructs floating panel.
    * @param reference component to which the panel will
    * attach itself.
    */
   public FloatingPanel(JComponent reference) {
      _reference = reference;
      // Escape pressed while focus is inside the panel closes it.
      getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
      getActionMap().put("esc", new AbstractAction("esc") {
         public void actionPerformed(ActionEvent e) {
            dispose();
         }
      });
      _toolkit = getToolkit();
      // Each mask is registered separately. eventDispatched ignores every event.
      _toolkit.addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);
      _toolkit.addAWTEventListener(this, AWTEvent.ACTION_EVENT_MASK);
      _toolkit.addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
   }

   /**
    * Shows the panel relative to the reference component. This
    * function makes its best attempt to display the panel near the
    * reference component in the event that the panel is larger than
    * the window.
    */
   public void show() {
      // Tries right, then below, then left, then above, with a 10-pixel gap. For example, a
      // reference at x 100 and width 80, a panel width 200 and a window 400 wide: 100 + 80 + 10 +
      // 200 = 390 fits, so the panel goes at x 190.
      _parent = _reference.getTopLevelAncestor();
      _rootPane = _reference.getRootPane();

      // Get the needed sizes
      Dimension windowSize = _rootPane.getSize();
      Dimension referenceSize = _reference.getSize();
      Dimension panelSize = getSize();

      // Get the reference component's location relative to the root pane
      Point refLoc = _reference.getLocation();
      // getLocation is relative to the parent, so the point is converted through screen
      // coordinates into root pane coordinates.
      SwingUtilities.convertPointToScreen(refLoc, _reference.getParent());
      SwingUtilities.convertPointFromScreen(refLoc, _rootPane);

      Point panelLoc = null;
      // Display the panel to the right of the reference component - if it fits
      if ((refLoc.x + referenceSize.width + 10 + panelSize.width <= windowSize.width) &&
        (refLoc.y + panelSize.height <= windowSize.height)) {
         panelLoc = new Point(refLoc.x + referenceSize.width + 10, refLoc.y);
      // Display the panel below the reference component - if it fits
      } else if ((refLoc.y + referenceSize.height + 10 + panelSize.height <= windowSize.height) &&
                 (refLoc.x + panelSize.width <= windowSize.width))  {
         panelLoc = new Point(refLoc.x, refLoc.y + referenceSize.height + 10);
      // Display the panel to the left of the reference component - if it fits
      } else if ((refLoc.x - 10 - panelSize.width >= 0) &&
                 (refLoc.y + panelSize.height <= windowSize.height)) {
         panelLoc = new Point(refLoc.x - panelSize.width - 10, refLoc.y);
      // Otherwise display the panel above the reference component
      } else {
         panelLoc = new Point(refLoc.x, refLoc.y - panelSize.height - 10);
      }

      // If the panel extends past the bottom of the window, move it up
      if (panelLoc.y + panelSize.height > windowSize.height) {
         panelLoc.y = windowSize.height - panelSize.height;
      }

      // Last resort if we can't see both the top and bottom of the panel
      if (panelLoc.y < 0) {
         panelLoc.y = 0;
      }

      // If the panel extends past the right of the window, move it left
      if (panelLoc.x + panelSize.width > windowSize.width) {
         panelLoc.x = windowSize.width - panelSize.width;
      }

      // Last resort if we can't see both the left and right of the panel
      if (panelLoc.x < 0) {
         panelLoc.x = 0;
      }

      // Relies on the size having been set before show().
      setLocation(panelLoc);
      register(_parent);
      // The popup layer draws above normal window content.
      _rootPane.getLayeredPane().add(this, JLayeredPane.POPUP_LAYER, 0);
      _rootPane.repaint();
   }

   /**
    * AWTEvent callback; events are ignored.
    * @param event dispatched event.
    */
   public void eventDispatched(AWTEvent event) {
   }

   /**
    * Dispose of the floating panel.
    */
   protected void dispose() {
      _rootPane.getLayeredPane().remove(this);
      _rootPane.repaint();
      unregister(_parent);
      _toolkit.removeAWTEventListener(this);
   }

   /**
    * Recursive, so every nested component gets the listeners.
    */
   private void register(Container parent) {
      // Attach listeners to every component so a key or mouse press elsewhere closes the panel.
      for (int i=0; i < parent.getComponentCount(); i++) {
         Component c = parent.getComponent(i);
         c.addKeyListener(_keyAdapter);
         c.addMouseListener(_mouseAdapter);
         if (c instanceof Container) {
            register((Container)c);
         }
      }
   }

   /**
    * Mirrors register; components added after show() are never registered.
    */
   private void unregister(Container parent) {
      for (int i=0; i < parent.getComponentCount(); i++) {
         Component c = parent.getComponent(i);
         c.removeKeyListener(_keyAdapter);
         c.removeMouseListener(_mouseAdapter);
         if (c instanceof Container) {
            unregister((Container)c);
         }
      }
   }
}
