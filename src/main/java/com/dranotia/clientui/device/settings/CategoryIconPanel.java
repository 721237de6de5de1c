/*
 * Label that shows a target's name next to an icon for its device category. The icons are loaded
 * once per class from the "DeviceNode" keys of the shared config. initialize() fetches familyId
 * and the name in one conduit call and maps familyId to a category. On the event thread it sets
 * the icon and text and fires EVENT_COMPLETE; a failed fetch keeps the "--" text and still
 * completes.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVLabel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;

import core.Element;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class CategoryIconPanel extends MVLabel
{
  /**
   * Maps each label under "DeviceNode" to its icon; lookups use "PrintServer", "Printer" or
   * "SNMPPrinter".
   */
  static Hashtable _icons = new Hashtable(5);

  String _target;

  static
  {
    try
    {
      for (Enumeration e = _core.getKeys("DeviceNode"); e.hasMoreElements();)
      {
        String label = (String)e.nextElement();
        // The value at "DeviceNode.<label>" is the image reference passed to ImageLoader.
        _icons.put(label, new ImageIcon(ImageLoader.getImage(_core.getValue("DeviceNode." + label))));
      }
    }
    catch(IOException iox)
    {
      // An IOException stops the loop, so icons loaded before it stay and the rest are missing.
      System.err.println("Error loading CategoryIconPanel icons: " + iox.getMessage());
    }
  }

  public CategoryIconPanel(OutputConduit ac, Hashtable params)
  {
    super(ac);

    _target = (String)params.get("Target");

    setVerticalAlignment(JLabel.TOP);
    setText("--");
    putClientProperty("Editable", new Boolean(false));
  }

  public String getTitle()
  {
    return getText();
  }

  public void initialize()
  {
    try
    {
      Hashtable data = _conduit.getData(new String[]{ _target + ".familyId",
                                                      _target + ".getName" });
      // The result table is keyed by the full request paths, so the same strings are used to read
      // it.
      int familyId = ((Element)data.get(_target + ".familyId")).intValue();
      final
      String type;
      // Below -1 is PrintServer, -1 through 65536 is Printer and anything higher is SNMPPrinter;
      // e.g. -5, 0 and 70000 pick each in turn.
      if (familyId < -1)
        type = "PrintServer";
      else if (familyId <= 65536)
        type = "Printer";
      else
        type = "SNMPPrinter";

      final
      String name = ((Element)data.get(_target + ".getName")).stringValue();

      // update the UI on the event thread
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // If the chosen category has no loaded icon, the lookup yields null and the label shows
          // no icon.
          setIcon((ImageIcon)_icons.get(type));
          setText(name);
          revalidate();
          repaint();
          eventOccurred(CategoryIconPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
        }
      });
    }
    catch (GetDataException gx)
    {
      // update the UI on the event thread
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          eventOccurred(CategoryIconPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
        }
      });
    }
  }

  public void setFont(Font font)
  {
    // Keeps italic style if the current font is italic.
    Font mvf = getFont() != null && getFont().isItalic() ? FontFactory.getInstance().deriveFont(font, Font.ITALIC) : font;
    super.setFont(mvf);
  }

  public void setForeground(Color c)
  {
    super.setForeground(c);

    for (int i=0; i < getComponentCount(); i++)
    {
      getComponent(i).setForeground(c);
    }
  }

  public String toString()
  {
    return getText();
  }
}
