package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * The panel that actually contains the map icon renderers.
 */
class IconPanel 
  extends JLayeredPane
  implements EventListener, ImageObserver, MVEventSource, PropertyChangeListener, Scrollable
{
  // the root folder of the map this panel represents
  String _folder = null;
  
  // non-null tree folder if we are being filtered
  String _filteredFolder = null;

  // the connection to the server
  OutputConduit _conduit = null;
  
  // all the device icons for the map
  Hashtable _renderers = new Hashtable(20);
  
  // the initial icon locations for all devices, in case they have not been placed yet
  Hashtable _initialIconLocations = new Hashtable(20);
  
  // the image that is being used for the background
  Image _image = null;
  
  // the width and height of the image
  Dimension _imageSize = new Dimension(0,0);
  
  // should the icons be labeled?
  boolean _showLabels = true;
  
  // user wants to be able to modify the positions of the renderers?
  boolean _allowEditing = false;
  
  // the currently selected renderers
  LinkedList _selected = new LinkedList();
  
  // keeps track of whether the mouse is inside this panel
  boolean _withinPanel = true;
  
  // to fire events to others
  MVEventHandler _eventHandler = new MVEventHandler();
  
  // all the renderers that are currently on the panel
  SortedLinkedList _sortedRenderers = new SortedLinkedList();
  
  // listener used by the renderers
  MouseInputAdapter _mouseAdapter = null;
  
  // where the rubber-band selection started
  Point _anchorPoint = null;
  
  // the current corner of the rubber-band selection
  Point _leadPoint;
  
  // the context menu for the devices
  JPopupMenu contextMenu = null;
  
  public IconPanel(OutputConduit conduit, String folder)
  {
    _conduit = conduit;
    _folder = folder;
    
    setBackground(Color.white);
    // getPreferredSize and the layout casts depend on this layout being a FlowLayout.
    setLayout(new FlowLayout(FlowLayout.LEFT));
    
    contextMenu = PopupMenuManager.getPopupMenu("deviceFactory");

    // allows for the selection of icons on the JLayeredPane
    MouseInputAdapter selectionListener = new MouseInputAdapter()
    {
      public void mouseDragged(MouseEvent event)
      {
        // no rubber band was started by the press
        if (_anchorPoint == null)
        {
          return;
        }

        // area of the old selection to be painted over
        Rectangle oldRect = new Rectangle(Math.min(_anchorPoint.x, _leadPoint.x), 
                                          Math.min(_anchorPoint.y, _leadPoint.y),
                                          Math.abs(_leadPoint.x - _anchorPoint.x), 
                                          Math.abs(_leadPoint.y - _anchorPoint.y));

        _leadPoint = event.getPoint();
        
        // this is the area of the new selection to be painted
        Rectangle newRect = new Rectangle(Math.min(_anchorPoint.x, _leadPoint.x), 
                                          Math.min(_anchorPoint.y, _leadPoint.y),
                                          Math.abs(_leadPoint.x - _anchorPoint.x), 
                                          Math.abs(_leadPoint.y - _anchorPoint.y));
        
        // see which renderers intersect with the last and current selection area. if the old selection
        // contains it, but the new selection does not, then take it out of the selected collection. if
        // the old does not, but the new does, then put it in the selected collection. 
        for (Iterator i = _renderers.keySet().iterator(); i.hasNext();)
        {
          String device = (String)i.next();
          
          Rectangle bounds = ((DeviceRenderer)_renderers.get(device)).getBounds();
          // A device is chosen when its bounds touch the band; it does not have to lie fully
          // inside. Only devices whose state differs between the old and the new band are changed.
          boolean oldContains = oldRect.intersects(bounds);
          boolean newContains = newRect.intersects(bounds);
          
          if (oldContains && !newContains)
          {
            selectDevice(device, false);
          }
          else if (!oldContains && newContains)
          {
            selectDevice(device, true);
          }                                                      
        }
        
        // repaint the old selection
        repaintRect(oldRect);
        
        // repaint the new selection
        repaintRect(newRect);
      }
      
      public void mouseEntered(MouseEvent event)
      {
        _withinPanel = true;
      }

      public void mouseExited(MouseEvent event)
      {
        _withinPanel = false;
      }
      
      public void mousePressed(MouseEvent event)
      {
        // just a single click, a double-click should do nothing for now
        if (event.getClickCount() == 1)
        {
          // does the user want to select multiple objects?
          if (!(event.isControlDown() || event.isShiftDown()))
          {
            clearSelection();
          }

          // The popup trigger is checked on both press and release, because platforms report it at
          // different times. The menu shows only if it has items.
          if (event.isPopupTrigger())
          {
            if (contextMenu.getComponentCount() > 0)
            {
              contextMenu.show(IconPanel.this, event.getX(), event.getY());
            }
          }
      
          // A non-null anchor is what makes paint draw the rubber band.
          _anchorPoint = event.getPoint();
          _leadPoint = _anchorPoint;
        }
      }

      public void mouseReleased(MouseEvent event)
      {
        // just a single click, a double-click should do nothing for now
        if (event.getClickCount() == 1)
        {
          if (event.isPopupTrigger())
          {
            if (contextMenu.getComponentCount() > 0)
            {
              contextMenu.show(IconPanel.this, event.getX(), event.getY());
            }
          }

          // erase the border
          Rectangle rectangle = new Rectangle(Math.min(_anchorPoint.x, _leadPoint.x), 
                                              Math.min(_anchorPoint.y, _leadPoint.y),
                                              Math.abs(_leadPoint.x - _anchorPoint.x), 
                                              Math.abs(_leadPoint.y - _anchorPoint.y));
          // Clearing the anchor before the repaint makes paint skip the rectangle, which erases
          // it.
          _anchorPoint = null;
          repaintRect(rectangle);
          
          // build up a list of the selected devices           
          String selectedIds = "";
          for (Iterator i = _selected.iterator(); i.hasNext();)
          {
            selectedIds += (selectedIds.length() > 0 ? ";" : "") + (String)i.next();
          }

          // inform others of the selection change
          eventOccurred(IconPanel.this, selectedIds, MVEventListener.EVENT_SELECTION);          
        }
      }
      
      // Repaints only two-pixel strips along the four edges, where the dashed outline is drawn,
      // not the whole area. For (10,10,50,20) the top strip is (9,9,52,2).
      private void repaintRect(Rectangle rectangle)
      {
        // top
        repaint(rectangle.x - 1, rectangle.y - 1, 
                rectangle.width + 2, 2);
        
        // bottom
        repaint(rectangle.x - 1, rectangle.y + rectangle.height - 1, 
                rectangle.width + 2, 2);
        
        // left
        repaint(rectangle.x - 1, rectangle.y - 1, 
                2, rectangle.height + 2);
        
        // right
        repaint(rectangle.x + rectangle.width - 1, rectangle.y - 1, 
                2, rectangle.height + 2);
      }
    };
    
    // allows for rubber-band selection of icons
    addMouseListener(selectionListener);
    addMouseMotionListener(selectionListener);

    _mouseAdapter = new MouseInputAdapter()
    {                  
      // defines the initial click point that a device renderer has been pressed on
      Point _clickPoint = null;
      
      // are the devices being dragged?
      boolean _dragging = false;
      
      public void mouseDragged(MouseEvent e)
      {
        // has the user dragged out more than a few pixels from the click point?
        if ((_clickPoint != null) && !_dragging &&
            ((_clickPoint.x - e.getX()) > 4 || (e.getX() - _clickPoint.x) > 4 ||
            (_clickPoint.y - e.getY()) > 4 || (e.getY() - _clickPoint.y) > 4))
        {
          // there is a drag going on
          _dragging = true;
          
          // make sure that the renderers are on top as they are moved
          for (Iterator i  = _selected.iterator(); i.hasNext();)
          {
            setLayer((DeviceRenderer)_renderers.get(i.next()), JLayeredPane.DRAG_LAYER.intValue());
          }
        }
        
        // working with a drag, and it is still within the panel
        if (_dragging && _withinPanel)
        {
          // The point comes from the renderer's own coordinates, because this listener is attached
          // to each renderer. Once the renderers move by this offset, the mouse sits at the click
          // point again, so each event carries only the movement since the last one. For example,
          // a click at (10,10) and a drag event at (15,12) move the selection by (5,2).
          Dimension dimension = new Dimension(e.getPoint().x - _clickPoint.x, 
                                              e.getPoint().y - _clickPoint.y);

          // check to see how far into the negative region the selected devices can be moved
          for (Iterator i  = _selected.iterator(); i.hasNext();)
          {
            Point location = ((DeviceRenderer)_renderers.get(i.next())).getLocation();
            Point newLocation = new Point(location.x + dimension.width, location.y + dimension.height);
            
            // accommodate for negative x and y locations, so that there is no translation effect
            if (newLocation.x < 0)
            {
              // Shrinks the shared offset so that no selected renderer ends up left of or above
              // zero. A renderer at x=3 with an offset of -5 would land at -2, so the offset
              // becomes -3 and it stops at 0. Every selected renderer moves by the same offset, so
              // the group keeps its shape.
              dimension.width -= newLocation.x;
            }
            if (newLocation.y < 0)
            {
              dimension.height -= newLocation.y;
            }
          }

          // actually move the icons
          for (Iterator i  = _selected.iterator(); i.hasNext();)
          {
            // get the id of the device that is being placed
            String deviceId = (String)i.next();
            
            // get the renderer and set its location
            DeviceRenderer renderer = ((DeviceRenderer)_renderers.get(deviceId));
            renderer.superSetLocation(renderer.getLocation().x + dimension.width, 
                                      renderer.getLocation().y + dimension.height);
            renderer.setPlaced(true);
            
            // update the initial icon location map
            _initialIconLocations.put(deviceId, renderer.getIconLocation());
            
            // make sure other panels that have the same root are updated as well
            eventOccurred(IconPanel.this, new String(), MVEventListener.EVENT_DIRTY);
          }
        }
      }
      
      public void mousePressed(MouseEvent event)
      {
        // just a single click, a double-click should do nothing for now
        if (event.getClickCount() == 1)
        {
          String deviceId = ((DeviceRenderer)event.getSource()).getDevice();
          
          // click on a non-selected icon
          if (!_selected.contains(deviceId))
          {
            // deselect others if control is not being held
            if (!event.isControlDown())
            {
              clearSelection();
            }

            // select device
            selectDevice(deviceId, true);
          }
          // click on a selected icon
          else if (event.isControlDown())
          {
            // A Ctrl-click on a selected icon deselects it only with button 1. Other buttons keep
            // the selection, so a context menu can act on it.
            if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) > 0) {              
                // remove the icon from all selections
                selectDevice(deviceId, false);
                
            }
          }
          
          // build up a list of the selected devices            
          String selectedIds = "";
          for (Iterator i = _selected.iterator(); i.hasNext();)
          {
            selectedIds += (selectedIds.length() > 0 ? ";" : "") + (String)i.next();
          }

          // inform others of the selection change
          eventOccurred(IconPanel.this, selectedIds, MVEventListener.EVENT_SELECTION);

          // show the context menu on a popup trigger
          if (event.isPopupTrigger())
          {
            if (contextMenu.getComponentCount() > 0)
            {
              contextMenu.show((DeviceRenderer)event.getSource(), event.getX(), event.getY());
            }
          }
        }
        
        // Only a button-1 press records a click point. Any other button leaves it null, which
        // keeps mouseDragged from starting a drag.
        _clickPoint = (event.getModifiers() & MouseEvent.BUTTON1_MASK) > 0 ? event.getPoint() : null;
      }
      
      public void mouseReleased(MouseEvent event)
      {
        // stop the dragging
        if (_dragging)
        {
          for (Iterator i  = _selected.iterator(); i.hasNext();)
          {
            // get the renderer and reset its layer
            DeviceRenderer renderer = ((DeviceRenderer)_renderers.get(i.next()));
            // Puts the renderer back on the default layer at its index in _sortedRenderers, so the
            // child order follows the sorted order again after the drag layer.
            setLayer(renderer, JLayeredPane.DEFAULT_LAYER.intValue(),
                     _sortedRenderers.indexOf(renderer));
          }
          
          revalidate();
          repaint();
          
          _dragging = false;
        }
        // just a single click, a double-click should do nothing for now
        else if (event.isPopupTrigger() && (event.getClickCount() == 1))
        {
          if (contextMenu.getComponentCount() > 0)
          {
            contextMenu.show((DeviceRenderer)event.getSource(), event.getX(), event.getY());
          }
        }
      }
    };    
  }
  
  // fired when devices are added to or removed from the folder
  public void event(String folder, String eventType, Element dataElement)
  {
    // a bunch of newDevices event means initializing this map
    if (eventType.equals("newDevices"))
    {
      final LinkedList renderers = new LinkedList();
      
      // make a renderer for every device in the collection just returned
      for (ElementIterator i = dataElement.iterator(); i.hasNext();)
      {
        String deviceId = i.next().stringValue();

        // check to see that the device has not already been created
        if (!_renderers.containsKey(deviceId))
        {
          // make the device so that the layer and location can be set in the event thread
          final DeviceRenderer renderer = new DeviceRenderer(deviceId, _conduit, _showLabels, 
                                                             (Point)_initialIconLocations.get(deviceId));
          // selected devices get an etched border
          renderer.setBorder(_selected.contains(deviceId) ? 
                             BorderFactory.createEtchedBorder() : BorderFactory.createEmptyBorder(2, 2, 2, 2));
          
          // shift-F10 opens the context menu for the focused renderer
          renderer.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK), "contextMenu");
          // finish up hooking the focus for the renderer into the context menu by setting an action
          renderer.getActionMap().put("contextMenu", new AbstractAction()
                  {
                    // when the right event comes along
                    public void actionPerformed(ActionEvent e)
                    {
                      // show the context menu
                      if (contextMenu.getComponentCount() > 0)
                      {
                        contextMenu.show(renderer, renderer.getWidth() / 2, renderer.getHeight() / 2);
                      }
                    }
                  });   
          renderer.addMouseListener(_mouseAdapter);
          // The motion listener is attached only when the renderer is created. Only renderers
          // created while editing is allowed can be dragged, and setAllowEditing does not change
          // renderers that already exist.
          if (_allowEditing)
          {
            renderer.addMouseMotionListener(_mouseAdapter);
          }
          
          // _renderers is filled right away, while adding to the Swing container waits for the
          // event thread. So lookups by id work before the icon is shown.
          _renderers.put(deviceId, renderer);
          
          // add it to the renderer array
          renderers.add(renderer);
        }
      }
      
      // no change to the gui if there was no new renderer
      if (renderers.size() > 0)
      {
        // add it to the other gui components
        SwingUtilities.invokeLater(new Runnable()
        { 
          public void run()
          {
            // any renderer can be added to the panel
            for (Iterator j = renderers.iterator(); j.hasNext();)
            {
              DeviceRenderer renderer = (DeviceRenderer)j.next();
              
              _sortedRenderers.add(renderer);
              // The renderer must go into _sortedRenderers before this line, because its index
              // there becomes its child position. This keeps the panel's children in the same
              // order as _sortedRenderers.
              add(renderer, JLayeredPane.DEFAULT_LAYER, _sortedRenderers.indexOf(renderer));
              
              // The panel listens to each renderer so that its propertyChange can put renderers
              // back in order when their text changes.
              renderer.addPropertyChangeListener(IconPanel.this);
            }         

            // invalidate the world
            revalidate();
            repaint();
          }        
        });        
      }
    }
    // the devices were removed
    else
    {
      final LinkedList renderers = new LinkedList();
      
      // renderers that have to be removed
      for (ElementIterator i = dataElement.iterator(); i.hasNext();)
      {
        String deviceId = i.next().stringValue();
        
        // clean up all the device icons
        DeviceRenderer renderer = (DeviceRenderer)_renderers.get(deviceId); 
        renderer.shutDown();
        _renderers.remove(deviceId);

        // add it to be removed in the event thread
        renderers.add(renderer);
      }
      
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          // can't remove it until we run
          for (Iterator i = renderers.iterator(); i.hasNext();)
          {
            DeviceRenderer renderer = (DeviceRenderer)i.next();
            
            _selected.remove(renderer.getDevice());
            remove(renderer);
            _sortedRenderers.remove(renderer);
          }
          
          // invalidate
          revalidate();
          repaint();
        }
      }); 
    }
  }
    
  // fired when some other view has new information
  public boolean eventOccurred(Object source, Object data, int eventType)
  {
    // let the registered listeners handle the event first
    if (_eventHandler.eventOccurred(source, data, eventType))
    {
      // selection events update the selection of this panel
      if (eventType == MVEventListener.EVENT_SELECTION ||
          eventType == MVEventListener.EVENT_OPEN)        
      {
        // events fired by this panel are already reflected
        if (source != this)
        {
          // clear the selection
          clearSelection();

          // get the selected devices from the input event. they are semicolon-separated
          for (StringTokenizer st = new StringTokenizer((String)data, ";"); st.hasMoreTokens();)
          {
            // select this tokenized ID
            selectDevice(st.nextToken(), true);
          }
        }
      }

      // processed and handled
      return true;
    }
    else
    {
      // could not process what was sent
      return false;
    }
  }

  public Dimension getPreferredScrollableViewportSize()
  {
    return getPreferredSize();
  }
  
  // custom preferred size based on all the renderers currently in the bounds
  public Dimension getPreferredSize()
  {    
    // initial placement calculations
    int x = 0;
    // The first row starts one vgap down, and the last row adds its height plus one more vgap.
    int y = ((FlowLayout)getLayout()).getVgap();
    int highestRenderer = 0;
    
    // gaps between the renderers
    int xDelta = ((FlowLayout)getLayout()).getHgap();
    int yDelta = ((FlowLayout)getLayout()).getVgap();
    
    // initialize the dimension to something that at least fits the viewport width
    Dimension d = new Dimension(getParent().getSize().width, yDelta);    
    
    // make room for the background image
    d.width = d.width > _imageSize.width ? d.width : _imageSize.width;
    d.height = d.height > _imageSize.height ? d.height : _imageSize.height;
    
    // loop through and make sure we have room for all the renderers that have been placed by hand
    Component[] comps = getComponents();
    for (int i = 0; i < comps.length; i++)
    {
      // Every child is cast to DeviceRenderer, so the panel must hold only renderers. Renderers
      // placed by hand stretch the size out to their far right and bottom edges.
      if (((DeviceRenderer)comps[i]).isPlaced())
      {
        // find the farthest right and bottom user-placed renderer 
        Rectangle bounds = comps[i].getBounds();
        d.width = d.width > (bounds.x + bounds.width) ? d.width : bounds.x + bounds.width; 
        d.height = d.height > (bounds.y + bounds.height) ? d.height : bounds.y + bounds.height; 
      }
    }
    
    // loop through and make sure we have room for all the renderers that have not yet been placed
    for (int i = 0; i < getComponentCount(); i++)
    {
      if (!((DeviceRenderer)getComponent(i)).isPlaced())
      {
        // find the preferred size of the renderer
        Dimension preferredSize = getComponent(i).getPreferredSize();
  
        // check to see if on a new line
        if ((x > 0) && (x + preferredSize.width + 2 * xDelta) > d.width)
        {
          y += highestRenderer + yDelta;
          highestRenderer = 0;  
          x = 0;
        }
  
        // find the tallest component for this row of renderers
        highestRenderer = preferredSize.height > highestRenderer ? preferredSize.height : highestRenderer;
        
        x += preferredSize.width + xDelta;
      }
    }
    
    // deal with the final height value of the last row
    y += highestRenderer + yDelta;
    d.height = y > d.height ? y : d.height;
    
    // this is the size needed to accommodate all the renderers
    return d;
  }
  
  // scroll by as many whole components as fit in the visible area, less one
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    try
    {
      // width of icon panel scroll
      if (orientation == 0)
      {
        int horizontal = getComponent(0).getSize().width;
        // For example, a 500-pixel view with icons 100 wide gives 500/100-1 = 4, so it scrolls
        // 400. If that comes to zero or less, it scrolls one icon. The size of the first child
        // stands for every icon.
        int scrollUnits = visibleRect.width / horizontal - 1;
        return scrollUnits > 0 ? scrollUnits * horizontal : horizontal;
      }
      // height of icon panel scroll
      else
      {
        int vertical = getComponent(0).getSize().height;
        int scrollUnits = visibleRect.height / vertical - 1;
        return scrollUnits > 0 ? scrollUnits * vertical : vertical;
      }
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      // 80% of the visible rectangle
      return (orientation == 0) ? visibleRect.width * 8 / 10 : visibleRect.height * 8 / 10;
    }    
  }
  
  public boolean getScrollableTracksViewportHeight()
  {
    // When the viewport is taller than the content, the panel is stretched to it and no vertical
    // scroll bar shows.
    return ((JViewport)getParent()).getHeight() > getPreferredSize().height;
  }
  
  // track the viewport width while the viewport is wider than the panel
  public boolean getScrollableTracksViewportWidth()
  {
    // Same as for the height: a wider viewport stretches the panel and hides the horizontal scroll
    // bar.
    return ((JViewport)getParent()).getWidth() > getPreferredSize().width;
  }
  
  // one component at a time is scrolled
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    try
    {
      // width of icon panel scroll
      if (orientation == 0)
      {
        return getComponent(0).getSize().width;
      }
      // height of icon panel scroll
      else
      {
        return getComponent(0).getSize().height;
      }
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      // arbitrary 10 percent of the visible rectangle
      return (orientation == 0) ? visibleRect.width / 10 : visibleRect.height / 10;
    }  
  }

  // fired when the background image is in memory and that image changes state
  public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height)
  {
    // more of the image has loaded into memory, then it is time to paint it
    if ((infoflags & SOMEBITS) != 0 || (infoflags & FRAMEBITS) != 0 || (infoflags & ALLBITS) != 0)
    {
      revalidate();
      repaint();
    }
    
    // this is the width of the image
    if ((infoflags & WIDTH) != 0)
    {
      _imageSize.width = width;
    }
    
    // this is the height of the image
    if ((infoflags & HEIGHT) != 0)
    {
      _imageSize.height = height;
    }
    
    // Returning true asks the image to keep sending updates.
    return true;
  }
  
  public void paint(Graphics g)
  {
    // put the image in the background if there is one
    if (_image != null)
    {
      // Passing this panel as the observer means imageUpdate is called as the image loads.
      g.drawImage(_image, 0, 0, this);
    }
    
    // paint the components on top of the background
    super.paint(g);
    
    // there is a selection rectangle to be painted
    if (_anchorPoint != null)
    {
      // original color state of graphics object
      Color color = g.getColor();
      
      // draw in blue
      g.setColor(Color.blue);
      
      // show on top of all the devices
      BasicGraphicsUtils.drawDashedRect(g, Math.min(_anchorPoint.x, _leadPoint.x), 
                                        Math.min(_anchorPoint.y, _leadPoint.y),
                                        Math.abs(_leadPoint.x - _anchorPoint.x), 
                                        Math.abs(_leadPoint.y - _anchorPoint.y));

      // put the color back how you found it
      g.setColor(color);
    }
  }
  
  // this happens when labels change
  public void propertyChange(PropertyChangeEvent event)
  {
    // only update the location information in case the text property is changing
    if (event.getPropertyName().equals("text"))
    {
      DeviceRenderer renderer = (DeviceRenderer)event.getSource();
      
      // the layer the renderer is on
      int layer = getLayer(renderer);
      
      // resort the renderer array and put this at a new index
      _sortedRenderers.remove(renderer);
      // Removing and adding again gives the renderer a fresh position after its text changed. The
      // remove and add below then move the child to that index on the same layer.
      _sortedRenderers.add(renderer);
      
      // remove from the interface
      remove(renderer);      

      // add it back at its sorted position
      add(renderer, new Integer(layer), _sortedRenderers.indexOf(renderer));
      
      // invalidate the labels
      revalidate();
      repaint();
    }
  }
  
  // this is so that higher level class can listen in on the things they care about
  public void registerForEvent(int eventType, MVEventListener listener)
  {
    _eventHandler.registerForEvent(eventType, listener);
  }

  // here to make sure that the changes get passed downstream
  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    
    // Passes the enabled state on to every renderer, not just the panel.
    for (int i = 0; i < getComponentCount(); i++)
    {
      getComponent(i).setEnabled(enabled);
    }
  }
  
  // stop listening for events
  public void unregisterForEvent(int eventType, MVEventListener listener)
  {
    _eventHandler.unregisterForEvent(eventType, listener);
  }

  // deselect all devices
  protected void clearSelection()
  {
    for (Iterator i = _selected.iterator(); i.hasNext(); )
    {
      String deviceId = (String)i.next();
      
      // the device may have no renderer
      if (_renderers.containsKey(deviceId))
      {
        DeviceRenderer renderer = (DeviceRenderer)_renderers.get(deviceId);
        
        renderer.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));        
        renderer.revalidate();
        renderer.repaint();        
      }
    }
    
    // nothing is selected now
    _selected.clear();
  }
  
  // write out all the icon set icon locations to this data package
  protected void getIconLocations(MapElem topElem)
  {
    // store the location of every placed renderer
    Enumeration e = _renderers.keys();
    while(e.hasMoreElements())
    {
      String deviceId = (String)e.nextElement();
      DeviceRenderer deviceRenderer = (DeviceRenderer)_renderers.get(deviceId);
          
      // the renderer is placed on the map, a position needs to be established
      if (deviceRenderer.isPlaced())
      {
        // Only placed renderers are written, which matches what setIconLocations reads back.
        topElem.addChild(deviceId, new ObjectElem(deviceRenderer.getIconLocation()));
      }
    }
  }
  
  // initialize the panel
  protected void initialize()
  {
    try
    {
      // listen for adds and removes from the folder
      String filterFolder = _filteredFolder != null ? _filteredFolder : _folder;
      // Uses the filtered folder when one is set. setFilteredFolder must be called before
      // initialize, and must not change before shutDown, because shutDown works out the same
      // folder to remove these observers.
      _conduit.addObserver(filterFolder, "newDevices", this);
      _conduit.addObserver(filterFolder, "devicesRemoved", this);

      // create renderers for all the devices
      event(filterFolder, "newDevices", _conduit.callMethod(filterFolder, "getDevices"));
    }
    catch(OutputConduitException e)
    {
      // leave the map blank
    }
  }
  
  // reset all the icon locations
  protected void resetIconLocations()
  {
    for (Enumeration e = _renderers.elements(); e.hasMoreElements();)
    {
      DeviceRenderer deviceRenderer = (DeviceRenderer)e.nextElement();
      // Unplaced renderers are laid out again by the flow rules in getPreferredSize.
      deviceRenderer.setPlaced(false);
    }    
    
    _initialIconLocations.clear();

    revalidate();
    repaint();
  }
  
  // turn a device on or off
  protected void selectDevice(String deviceId, boolean selected)
  {
    if (selected)
    {
      // The id is recorded even without a renderer, so it counts as selected once its renderer
      // exists.
      if (!_selected.contains(deviceId))
      {
        _selected.add(deviceId);
      }
    }
    else
    {
      _selected.remove(deviceId);
    }

    // only change the border if the device has a renderer
    if (_renderers.containsKey(deviceId))
    {
      DeviceRenderer renderer = ((DeviceRenderer)_renderers.get(deviceId));
      renderer.setBorder(selected ? BorderFactory.createEtchedBorder() : BorderFactory.createEmptyBorder(2, 2, 2, 2));
      renderer.revalidate();

      // give the renderer the focus
      renderer.requestFocus();
    }    
  }
  
  // initialize the state of editing
  protected void setAllowEditing(boolean allowEditing)
  {                      
    _allowEditing = allowEditing;
  }

  // change the background graphic
  protected void setBackgroundGraphic(final String fileName)
  {
    // An empty file name drops the background at once, without asking the server.
    if (fileName.length() > 0)
    {
      // download the image through the conduit
      _conduit.post(new Runnable()
      {
        public void run()
        {
          // read from the server
          try
          {
            MapElem startFile = new MapElem();
            startFile.addChild("fileName", new StringElem(fileName));

            // start the transaction and get the size of the chunks that can be downloaded
            Element startElem = _conduit.callMethod("fileStore", "startGetTransaction", new ListElem().add(startFile)); 
            int chunkSize = startElem.getChild("transferSize").intValue();

            MapElem getFile = new MapElem();
            getFile.addChild("transactionId", startElem.getChild("transactionId"));

            byte[] fileData = new byte[0];
            byte[] nextFileChunk;
            do
            {
              // get the next chunk of data
              nextFileChunk = (byte[])_conduit.callMethod("fileStore", "getNext", 
                                                          new ListElem().add(getFile)).objectValue();

              // build a new array with the old data and the chunk just downloaded
              byte[] temp = fileData;

              // Each chunk builds a new array that holds everything read so far, so all earlier
              // data is copied again every time.
              fileData = new byte[temp.length + nextFileChunk.length];
              for (int i = 0; i < temp.length; i++)
              {
                fileData[i] = temp[i];
              }

              for (int i = 0; i < nextFileChunk.length; i++)
              {
                fileData[i + temp.length] = nextFileChunk[i];
              }
            }
            // once the chunk comes back smaller than the chunk size, the download is done
            while (nextFileChunk.length == chunkSize);

            // create an image if there were no errors
            _image = Toolkit.getDefaultToolkit().createImage(fileData);

            // register an observer for the image so that the size of the image can be calculated
            _image.getWidth(IconPanel.this);
            _image.getHeight(IconPanel.this);
          }
          // problem getting the image data
          catch(Exception e)
          {
            // bad image to display
            _image = null;
          }

          // repaint the world
          revalidate();
          repaint();
        }
      });
    }
    // no image should be displayed at all
    else
    {
      _image = null;
      revalidate();
      repaint();
    }
  }
  
  // reads in all the device data locations
  protected void setIconLocations(MapElem topElem)
  {
    // Resetting first means any device missing from topElem goes back to automatic flow placement.
    resetIconLocations();

    // read the location of every listed device
    Enumeration names = topElem.getChildNames();
    while(names.hasMoreElements())
    {
      String deviceId = (String)names.nextElement();
      Point location = (Point)topElem.getChild(deviceId).objectValue();
      
      // remember the location for renderers that are created later
      _initialIconLocations.put(deviceId, location);
      
      // may not be part of the map yet
      if (_renderers.containsKey(deviceId))
      {
        DeviceRenderer deviceRenderer = (DeviceRenderer)_renderers.get(deviceId);
              
        deviceRenderer.setIconLocation(location);
        deviceRenderer.setPlaced(true);
      }
    }
  }  
  
  // only show the devices that belong to the given tree folder
  protected void setFilteredFolder(String folder)
  {
    _filteredFolder = folder;
  }

  // show or hide labels
  protected void showLabels(boolean showLabels)
  {
    _showLabels = showLabels;

    // change all the renderers
    for (Enumeration e = _renderers.elements(); e.hasMoreElements();)
    {
      ((DeviceRenderer)e.nextElement()).showLabel(_showLabels);
    }  

    revalidate();
    repaint();
  }
  
  // get rid of all the device renderers and all device observers
  protected void shutDown()
  {
    // get rid of all the observers
    RemoveObserverAdapter adapter = new RemoveObserverAdapter();
    String filterFolder = _filteredFolder != null ? _filteredFolder : _folder;
    _conduit.removeObserver(filterFolder, "newDevices", this, adapter);
    _conduit.removeObserver(filterFolder, "devicesRemoved", this, adapter);

    for (Enumeration e = _renderers.elements(); e.hasMoreElements();)
    {
      DeviceRenderer deviceRenderer = (DeviceRenderer)e.nextElement();
      
      // clean up all the device icons
      deviceRenderer.shutDown();
    }      
    
    // forget all renderers and the selection
    _renderers.clear();
    _selected.clear();

    // get rid of the icon panel renderers
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // clear all the devices off of the screen
        removeAll();

        revalidate();
        repaint();
      }
    });
  }
}
