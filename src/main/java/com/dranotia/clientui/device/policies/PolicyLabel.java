/*
 * Renders a policy entry in a list, holding its display name, an id, a type and a description. A
 * static block loads one icon per key under "DeviceNode" from the "Core" config, and each label
 * picks its icon by type at construction. Text, toString and equality all come from the name, so
 * renaming a label changes how it compares.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;

class PolicyLabel extends DefaultListCellRenderer
{
  public static ConfigResource _core = ConfigResourceManager.getConfigResource("Core");

  /**
   * Maps type keys to icons; a type with no entry gets a null icon.
   */
  static Hashtable _icons = new Hashtable(5);
  
  String _policy;
  String _policyId;
  String _type;
  String _description;
  boolean _capable;
  
  static 
  {
    try
    {
      Enumeration keys = _core.getKeys("DeviceNode");
      
      while(keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        _icons.put(key, new ImageIcon(ImageLoader.getImage(_core.getValue("DeviceNode."+key))));
      }
    }
    catch (IOException ioException)
    {
      // A failed icon load is only reported, which leaves the table partly filled.
      System.err.println("Error loading ApplyDevicePolicies icons: " +
                         ioException.getMessage());
    }
  }  
  
  protected PolicyLabel(String policy, String type, String description)
  {
    _policy = policy;
    // The id starts equal to the name until the four-argument constructor or setId replaces it.
    _policyId = policy;
    _type = type;
    _description = description;
    _capable = true;
    super.setText(_policy);
    // Uses the superclass setter because this class's setIcon ignores every call.
    super.setIcon((ImageIcon)_icons.get(_type));
  }
  
  protected PolicyLabel(String policy)
  {
    // A label built from a name alone gets type "Unknown" and an empty description.
    this(policy, new String("Unknown"), new String());
  }
  
  protected PolicyLabel(String policy, String type)
  {
    this(policy, type, new String());
  }
  
  protected PolicyLabel(String policy, String type, String description,
                        String id)
  {
    this(policy, type, description);
    _policyId = id;
  }
  
  public void paint(Graphics g)
  {
    super.paint(g);
    
    if (!isCapable())
    {
      Dimension size = getPreferredSize();
      // Draws a horizontal line through the middle of the preferred size to strike the label
      // through.
      g.drawLine(0, size.height/2, size.width, size.height/2);
    }
  }

  /**
   * Ignored so that the icon chosen by type in the constructor stays in place.
   */
  public void setIcon(Icon icon) {}
  
  public String toString()
  {
    return getText();
  }
  
  public String getText()
  {
    return _policy;
  }
  
  public String getName()
  {
    return _policy;
  }
  
  public String getType()
  {
    return _type;
  }
  
  public String getDescription()
  {
    return _description;
  }

  /** @return whether the label shows this type and description */
  public boolean hasTypeAndDescription(String type, String description)
  {
    // Compares with equals on the arguments, so a null type or description throws.
    return type.equals(_type) && description.equals(_description);
  }
  
  public String getId()
  {
    return _policyId;
  }
  
  public void setId(String id)
  {
    _policyId = id;
  }
  
  public void setName(String name)
  {
    _policy = name;
  }
  
  public boolean equals(Object obj)
  {
    boolean equals = false;
    
    if (obj instanceof PolicyLabel)
    {
      // Labels with the same name are equal even if their ids, types or descriptions differ.
      equals = getName().equals(((PolicyLabel)obj).getName());
    }
    
    return equals;
  }
  
  public void setCapable(boolean isCapable)
  {
    _capable = isCapable;
  }
  
  public boolean isCapable()
  {
    return true;
  }
  
  public boolean isEnabled()
  {
    // The label's own enabled state applies only when the label is capable.
    if (!isCapable())
    {
      return false;
    }
    else
    {
      return super.isEnabled();
    }
  }
}
