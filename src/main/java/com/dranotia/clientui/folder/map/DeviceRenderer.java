package com.dranotia.clientui.folder.map;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.device.printer.StatusPanel;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPFocusableLabel;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Hashtable;
import java.util.MissingResourceException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * DeviceRenderer.java
 * 
 * Renders each device on the map.  Each item works the same as a JLabel, but is focusable.
 *
 */
class DeviceRenderer extends MVPFocusableLabel implements EventListener
{
   /** Storage for device icons. */
   private static Hashtable _icons = new Hashtable(10);
   
   /** Severity types. */
   private static final String SEVERITY_ERROR = "Error";
   private static final String SEVERITY_WARNING = "Warning";
   private static final String SEVERITY_READY = "Ready";
   
   /** Unknown type. */ 
   private static final String STATUS_UNKNOWN = LABELS.getString("Unknown");
   
   /** Single item widhts and heights. */
   private static final int PREFERREDWIDTH_WITHLABEL = 100;
   private static final int PREFERREDHEIGHT_WITHLABEL = 60;
   private static final int PREFERREDWIDTH_WITHOUTLABEL = 40;
   private static final int PREFERREDHEIGHT_WITHOUTLABEL = 40;
   
   /** Icon rectangle. */
   private static Rectangle iconRectangle = new Rectangle();
   
   /** Text rectangle. */
   private static Rectangle textRectangle = new Rectangle();
   
   /** View rectangle. */ 
   private static Rectangle viewRectangle = new Rectangle();
   
   /** Insets. */
   private static Insets viewInsets = new Insets(0, 0, 0, 0);

   /** Associated device. */
   private String _device;
   
   /** Device category. */
   private String _category = "PrintServer";
   
   /** Device name. */
   private String _name = LABELS.getString("Loading...");
   
   /** Device model. */ 
   private String _model = LABELS.getString("Unknown");
   
   /** Device severity. */
   private String _severity = SEVERITY_READY;
   
   /** Device status */
   private String _status = STATUS_UNKNOWN;
   
   /** Indicates if the item has been placed on the map. */
   private boolean _placed = false;
   
   /** Output Conduit. */
   private OutputConduit _conduit;
   
   /** Show the label? */
   private boolean _showLabel;
   
   /** Is the device active? */
   private boolean _active = false;
   
   /**
    * DeviceRenderer.
    * 
    * Constructor.
    * 
    * @param device A device.
    * @param conduit Data conduit.
    * @param showLabel Use a label?
    * @param point The position on the map.
    */
   protected DeviceRenderer(String device, OutputConduit conduit, boolean showLabel, Point point)
   {      
      // Initialize information.
      _device = device;
      _conduit = conduit;
      _showLabel = showLabel;
      
      // Set properties.
      setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      setPreferredSize(new Dimension(_showLabel ? PREFERREDWIDTH_WITHLABEL : PREFERREDWIDTH_WITHOUTLABEL, 
         _showLabel ? PREFERREDHEIGHT_WITHLABEL : PREFERREDHEIGHT_WITHOUTLABEL));
      setHorizontalTextPosition(JLabel.CENTER);
      setVerticalTextPosition(JLabel.BOTTOM);
      setHorizontalAlignment(JLabel.CENTER);
      setVerticalAlignment(JLabel.BOTTOM);
      
      // Set the position, if applicable.
      if (point != null)
      {
         // Treats the point as the icon centre, using half the preferred size (100x60 or 40x40). A
         // labelled point (200,150) gives a top-left corner of (150,120).
         superSetLocation(point.x - (_showLabel ? 50 : 20), point.y - (_showLabel ? 30 : 20));
         // Marks the item placed so later setLocation() calls leave this position alone.
         _placed = true;
      }
      
      // Disable.
      setEnabled(false);    
      
      // Observe the data.
      AddObserverAdapter adapter = new AddObserverAdapter();      
      _conduit.addObserver(_device, "nameChange", this, adapter);
      _conduit.addObserver(_device, "deviceStatus", this, adapter);
      _conduit.addObserver(_device, "bidiStatus", this, adapter);
      
      // Manually request the data too to get the initial values.
      _conduit.getData(new String[]{_device + ".bidiStatus", _device + ".category", _device + ".familyId", 
         _device + ".configuration.summary.modelName", _device + ".getName"}, new DataListener()
      {
         // Failures are ignored, so the name, model and icon keep their defaults.
         public void dataRequestFailed(GetDataException e) {}
         
         public void dataUpdate(Hashtable responses)
         {
            // Get the name
            if (responses.containsKey(_device + ".getName"))
               event(_device, "nameChange", (Element)responses.get(_device + ".getName"));           
            
            // Get the model
            if (responses.containsKey(_device + ".configuration.summary.modelName"))
            {
               _model = ((Element)responses.get(_device + ".configuration.summary.modelName"))
                  .stringValue();
               
               // Set the model
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     setToolTipText();
                  }
               });
            }
               
            // Get the family.            
            if (responses.containsKey(_device + ".familyId"))
            {
               String familyId = ((Element)responses.get(_device + ".familyId")).stringValue();
               try
               {
                  loadIcon(familyId);
                  
                  // Set the icon
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        // loadIcon() above has already cached this family's icon under the same
                        // key.
                        setIcon((ImageIcon)_icons.get(familyId));
                        revalidate();
                        repaint();
                     }
                  });
               }
               catch (Exception e)
               {
                  // A missing resource or image is only logged, and the item keeps no icon.
                  System.err.println("Error loading Map icons: " + familyId);
               }
            }
            
            // Get the category.
            if (responses.containsKey(_device + ".category"))
               _category = ((Element)responses.get(_device + ".category")).stringValue();
            
            // Get the state.
            if (responses.containsKey(_device + ".bidiStatus"))
               event(_device, "bidiStatus", (Element)responses.get(_device + ".bidiStatus"));    
         }      
      });
   }
   
   /**
    * event.
    * 
    * Called when something has been monitored.
    *
    * @see com.dranotia.clientui.EventListener#event(java.lang.String, 
    *    java.lang.String, core.Element)
    */
   public void event(String resource, String topic, Element value) 
   {  
     if (topic.equals("bidiStatus"))
     {
        // Any value other than "bidiActive" counts as inactive.
        _active = value.stringValue().equals("bidiActive");
        
        // Enable or disable the device.
        SwingUtilities.invokeLater(new Runnable()
        {
           public void run()
           {
              // Reads _active when the runnable runs, not when it was queued.
              setEnabled(_active);
           }
        });    
        
        // Request the status.
        if (_active)
        {
           _conduit.getData(_device + ".status.deviceStatus", new DataListener()
           {
              public void dataRequestFailed(GetDataException e) 
              {
                 // A failed status request is passed on as an empty list, so the status branch
                 // still runs.
                 event(_device, "deviceStatus", new ListElem());
              }
              
              public void dataUpdate(Hashtable responses)
              {
                 event(_device, "deviceStatus", (Element)responses.get(_device + ".status.deviceStatus"));
              }       
           });          
        } 
        
        // Not active.  So reset the status to unknown.
        else
        {
           SwingUtilities.invokeLater(new Runnable()
           {
              public void run()
              {
                 _status = STATUS_UNKNOWN;
                 // Category is reset too, so it no longer equals "PrintServer" and the tooltip
                 // shows the Unknown status.
                 _category = STATUS_UNKNOWN;
                 setToolTipText();
                 revalidate();
                 repaint();
              }
           });
        }
     }
     
     // Update the name.
     else if (topic.equals("nameChange"))
     {
        _name = value.stringValue();
        
        // Set the label text
        SwingUtilities.invokeLater(new Runnable()
        {
           public void run()
           {
              if (_showLabel)
                 setTextLiteral(_name);
              
              getAccessibleContext().setAccessibleName(_name);
              setToolTipText();
              
              revalidate();
              repaint();
           }
        });
     }
     
     // Device status.
     else
     {
        try
        {
           // Only the first child of the status list is read. On ObjectStoreException the severity
           // falls back to Ready and _status keeps its previous value.
           _severity = value.getChild(0).getChild("severity").stringValue();
           _status = StatusPanel.getStatus(value.getChild(0));    
           
           // Update the tool tip
           SwingUtilities.invokeLater(new Runnable()
           {
              public void run()
              {
                 setToolTipText();
                 
                 revalidate();
                 repaint();
              }
           });              
        }
        catch (ObjectStoreException oe)
        {       
           _severity = SEVERITY_READY;
        }   
     }
  }

   /**
    * paint.
    * 
    * Paints the label.  Adds yellow/red borders to the icons that need attention.
    *
    * @see javax.swing.JComponent#paint(java.awt.Graphics)
    */ 
   public void paint(Graphics g) 
   {
      if (isEnabled() && (_severity.equals(SEVERITY_ERROR) || _severity.equals(SEVERITY_WARNING)))
      {
         // The scratch rectangles and insets are static and shared by every renderer. Each paint
         // resets them before use, so no value carries over between calls.
         viewInsets = getInsets(viewInsets);
         
         // get the view rectangle.
         viewRectangle.x = viewInsets.left;
         viewRectangle.y = viewInsets.top;
         viewRectangle.width = getWidth() - (viewInsets.left + viewInsets.right);
         viewRectangle.height = getHeight() - (viewInsets.top + viewInsets.bottom);
         
         // Get the icon rectangle.       
         iconRectangle.setBounds(0, 0, 0, 0);
         textRectangle.setBounds(0, 0, 0, 0);
         // Computes where JLabel will put the icon under the same alignment, so the borders land
         // around the drawn icon.
         SwingUtilities.layoutCompoundLabel(this, g.getFontMetrics(), getText(), getIcon(), getVerticalAlignment(), 
            getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), viewRectangle, 
            iconRectangle, textRectangle, getIconTextGap());

         // Draw two rectangles around the icon, red for errors and yellow for warnings.
         Color color = g.getColor();
         if (_severity.equals(SEVERITY_ERROR))         
            g.setColor(Color.red);         
         else
            g.setColor(Color.yellow);  
         // Two outlines, 1 and 2 pixels outside the icon. A 32x32 icon at (34,2) gives rectangles
         // (33,1,34,34) and (32,0,36,36), which stay inside the 2-pixel empty border.
         g.drawRect(iconRectangle.x - 1, iconRectangle.y - 1, iconRectangle.width + 2, iconRectangle.height + 2);
         g.drawRect(iconRectangle.x - 2, iconRectangle.y - 2, iconRectangle.width + 4, iconRectangle.height + 4);
         
         // Restores the caller's colour before the label itself is painted.
         g.setColor(color);
      }
      
      super.paint(g);
   }
   
   /**
    * setEnabled.
    * 
    * Override this to make sure that if the device isn't active it is disabled.
    *
    * @see javax.swing.JComponent#setEnabled(boolean)
    */
   public void setEnabled(boolean enabled)
   {
      // Enabling only takes effect while the last bidiStatus was active, so callers cannot enable
      // an inactive device.
      super.setEnabled(enabled && _active);
   }
   
   /**
    * setLocation.
    * 
    * Override so we can prevent placement when we already have a location.
    *
    * @see java.awt.Component#setLocation(int, int)
    */
   public void setLocation(int x, int y) 
   {
      // Once placed, ordinary setLocation() calls are ignored. Code that must move a placed item
      // goes through superSetLocation().
      if (!_placed)
         superSetLocation(x, y);  
   }
   
   /**
    * toString.
    * 
    * Returns the device name only.
    * 
    * @return The name of the device.
    */
   public String toString()
   {
      return _name;
   }
   
   /**
    * getDevice.
    * 
    * Returns the device.
    * 
    * @return The device.    
    */
   protected String getDevice()
   {
      return _device;
   }
   
   /**
    * getIconLocation.
    * 
    * Returns the location of the current icon.
    * 
    * @return The Icon's location. 
    */
   protected Point getIconLocation()
   {
      Point location = getLocation();
      // Inverse of the offset used in the constructor and in setIconLocation(), so the three must
      // change together.
      return new Point(location.x + (_showLabel ? 50 : 20), location.y + (_showLabel ? 30 : 20));
   }
   
   /**
    * isPlaced.
    * 
    * Returns whether the item has been placed.
    * 
    * @return true when the item has been placed.
    */
   protected boolean isPlaced()
   {
      return _placed;
   }

   /**
    * setIconLocation.
    * 
    * Sets the location of the current icon.
    * 
    * @param location Icon's new location.  
    */
   protected void setIconLocation(Point location)
   { 
      // Same centre-to-corner offset as the constructor. This bypasses the placed check.
      Point topLeft = new Point(location.x - (_showLabel ? 50 : 20), location.y - (_showLabel ? 30 : 20));
      superSetLocation(topLeft.x, topLeft.y);
   }
   
   /**
    * setPlaced.
    * 
    * Sets the placement flag.
    * 
    * @param flag Was the item placed?
    */
   protected void setPlaced(boolean flag)
   {
      _placed = flag;
   }
   
   /**
    * setToolTipText.
    * 
    * Sets the tool tip text.
    */
   protected void setToolTipText()
   {
      StringBuffer text = new StringBuffer("<html><font face=\"");
      text.append(getFont().getName());
      text.append("\"><b>&nbsp ").append(LABELS.getString("Name"));
      text.append(": </b><br>&nbsp&nbsp ").append(_name).append("<br><b>&nbsp ");
      text.append(LABELS.getString("Model")).append(": </b><br>&nbsp&nbsp ").append(_model);
      // Print servers get no status line. _category starts as "PrintServer", so the status is
      // hidden until a different category arrives.
      if (!_category.equals("PrintServer"))
      {
         text.append("<br><b>&nbsp ").append(LABELS.getString("Status"));
         text.append(": </b><br>&nbsp&nbsp ").append(_status);
      }
      text.append("</font></html>");
      
      setToolTipText(text.toString());
   }
   
   /**
    * showLabel.
    * 
    * Helper controls the show label flag.
    * 
    * @param flag Show label?
    */
   protected void showLabel(boolean flag)
   {
      _showLabel = flag;
      setTextLiteral(_showLabel ? _name : "");
      setPreferredSize(new Dimension(_showLabel ? PREFERREDWIDTH_WITHLABEL : PREFERREDWIDTH_WITHOUTLABEL, 
         _showLabel ? PREFERREDHEIGHT_WITHLABEL : PREFERREDHEIGHT_WITHOUTLABEL));
         
      // The preferred size changes.
      if (_placed)
      {
         Point location = getLocation();
         // Keeps the icon centre fixed while the size changes: width differs by 60 and height by
         // 20, so the corner moves by half of each. With a label at (150,120) the centre is
         // (200,150); without it the corner becomes (180,130), and 180+20, 130+20 is still
         // (200,150).
         superSetLocation(location.x + (_showLabel ? -30 : 30), location.y + (flag ? -10 : 10));
      }
      
      revalidate();
      repaint();
   }
   
   /**
    * shutDown.
    * 
    * Removes all our observers.
    */
   protected void shutDown()
   {
      RemoveObserverAdapter adapter = new RemoveObserverAdapter();
      // Must remove exactly the three topics registered in the constructor.
      _conduit.removeObserver(_device, "nameChange", this, adapter);
      _conduit.removeObserver(_device, "deviceStatus", this, adapter);
      _conduit.removeObserver(_device, "bidiStatus", this, adapter);
   }

   /**
    * superSetLocation.
    * 
    * The superclass implementation of setLocation().
    */
   protected void superSetLocation(int x, int y)
   {
      super.setLocation(x, y);
   }
   
   /**
    * loadIcon.
    * 
    * Loads the icon for the given device family.  The icon is stored inside a static Hashtable to
    * save memory.
    * 
    * @param id An identifier.
    */
   private static void loadIcon(String id) throws MissingResourceException, IOException
   {     
      // Each family's icon is loaded once and then shared by every renderer. A failed load throws
      // before anything is stored, so the next request tries again.
      if (!_icons.containsKey(id))       
         _icons.put(id, new ImageIcon(ImageLoader.getImage(
            ConfigResourceManager.getConfigResource("Core").getValue("Map." + id))));
   }
}
