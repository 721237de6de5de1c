/*
 * Shows one value per address entry of a target as a column of read-only labels. It starts with a
 * single "--" placeholder. initialize() calls "getAddresses" through the conduit and builds the
 * labels on the calling thread. It then swaps them into the panel on the Swing event thread and
 * fires EVENT_COMPLETE in every branch. A target containing ';' gets the localized
 * "NotConfigurable" text instead. The colour and font setters push their values down to every
 * child label, and toString zero-pads each part of an ipAddress value.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;

import core.Element;
import core.ElementIterator;
import core.ObjectStoreException;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class AddressPanel extends MVPanel
{
  String _target;
  String _varName;
  boolean _readonly;

  public AddressPanel(OutputConduit ac, Hashtable params)
  {
    super(ac);

    _target = (String)params.get("Target");

    String param = (String)params.get("Parameter");
    // Keeps the text from two characters past the first '*', skipping the '*' and the character
    // after it. For example, "addr*.ipAddress" has '*' at index 4, so substring(6) gives
    // "ipAddress".
    _varName = param.substring(param.indexOf('*') + 2);

    // The "ReadOnly" entry must be a Boolean; a missing entry makes booleanValue() throw a
    // NullPointerException.
    _readonly = ((Boolean)params.get("ReadOnly")).booleanValue();

    setLayout(new GridLayout(0,1));

    JLabel label = new JLabel("--");
    label.setVerticalAlignment(JLabel.TOP);
    add(label);

    putClientProperty("Editable", new Boolean(false));
  }

  public String getTitle()
  {
    String rslt = "";
    for (int i=0; i < getComponentCount(); i++)
    {
      // Joins every label's text with a bare comma, e.g. "a,b,c".
      rslt += (rslt.length() > 0 ? "," : "") + ((JLabel)getComponent(i)).getText();
    }
    return rslt;
  }

  public void initialize()
  {
    // A ';' in the target takes the not-configurable branch below.
    if (_target.indexOf(";") == -1)
    {
      try
      {
        final LinkedList labels = new LinkedList();
        Element addressList = _conduit.callMethod(_target, "getAddresses");

        for (ElementIterator iter = addressList.iterator(); iter.hasNext();)
        {
          Element element = iter.next();

          JLabel label = null;
          try
          {
            // An entry whose getChild lookup throws ObjectStoreException is skipped, so the label
            // count can be less than the entry count.
            label = new JLabel(element.getChild(_varName).stringValue());
            label.setVerticalAlignment(JLabel.TOP);

            labels.add(label);
          }
          catch(ObjectStoreException osex)
          {
            // skip entries without this address field
          }
        }

        // Labels are built off the event thread, but the component tree is changed only inside
        // this Runnable.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // With no usable entries the "--" placeholder stays, yet completion is still reported.
            if (labels.size() > 0)
            {
              removeAll();
              for (Iterator iter=labels.iterator(); iter.hasNext();)
              {
                add((JLabel)iter.next());
              }

              revalidate();
              repaint();
            }
            eventOccurred(AddressPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
          }
        });
      }
      catch (MethodException mx)
      {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            eventOccurred(AddressPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
          }
        });
      }
    }
    else
    {
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          // Relies on the placeholder label the constructor added at index 0.
          JLabel tempLabel2 = (JLabel)getComponent(0);
          tempLabel2.setText(VisualProxy._labels.getString("NotConfigurable"));
          tempLabel2.setFont(ControlFactory.INDETERMINATE_FONT);
          revalidate();
          repaint();
          eventOccurred(AddressPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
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

  public void setFont(Font font)
  {
    // If the panel's current font is italic, the new font is made italic before it goes to the
    // panel and its labels.
    Font mvf = getFont() != null && getFont().isItalic() ? FontFactory.getInstance().deriveFont(font, Font.ITALIC) : font;
    super.setFont(mvf);
    for (int i=0; i < getComponentCount(); i++)
    {
      getComponent(i).setFont(mvf);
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
    String value = ((JLabel)getComponent(0)).getText();

    if (_varName.equals("ipAddress") && !value.equals("--"))
    {
      String out = "";
      StringTokenizer toks = new StringTokenizer(value, "./");
      
      while(toks.hasMoreTokens())
      {
        String token = toks.nextToken();
        out += PAD.substring(token.length()) + token + ".";
      }
      
      value = out;
    }
    
    return value;
  }

  /**
   * Its length of four sets the padded width of each address part.
   */
  static String PAD = "0000";
}
