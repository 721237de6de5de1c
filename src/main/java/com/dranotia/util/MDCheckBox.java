package com.dranotia.util;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Check box with three states kept in _state, not in the button model; it starts indeterminate,
 * and every icon and value is drawn or derived from _state.
 */
public class MDCheckBox extends JCheckBox implements AWTEventListener
{ 
  /** The unselected state. */
  public static final int STATE_UNSELECTED = 0;
  /** The selected state. */
  public static final int STATE_SELECTED   = 1;
  /** The indeterminate state. */
  public static final int STATE_INDETERMINATE   = 2;

  /**
   * Package-private so the inner icon classes can read it while painting.
   */
  int _state = STATE_INDETERMINATE;
  private String _onValue;
  private String _offValue;
  private Toolkit _toolkit;
  

  /** Creates a new <CODE>MDCheckBox</CODE> object with the specified
   *  string values for the on and off states.
   *
   * @param onValue The string for the selected state.
   *
   * @param offValue The string for the unselected state.
   */
  public MDCheckBox(String onValue, String offValue)
  {
    this(onValue, offValue, "");
  }
  
  /** Creates a new <CODE>MDCheckBox</CODE> object with the specified
   *  label and string values for the on and off states.
   *
   * @param onValue The string for the selected state.
   *
   * @param offValue The string for the unselected state.
   *
   * @param text The text for the label of the checkbox.
   */
  public MDCheckBox(String onValue, String offValue, String text)
  {
    super(text);
    _onValue = onValue;
    _offValue = offValue;
    // Make sure icon is set so we can steal it for disabled, etc.
    String laf = UIManager.getLookAndFeel().getID();
    
    // Compares the look-and-feel ID; any ID other than "Windows" or "Motif" gets the Metal icon.
    if (laf.equals("Windows"))
      setIcon(new WindowsIcon());
    else
    if (laf.equals("Motif"))
      setIcon(new MotifIcon());
    else  // metal is the default
      setIcon(new MetalIcon());

    addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        // Each item event from the model moves _state along a cycle: selected goes to unselected,
        // and both unselected and indeterminate go to selected. So the first click on a cleared
        // box always selects it.
        switch (_state)
        {
          case STATE_SELECTED:
            _state = STATE_UNSELECTED;
            break;
          case STATE_INDETERMINATE:
            _state = STATE_SELECTED;
            break;
          case STATE_UNSELECTED:
            _state = STATE_SELECTED;
            break;
        }
      }
    });

    addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        repaint();
      }

      public void focusLost(FocusEvent e) {
        repaint();
      }
    });

    _toolkit = getToolkit();
  }
  
  /** Clears the state of the checkbox, making it indeterminate.
   */
  public void clearState()
  {
    // Only way back to indeterminate; after this getValue returns an empty string.
    _state = STATE_INDETERMINATE;
    invalidate();
    revalidate();
    repaint();
  }
  
  /** Registers with the toolkit again when the check box becomes displayable. */
  public void addNotify()
  {
    super.addNotify();
    _toolkit.addAWTEventListener(this, AWTEvent.FOCUS_EVENT_MASK
        | AWTEvent.ACTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
  }

  /** Unregisters from the toolkit when the check box stops being displayable. */
  public void removeNotify()
  {
    _toolkit.removeAWTEventListener(this);
    super.removeNotify();
  }

  /** eventDispatched method from AWTEventListener interface. */
  public void eventDispatched(AWTEvent event)
  {
  }
  
  /** Gets the state of the checkbox. Possible
   *  values are <CODE>STATE_SELECTED</CODE>,
   *  <CODE>STATE_UNSELECTED</CODE>, and <CODE>STATE_INDETERMINATE</CODE>.
   * @return Returns the current state of the checkbox.
   */
  public int getState()
  {
    return _state;
  }
  
  /** Determines if the check box is selected.
   *
   * @return Returns true if the checkbox is selected. Returns false otherwise.
   */
  public boolean isSelected()
  {
    // Indeterminate counts as not selected here.
    return (_state == STATE_SELECTED);
  }
  
  /** Paints the button. Uses the <i>CheckBox.focus</i> key from the UIManager to get the color of
   *  the focus rectangle. 
   *
   * @param g The graphics object to be used for painting.
   */
  public void paint(Graphics g)
  {
    // The focus rectangle is drawn after the normal painting so it sits on top of it.
    super.paint(g);
    
    if (hasFocus())
    {
      Color save = g.getColor();
      g.setColor(UIManager.getColor("CheckBox.focus"));
      Dimension dim = getSize();
      if (UIManager.getLookAndFeel().getName().equals("Windows"))
      {
        BasicGraphicsUtils.drawDashedRect(g, 0, 0, dim.width, dim.height);
      }
      else
      {
        // drawRect covers width + 1 pixels, so the size is reduced by one to keep the right and
        // bottom edges inside the component.
        g.drawRect(0,  0,  dim.width - 1, dim.height - 1);
      }
      // Restores the caller's colour so painting that follows is not tinted with the focus colour.
      g.setColor(save);
    }
  }
  
  /** Sets the icon for the checkbox. The same icon is also used
   * for the disabled, pressed, rollover and selected icons.
   *
   * @param _icon The icon to be used for the checkbox.
   */
  public void setIcon(Icon _icon)
  {
    // One icon serves every model state because each icon paints from _state rather than from the
    // model's selected or pressed flags.
    super.setIcon(_icon);
    setDisabledIcon(_icon);
    setDisabledSelectedIcon(_icon);
    setPressedIcon(_icon);
    setRolloverIcon(_icon);
    setRolloverSelectedIcon(_icon);
    setSelectedIcon(_icon);
  }
  
  
/** Sets the state of the button. Calling this with a true
 *  value sets the state to <CODE>STATE_SELECTED</CODE>. Calling this with a false value
 *  sets the state to <CODE>STATE_UNSELECTED</CODE>.
 *
 * @param b The boolean value used to set the state.
 */
  public void setSelected(boolean b)
  {
    // Changes only _state; the model is not touched and no item event fires, so the listener's
    // cycle does not run.
    _state = (b == true ? STATE_SELECTED : STATE_UNSELECTED);
    invalidate();
    revalidate();
    repaint();
  }

  /** Sets the state of the button according to the passed in value.
   *
   * @param value The value used to set the state.
   */
  public void setSelected(String value)
  {
    // A null value throws here. Any value other than _onValue, null _onValue included, gives
    // unselected; a string never yields indeterminate.
    if (value.equals(_onValue))
    {
      _state = STATE_SELECTED;
    }
    else
    {
      // Can do the check which is equivalent to _offValue,
      // but it is of no gain.
      _state = STATE_UNSELECTED;
    }
    
    invalidate();
    revalidate();
    repaint();
  }
  
  /** Gets the value for the current state of the checkbox.
   *
   * @return Returns the value of the checkbox.
   */
  public String getValue() 
  {
    // The empty string stands for the indeterminate state.
    String value = "";
    if (_state == STATE_SELECTED)
      value = _onValue;
    else
    if (_state == STATE_UNSELECTED)
      value = _offValue;
    
    return value;
  }
  
  /** Draws the Metal look and feel of the checkbox.
   *
   */
  class MetalIcon implements Icon
  {
    
    int csize = 13;
    
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      AbstractButton b = (AbstractButton)c;
      ButtonModel model = b.getModel();
      
      if (model.isEnabled())
      {
        if (model.isPressed() &&
              model.isArmed() )
        {
          g.setColor(MetalLookAndFeel.getControlShadow());
          g.fillRect(x,y,csize -1, csize -1);
          drawPressed3DBorder(g,x,y);
        } else
        {
          drawFlush3DBorder(g,x,y);
        }
        // The check is dark only when selected; indeterminate gets the shadow colour, so it shows
        // as a greyed check.
        g.setColor(_state == STATE_SELECTED ?
                   MetalLookAndFeel.getControlInfo() :
                   MetalLookAndFeel.getControlShadow());
      } else {
        g.setColor(MetalLookAndFeel.getControlShadow());
        g.drawRect(x,y,csize -1, csize -1);
      }
      // Drawn for both selected and indeterminate; only the colour set above tells them apart.
      if (_state != STATE_UNSELECTED)
      {
        // Style the check
        g.fillRect(x+3,y+5,2,csize-8);
        // With csize 13: a 2x5 bar at (3,5), plus two lines from (9,3) to (5,7) and from (9,4) to
        // (5,8), relative to the icon origin.
        g.drawLine(x+(csize-4), y+3, x+5, y+(csize-6));
        g.drawLine(x+(csize-4), y+4, x+5, y+(csize-5));
      }
    }
    
    public int getIconWidth()
    {
      return csize;
    }
    
    public int getIconHeight()
    {
      return csize;
    }
    
    protected void drawFlush3DBorder(Graphics g, int x, int y)
    {
      g.translate(x,y);
      g.setColor(MetalLookAndFeel.getControlDarkShadow());
      // The two 12-pixel rectangles are offset by one pixel, so the highlight shows on the inner
      // top-left and the outer bottom-right, giving the etched 13x13 edge.
      g.drawRect(0,0,csize-2,csize-2);
      g.setColor(MetalLookAndFeel.getControlHighlight());
      g.drawRect(1,1,csize-2,csize-2);
      g.setColor(MetalLookAndFeel.getControl());
      g.drawLine(0,csize-1,1,csize-2);
      g.drawLine(csize-1,0,csize-2,1);
      g.translate(-x,-y);
    }
    
    protected void drawPressed3DBorder(Graphics g, int x, int y)
    {
      g.translate(x,y);
      // Origin 0,0 because the graphics is already translated to x,y.
      drawFlush3DBorder(g, 0, 0);
      g.setColor(MetalLookAndFeel.getControlShadow());
      g.drawLine(1,1,1,csize-2);
      g.drawLine(1,1,csize-2,1);
      g.translate(-x,-y);
    }
  } // End of MetalIcon
  
  class MotifIcon implements Icon
  {
    int csize = 13;
    /**
     * Colours are read once, when the icon is created; later UIManager changes are not picked up.
     */
    Color control = UIManager.getColor("control");
    Color foreground = UIManager.getColor("CheckBox.foreground");
    Color shadow = UIManager.getColor("controlShadow");
    Color highlight = UIManager.getColor("controlHighlight");
    Color lightShadow = UIManager.getColor("controlLightShadow");
    
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      // Reads the enclosing check box's model, not the component passed in.
      boolean isPressed = getModel().isPressed();
      boolean isArmed = getModel().isArmed();
      // True for indeterminate as well as selected.
      boolean isSelected = (_state != STATE_UNSELECTED);
      
      x +=2;
      
      // Only the not-pressed branch draws the check; while the mouse is held down the bezel is
      // drawn without a mark.
      if ((isPressed && !isArmed && isSelected)
          || (isPressed && isArmed && !isSelected))
      {
        drawCheckBezel(g, x, y, csize, true, false, false);
      } else if ((isPressed && !isArmed && !isSelected)
                 || (isPressed && isArmed && isSelected))
      {
        drawCheckBezel(g, x, y, csize, true, true, false);
      } else if ((!isPressed && isArmed && isSelected)
                 || (!isPressed && !isArmed && isSelected))
      {
        drawCheckBezel(g, x, y, csize, false, false, true);
      } else {
        drawCheckBezelOut(g, x, y, csize);
      }
    }
    
    public int getIconWidth()
    {
      return csize;
    }
    
    public int getIconHeight()
    {
      return csize;
    }
    
    /**
     * The csize parameter hides the field of the same name.
     */
    protected void drawCheckBezelOut(Graphics g, int x, int y, int csize) {
      int vw = csize;
      int vh = csize;
      Color tmp = g.getColor();
      g.translate(x,y);
      g.setColor(highlight);
      g.drawLine(0, 0, 0, vh-1);
      g.drawLine(1, 0, vw-1, 0);
      
      g.setColor(shadow);
      g.drawLine(1, vh-1, vw-1, vh-1);
      g.drawLine(vw-1, vh-1, vw-1, 1);
      g.translate(-x,-y);
      g.setColor(tmp);
    }
    
    protected void drawCheckBezel(Graphics g, int x, int y, int csize,
                                  boolean bigHat,
                                  boolean inBezel,
                                  boolean checked) {
      int end = csize;
      Color tmp = g.getColor();
      g.translate(x,y);
      if (inBezel) {
        g.setColor(control);
        g.fillRect (0, 0, end, end);
      } else {
        g.setColor(lightShadow);
        g.fillRect (0, 0, end, end);
      }
      g.setColor(inBezel ? shadow : highlight);
      g.drawLine (1, end-1, end-2, end-1);
      if (bigHat) {
        g.drawLine (2, end-2, end-3, end-2);
        g.drawLine (end-2, 2, end-2, end-1);
        g.setColor(inBezel ? highlight : shadow);
        g.drawLine (1, 2, 1, end-2);
        g.drawLine (1, 1, end-3, 1);
        g.setColor(inBezel ? shadow : highlight);
      }
      g.drawLine(end-1, 1, end-1, end-1);
      g.setColor(inBezel ? highlight : shadow);
      g.drawLine(0, 1, 0, end-1);
      g.drawLine (0, 0, end-1, 0);
      if (checked) {
        // Foreground for selected and shadow for indeterminate, matching the greyed check of the
        // other icons.
        g.setColor(_state == STATE_SELECTED ? foreground : shadow);
        g.drawLine(end-2, 1, end-2, 2);
        g.drawLine(end-3, 2, end-3, 3);
        g.drawLine(end-4, 3, end-4, 4);
        g.drawLine(end-5, 4, end-5, 6);
        g.drawLine(end-6, 5, end-6, 8);
        g.drawLine(end-7, 6, end-7, 10);
        g.drawLine(end-8, 7, end-8, 10);
        g.drawLine(end-9, 6, end-9, 9);
        g.drawLine(end-10, 5, end-10, 8);
        g.drawLine(end-11, 5, end-11, 7);
        g.drawLine(end-12, 6, end-12, 6);
      }
      g.translate(-x,-y);
      g.setColor(tmp);
    }
    
    
    
  } // End of MotifIcon
  
  class WindowsIcon implements Icon
  {
    int csize = 13;
    
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      ButtonModel model = getModel();
      
      g.setColor(UIManager.getColor("CheckBox.background"));
      g.fill3DRect(x, y, csize, csize, false);
      g.setColor(UIManager.getColor("CheckBox.shadow"));
      g.fill3DRect(x + 1, y + 1, csize - 2, csize - 2, false);

      // The inner square gets the background colour while pressed, when disabled or when
      // indeterminate. Otherwise it gets the highlight colour, and that fill is what tells
      // indeterminate apart from selected.
      if (model.isPressed() && model.isArmed() ||
          !model.isEnabled() ||
          _state == STATE_INDETERMINATE)
        g.setColor(UIManager.getColor("CheckBox.background"));
      else
        g.setColor(UIManager.getColor("CheckBox.highlight"));
      g.fillRect(x + 2, y + 2, csize - 4, csize - 4);
      if (!model.isEnabled() &&  _state == STATE_INDETERMINATE)
        g.setColor(UIManager.getColor("CheckBox.shadow"));
      else
        g.setColor(UIManager.getColor("CheckBox.darkShadow"));

      if (_state == STATE_SELECTED || _state == STATE_INDETERMINATE)
      {
        // Pixel offsets are fixed for the 13-pixel icon and do not scale with csize.
        g.drawLine(x + 9, y + 3, x + 9, y + 3);
        g.drawLine(x + 8, y + 4, x + 9, y + 4);
        g.drawLine(x + 7, y + 5, x + 9, y + 5);
        g.drawLine(x + 6, y + 6, x + 8, y + 6);
        g.drawLine(x + 3, y + 7, x + 7, y + 7);
        g.drawLine(x + 4, y + 8, x + 6, y + 8);
        g.drawLine(x + 5, y + 9, x + 5, y + 9);
        g.drawLine(x + 3, y + 5, x + 3, y + 5);
        g.drawLine(x + 3, y + 6, x + 4, y + 6);
      }
    }
    
    public int getIconWidth()
    {
      return csize;
    }
    
    public int getIconHeight()
    {
      return csize;
    }
    
  } // End of WindowsIcon
}
