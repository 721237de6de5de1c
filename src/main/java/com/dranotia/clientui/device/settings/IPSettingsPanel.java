/*
 * Shows one IP-related setting for one or more devices named in Target, split on ";", starting as
 * a "--" label. initialize asks each device whether its tcp checkDisable flag allows editing, then
 * replaces the label with a text field, or fills in the value or a "NotConfigurable" text. Edits
 * fire EVENT_DIRTY, and synchronize sends the field's text to each device through the method named
 * by SyncMethod. getTitle and toString read whichever component sits at index 0.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.MDAddressDocument;
import com.dranotia.util.MDTextField;

import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IPSettingsPanel extends MVPanel
{
  /**
   * Source of leading zeros for toString; its length, 4, is the padded width of each address part.
   */
  static String PAD = "0000";
  String _target;
  String _parameter;
  String _syncMethod;
  boolean _editMultiples;
  boolean _readonly;

  public IPSettingsPanel(OutputConduit conduit, Hashtable hashtable)
  {
    super(conduit);

    this._target = ((String)hashtable.get("Target"));
    this._parameter = ((String)hashtable.get("Parameter"));
    this._syncMethod = ((String)hashtable.get("SyncMethod"));
    // EditMultiples is a string and counts as true only for "true" in any case; ReadOnly must be a
    // Boolean.
    this._editMultiples = (hashtable.containsKey("EditMultiples") ? new Boolean((String)hashtable.get("EditMultiples")).booleanValue() : false);
    this._readonly = ((Boolean)hashtable.get("ReadOnly")).booleanValue();

    setLayout(new BorderLayout());
    setBackground(Color.white);
    add(new JLabel("--"), "Center");

    // Stays false until initialize installs an editor.
    putClientProperty("Editable", new Boolean(false));
  }

  public String getTitle()
  {
    return getComponent(0) instanceof JLabel ? ((JLabel)getComponent(0)).getText() : ((JTextField)getComponent(0)).getText();
  }

  public void initialize()
  {
    try
    {
      // Editing stays allowed only while every device so far answers true; the loop stops at the
      // first false, e.g. with "a;b" and false for "a", "b" is not asked.
      boolean editable = !this._readonly;
      StringTokenizer tokenizer = new StringTokenizer(this._target, ";");
      while ((tokenizer.hasMoreTokens()) && (editable))
      {
        editable = this._conduit.getData(tokenizer.nextToken() + ".configuration.transportProtocol.tcp.checkDisable").booleanValue();
      }

      if (this._target.indexOf(";") == -1)
      {
        // Only a single target reads a current value; several targets start with an empty field.
        String display = this._conduit.getData(this._target + "." + this._parameter).stringValue();

        if (editable)
        {
          final JTextField textField = new JTextField(15);
          textField.setDocument(new AddressDocument(true, false, false));
          // Text is set before the listener is added, so loading does not mark the panel dirty;
          // the text as the document accepted it is kept as "OriginalAddress" for synchronize to
          // compare.
          textField.setText(display);
          textField.putClientProperty("OriginalAddress", textField.getText());
          textField.getDocument().addDocumentListener(new DocumentListener()
          {
            public void changedUpdate(DocumentEvent event) {
              IPSettingsPanel.this.eventOccurred(IPSettingsPanel.this, new String(), MVEventListener.EVENT_DIRTY);
            }

            public void insertUpdate(DocumentEvent event)
            {
              changedUpdate(event);
            }

            public void removeUpdate(DocumentEvent event)
            {
              changedUpdate(event);
            }
          });
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run() {
              IPSettingsPanel.this.removeAll();
              IPSettingsPanel.this.add(textField, "Center");
              IPSettingsPanel.this.revalidate();
              IPSettingsPanel.this.repaint();
              IPSettingsPanel.this.putClientProperty("Editable", new Boolean(true));
              IPSettingsPanel.this.eventOccurred(IPSettingsPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
            }
          });
        }
        else
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run() {
              ((JLabel)IPSettingsPanel.this.getComponent(0)).setText(display);
              IPSettingsPanel.this.revalidate();
              IPSettingsPanel.this.repaint();
              IPSettingsPanel.this.eventOccurred(IPSettingsPanel.this, new String(), MVEventListener.EVENT_COMPLETE); } } );
        }
      }
      else if ((this._editMultiples) && (editable))
      {
        // Several targets share one field; changes count as dirty only once the field is no longer
        // indeterminate.
        final MDTextField field = new MDTextField(new MDAddressDocument(true, false, false), "", 15);

        field.getDocument().addDocumentListener(new DocumentListener()
        {
          public void changedUpdate(DocumentEvent event) {
            if (!field.isIndeterminate())
              IPSettingsPanel.this.eventOccurred(IPSettingsPanel.this, new String(), MVEventListener.EVENT_DIRTY);
          }

          public void insertUpdate(DocumentEvent event)
          {
            changedUpdate(event);
          }

          public void removeUpdate(DocumentEvent event)
          {
            changedUpdate(event);
          }
        });
        field.clearState();
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {
            IPSettingsPanel.this.removeAll();
            IPSettingsPanel.this.add(field, "Center");
            IPSettingsPanel.this.revalidate();
            IPSettingsPanel.this.repaint();
            IPSettingsPanel.this.putClientProperty("Editable", new Boolean(true));
            IPSettingsPanel.this.eventOccurred(IPSettingsPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
          }
        });
      }
      else {
        // Reached for a read-only or non-editable device, and for several targets without
        // EditMultiples.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {
            ((JLabel)IPSettingsPanel.this.getComponent(0)).setText(VisualProxy._labels.getString("NotConfigurable"));
            ((JLabel)IPSettingsPanel.this.getComponent(0)).setFont(ControlFactory.INDETERMINATE_FONT);

            IPSettingsPanel.this.revalidate();
            IPSettingsPanel.this.repaint();
            IPSettingsPanel.this.eventOccurred(IPSettingsPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
          }
        });
      }
    }
    catch (GetDataException e)
    {
      // A failed data read still reports completion, leaving "--" in place.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run() {
          IPSettingsPanel.this.eventOccurred(IPSettingsPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
        }
      });
    }
  }

  /**
   * This and the next three setters pass the value on to every child, so the installed editor or
   * label follows the panel.
   */
  public void setBackground(Color color)
  {
    super.setBackground(color);

    for (int i = 0; i < getComponentCount(); i++)
      getComponent(i).setBackground(color);
  }

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);

    for (int i = 0; i < getComponentCount(); i++)
      getComponent(i).setEnabled(enabled);
  }

  public void setFont(Font font)
  {
    super.setFont(font);

    for (int i = 0; i < getComponentCount(); i++)
      getComponent(i).setFont(font);
  }

  public void setForeground(Color color)
  {
    super.setForeground(color);

    for (int i = 0; i < getComponentCount(); i++)
      getComponent(i).setForeground(color);
  }

  /**
   * A change is sent only from an editor: for several targets once the field is no longer
   * indeterminate, for one target when the text differs from "OriginalAddress". Each device gets
   * one call with the text and false, counted on the monitor before the call, and finalCall closes
   * the monitor even when nothing was sent.
   */
  public void synchronize(SynchronizationListener listener)
  {
    SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);

    if ((getComponent(0) instanceof JTextField))
    {
      JTextField textField = (JTextField)getComponent(0);
      boolean changed = this._target.indexOf(";") != -1 ? !((MDTextField)textField).isIndeterminate() : !textField.getClientProperty("OriginalAddress").equals(textField.getText());

      if (changed)
      {
        String text = textField.getText();
        StringTokenizer tokenizer = new StringTokenizer(this._target, ";");
        while (tokenizer.hasMoreTokens())
        {
          monitor.incrementCalls();
          this._conduit.callMethod(tokenizer.nextToken() + ".configuration.transportProtocol.tcp", this._syncMethod, new ListElem().add(text).add(false), monitor);
        }
      }

    }

    monitor.finalCall();
  }

  public String toString()
  {
    String title = getTitle();
    String padded;

    if ((this._parameter.equals("configuration.transportProtocol.tcp.ipAddress")) && (!title.equals("--")) && ((getComponent(0) instanceof JLabel)))
    {
      // Zero-pads each part of the address
      padded = "";
      StringTokenizer tokenizer = new StringTokenizer(title, "./");
      while (tokenizer.hasMoreTokens())
      {
        String part = tokenizer.nextToken();
        padded = padded + PAD.substring(part.length()) + part + ".";
      }

      return padded;
    }
    return title;
  }
}
