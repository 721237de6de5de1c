/*
 * Shows the AppleTalk zones available on a target as a vertical list of labels, starting from a
 * single "--" placeholder. initialize() reads the availableZones collection through the conduit
 * and adds each entry's string value. It substitutes the localized "None" when the list is empty.
 * On the event thread it then rebuilds the panel as a GridBag column and fires EVENT_COMPLETE. A
 * ';' in the target, or a failed read, still ends in EVENT_COMPLETE. Colour, enabled state and
 * font are pushed to every child, and the title is the comma-joined label text.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class AppleTalkAvailableZonePanel extends MVPanel
{
  String _target;

  public AppleTalkAvailableZonePanel(OutputConduit ac, Hashtable params)
  {
    super(ac);

    _target = (String)params.get("Target");

    setLayout(new BorderLayout());
    // Runs before the placeholder is added, so at this point it colours only the panel itself.
    setBackground(Color.white);
    add(new JLabel("--"), BorderLayout.CENTER);
    putClientProperty("Editable", new Boolean(false));
  }

  public String getTitle()
  {
    return toString();
  }

  public void initialize()
  {
    if (_target.indexOf(";") == -1)
    {
      try
      {
        final SortedLinkedList availableZones = new SortedLinkedList();
        // Appends the fixed AppleTalk availableZones path to the target to form the data key.
        Element zoneList = _conduit.getData(_target +
                                       ".configuration.transportProtocol.appleTalk.availableZones");

        for (ElementIterator iter = zoneList.iterator(); iter.hasNext();)
        {
          Element element = iter.next();
          availableZones.add(element.stringValue());
        }

        // An empty result gets one "None" entry, so the panel never ends up with zero labels.
        if (availableZones.size() == 0)
        {
          availableZones.add(_labels.getString("None"));
        }

        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            removeAll();
            // Replaces the constructor's BorderLayout, so each zone takes its own row at gridx 0.
            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();

            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            gbc.gridx = 0;
            gbc.gridy = 0;
            for (Iterator iter = availableZones.iterator(); iter.hasNext();)
            {
              String zone = (String)iter.next();
              // Only the last row gets weighty 1.0, so it takes the spare height and the NORTHWEST
              // anchor keeps the labels packed at the top. With three zones, rows 0 and 1 get 0.0
              // and row 2 gets 1.0.
              gbc.weighty = iter.hasNext() ? 0.0 : 1.0;
              add(new JLabel(zone), gbc);
              gbc.gridy++;
            }

            revalidate();
            repaint();
            eventOccurred(AppleTalkAvailableZonePanel.this, new String(),
                          MVEventListener.EVENT_COMPLETE);
          }
        });
      }
      catch (GetDataException gx)
      {
        // On a failed read the "--" placeholder stays.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            eventOccurred(AppleTalkAvailableZonePanel.this, new String(),
                          MVEventListener.EVENT_COMPLETE);
          }
        });
      }
    }
    else
    {
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          // The layout is still BorderLayout here, so the message goes in CENTER.
          removeAll();
          JLabel tempLabel2 = new JLabel(VisualProxy._labels.getString("NotConfigurable"));
          tempLabel2.setFont(ControlFactory.INDETERMINATE_FONT);
          add(tempLabel2, BorderLayout.CENTER);
          eventOccurred(AppleTalkAvailableZonePanel.this, new String(), MVEventListener.EVENT_COMPLETE);
        }
      });
    }
  }

  public void setBackground(Color c)
  {
    super.setBackground(c);

    for (int i=0; i < getComponentCount(); i++)
    {
      getComponent(i).setBackground(c);
    }
  }

  public void setEnabled(boolean b) 
  {
    super.setEnabled(b);

    for (int i=0; i < getComponentCount(); i++)
    {
      getComponent(i).setEnabled(b);
    }
  }

  public void setFont(Font font)
  {
    super.setFont(font);

    for (int i=0; i < getComponentCount(); i++)
    {
      Component comp = getComponent(i);
      // Italic is decided per child from that child's current font, not from the panel's font.
      Font mvf = comp.getFont() != null && comp.getFont().isItalic() ? FontFactory.getInstance().deriveFont(font, Font.ITALIC) : font;
      comp.setFont(mvf);
    }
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
    String value = "";
    
    for (int i=0; i < getComponentCount(); i++) 
    {
      // Joins label texts with ", "; getTitle returns this same string.
      value += (value.length() > 0 ? ", " : "") + ((JLabel)getComponent(i)).getText();
    }
    
    return value;
  }
}
