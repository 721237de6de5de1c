package com.dranotia.util;

import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * An arrow button that takes its accessible info from a label lookup id and draws its own focus
 * rectangle.
 */
public class MVPArrowButton extends BasicArrowButton
{
  String _labelLookUpId;

  /**
   * Creates an MVPArrowButton
   * @param direction one of <code>SwingConstants.NORTH</code>,
   * <code>SwingConstants.SOUTH</code>, <code>SwingConstants.EAST</code>,
   * <code>SwingConstants.WEST</code>
   */
  public MVPArrowButton(int direction)
  {
    this(direction, "");
  }

  /**
   * Creates an MVPArrowButton that uses labelLookUpId to set text.
   * @param direction one of <code>SwingConstants.NORTH</code>,
   * <code>SwingConstants.SOUTH</code>, <code>SwingConstants.EAST</code>,
   * <code>SwingConstants.WEST</code>
   * @param labelLookUpId The label look up id to use for determing the 
   * text of this arrow button
   */
  public MVPArrowButton(int direction, String labelLookUpId)
  {
    super(direction);
    
    //Set _labelLookUpId based from the value of direction
    if ("".equals(labelLookUpId)) {
      switch (direction)
      {
        case NORTH :
          _labelLookUpId = "UpArrowButton";
          break;
        case SOUTH :
          _labelLookUpId = "DownArrowButton";
          break;
        case EAST :
          _labelLookUpId = "RightArrowButton";
          break;
        case WEST :
          _labelLookUpId = "LeftArrowButton";
          break;        
        default:
          // Any other direction gets no label.
          _labelLookUpId = "";
          break;
      }
    }
    else {
      _labelLookUpId = labelLookUpId;
    }
    // Repainting on every focus change lets paint draw or erase the focus rectangle.
    addFocusListener(new FocusListener()
    {
      public void focusGained(FocusEvent event)
      {
        repaint();
      }

      public void focusLost(FocusEvent event)
      {
        repaint();
      }

    });
    
    AccessibilityHelperFactory.getAccessibilityHelper()
        .setAccessibleInfo(_labelLookUpId, false, this);
  }

  public boolean isFocusTraversable()
  {
    // Disabled buttons are skipped by focus traversal.
    return isEnabled();
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    if (hasFocus())
    {
      Color color = g.getColor();
      g.setColor(UIManager.getColor("Button.focus"));
      Dimension d = getSize();
      if (UIManager.getLookAndFeel().getName().equals("Windows"))
      {
        BasicGraphicsUtils.drawDashedRect(g, 0, 0, d.width, d.height);
      }
      else
      {
        // drawRect covers width + 1 pixels, so the outline is drawn one pixel in. For example, a
        // 16 by 16 button gets a rectangle from 0 to 15.
        g.drawRect(0, 0, d.width - 1, d.height - 1);
      }
      // Restores the color so later painting with the same Graphics is not affected.
      g.setColor(color);
    }
  }

}
