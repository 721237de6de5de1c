/*
 * Shows one graded darkness setting for one or more devices as gray swatches, either as an
 * editable drop-down of levels or as a read-only label. The (conduit, table) constructor builds
 * the empty widget, and initialize then asks the setting manager for the level list and the
 * current level and fills the widget on the Swing thread; the (table, MapElem) constructor fills
 * it straight from a given map instead. Picking a level tags the combo "Changed" and marks the
 * panel dirty, and synchronize later sends that change as a SetSetting call built by
 * getUpdatedSettings. Levels are stored zero-based and shown one higher, e.g. "0" as "(1)".
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class GradedDarknessPanel extends Control
{
  String _deviceType;
  /**
   * Null in read-only mode; many methods test it to choose between the combo and the label.
   */
  MVPComboBox _darknessCombo;
  /**
   * Setting metadata from GetSettingInfo, sent back with a change only when a single target is
   * set.
   */
  Element _variableInfo;
  /**
   * Levels in sorted order; a level's position here picks its shade when the read-only label looks
   * it up.
   */
  SortedLinkedList _possibleValues = new SortedLinkedList();
  boolean _readonly;

  /**
   * Builds an editable panel from a ready map of levels instead of a server call, so initialize is
   * not needed. Entries "0.value", "1.value" and so on are read until the first missing index. It
   * goes through the other constructor with no conduit, and the combo exists only when the table's
   * ReadOnly is false.
   */
  public GradedDarknessPanel(Hashtable hashtable, MapElem elem)
  {
    this(null, hashtable);

    int i = 0;
    this._possibleValues = new SortedLinkedList();
    while (elem.hasChild(Integer.toString(i) + ".value"))
    {
      this._possibleValues.add(elem.getChild(Integer.toString(i) + ".value"));
      i++;
    }
    // The listener is off while items are added, so filling the list does not reach
    // actionPerformed and mark the panel dirty; it is added back after.
    this._darknessCombo.removeActionListener(this);

    for (Iterator iterator = this._possibleValues.iterator(); iterator.hasNext(); )
    {
      Element value = (Element)iterator.next();
      this._darknessCombo.addItem(value);
    }

    this._darknessCombo.setEnabled(true);
    this._darknessCombo.addActionListener(this);
    this._darknessCombo.revalidate();
    this._darknessCombo.repaint();

    add(this._darknessCombo, "Center");

    // Clearing "Discardable" and firing EVENT_COMPLETE tell listeners the panel is ready, as the
    // end of a successful initialize does.
    putClientProperty("Discardable", null);
    this._initialized = true;
    eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
  }


  /**
   * Reads Target, Parameter and DeviceType from the table; ReadOnly must be present as a Boolean,
   * since it is cast and unboxed. A Target holding ";" names several devices at once.
   */
  public GradedDarknessPanel(OutputConduit conduit, Hashtable hashtable)
  {
    super(conduit);

    this._target = ((String)hashtable.get("Target"));
    this._subParam = ((String)hashtable.get("Parameter"));
    this._deviceType = ((String)hashtable.get("DeviceType"));

    setLayout(new BorderLayout());

    this._readonly = ((Boolean)hashtable.get("ReadOnly")).booleanValue();

    if (this._readonly)
    {
      // Read-only mode shows the level as text plus a swatch icon; its empty setBackground and
      // setForeground keep the panel's color propagation from recoloring it.
      JLabel label = new JLabel("--")
      {
        DarknessIcon _icon = new DarknessIcon();

        public void setBackground(Color color)
        {
        }

        public void setForeground(Color color)
        {
        }

        // The label keeps the text it is given. Only the icon lookup uses the adjusted text, so a
        // numeric text is matched against the value one lower, e.g. "10" against "9". The shade
        // comes from the position of the matching
        // value in the sorted list. If no value matches, the icon is left as it was.
        public void setText(String text)
        {
          super.setText(text);

          try
          {
            text = Integer.toString(Integer.parseInt(text) - 1);
          }
          catch (NumberFormatException e)
          {
          }
          Color white = Color.white;
          try
          {
            int i = 0;
            Iterator iterator = GradedDarknessPanel.this._possibleValues.iterator();
            while (iterator.hasNext())
            {
              Element value = (Element)iterator.next();
              if (value.stringValue().equals(text))
              {
                Color backgroundColor = GradedDarknessPanel.this.getBackgroundColor(i);
                this._icon.setColor(backgroundColor);
                setIcon(this._icon);
                break;
              }
              i++;
            }
          }
          catch (NullPointerException e)
          {
          }
        }
      };
      label.setOpaque(true);
      label.setBorder(BorderFactory.createLineBorder(Color.white, 2));
      label.setPreferredSize(new Dimension(90, 15));
      label.setMinimumSize(new Dimension(90, 15));
      add(label);
    }
    else
    {
      // The combo is not added to the panel here; initialize adds it once the levels are known.
      // While a target is set it stays disabled until filling enables it.
      this._darknessCombo = new MVPComboBox();
      this._darknessCombo.setSelectedIndex(-1);
      this._darknessCombo.addActionListener(this);
      this._darknessCombo.setRenderer(new DarknessRenderer());
      this._darknessCombo.setEnabled(this._target == null);
    }

    // "Discardable" stays true until loading ends, when it is cleared.
    putClientProperty("Editable", new Boolean(!this._readonly));
    putClientProperty("Discardable", new Boolean(true));
  }

  /**
   * Tags the combo with a fresh "Changed" object; synchronize sends a change only while this tag
   * is set, then clears it.
   */
  public void actionPerformed(ActionEvent event)
  {
    super.actionPerformed(event);

    ((JComponent)event.getSource()).putClientProperty("Changed", new Object());
    eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
  }

  /**
   * Null when nothing is selected, e.g. after initialize with several targets.
   */
  public Element getCurrentValue()
  {
    return (Element)this._darknessCombo.getSelectedItem();
  }

  public String getTitle()
  {
    return toString();
  }

  /**
   * Adds one setting map (setting name, chosen value, and for a single target the variable info)
   * to the list kept under this panel's target, creating the list on first use. It does nothing
   * unless the panel is both dirty and initialized, and clears the dirty flag after, so a second
   * call adds no duplicate.
   */
  public void getUpdatedSettings(Hashtable hashtable, HashMap map)
  {
    if ((this._dirty) && (this._initialized))
    {
      if (!map.containsKey(this._target)) {
        map.put(this._target, new ListElem());
      }
      MapElem setting = new MapElem();
      setting.addChild("setting", new StringElem(this._subParam));
      setting.addChild("value", getCurrentValue());

      if (this._target.indexOf(";") == -1)
        setting.addChild("info", this._variableInfo);
      ((ListElem)map.get(this._target)).add(setting);
      this._dirty = false;
    }
  }

  /**
   * Builds a GetSettingInfo request whose typeData is the target split on ";", e.g. "a;b" gives
   * ["a", "b"], and reads the reply under the sub-parameter's name. Widget changes are queued with
   * invokeLater, and listeners get EVENT_COMPLETE both on success and on any exception.
   */
  public void initialize()
  {
    try
    {
      MapElem request = new MapElem();
      ListElem typeData = new ListElem();
      StringTokenizer tokenizer = new StringTokenizer(this._target, ";");
      while (tokenizer.hasMoreTokens())
        typeData.add(tokenizer.nextToken());
      request.addChild("typeData", typeData);
      request.addChild("settingType", new StringElem(this._deviceType));
      request.addChild("typeName", new StringElem("deviceIdList"));
      ListElem settings = new ListElem();
      settings.add(this._subParam);
      Element info = this._conduit.callMethod("settingManager", "GetSettingInfo", new ListElem().add(request).add(settings)).getChild(this._subParam);

      this._variableInfo = info.getChild("variableInformation");
      int i = 0;
      // Levels are numbered from 0 and read until the first gap, so a missing "2.value" drops 3
      // and above.
      while (info.hasChild(Integer.toString(i) + ".value"))
      {
        this._possibleValues.add(info.getChild(Integer.toString(i) + ".value"));
        i++;
      }

      // With a single target the reply names the current level: the value of "current" is a key
      // prefix, e.g. "current" = "3" reads "3.value" and "3.text".
      if (this._target.indexOf(";") == -1)
      {
        final Element current = info.getChild(info.getChild("current").stringValue() + ".value");
        final Element currentText = info.getChild(info.getChild("current").stringValue() + ".text");
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            if (GradedDarknessPanel.this._darknessCombo != null)
            {
              GradedDarknessPanel.this.add(GradedDarknessPanel.this._darknessCombo, "Center");
              GradedDarknessPanel.this._darknessCombo.removeActionListener(GradedDarknessPanel.this);

              for (Iterator iterator = GradedDarknessPanel.this._possibleValues.iterator(); iterator.hasNext(); )
              {
                Element value = (Element)iterator.next();
                GradedDarknessPanel.this._darknessCombo.addItem(value);
              }

              GradedDarknessPanel.this._darknessCombo.setSelectedItem(current);
              GradedDarknessPanel.this._darknessCombo.setEnabled(true);
              GradedDarknessPanel.this._darknessCombo.addActionListener(GradedDarknessPanel.this);
              GradedDarknessPanel.this._darknessCombo.revalidate();
              GradedDarknessPanel.this._darknessCombo.repaint();
            }
            else
            {
              // Only the text before the first "-" is shown, trimmed, e.g. "4 - x" shows "4"; the
              // label's setText then looks up level "3" for the swatch.
              String text = currentText.stringValue();
              if (text.contains("-"))
                text = text.substring(0, text.indexOf('-')).trim();
              ((JLabel)GradedDarknessPanel.this.getComponent(0)).setText(text);

              GradedDarknessPanel.this.revalidate();
              GradedDarknessPanel.this.repaint();
            }

            GradedDarknessPanel.this.putClientProperty("Discardable", null);
            GradedDarknessPanel.this.eventOccurred(GradedDarknessPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
          }
        });
      }
      else
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run() {
            if (GradedDarknessPanel.this._darknessCombo != null) {
              GradedDarknessPanel.this.add(GradedDarknessPanel.this._darknessCombo, "Center");
              GradedDarknessPanel.this._darknessCombo.removeActionListener(GradedDarknessPanel.this);
              // Several targets can hold different levels, so no item is preselected.
              GradedDarknessPanel.this._darknessCombo.setSelectedIndex(-1);

              for (Iterator iterator = GradedDarknessPanel.this._possibleValues.iterator(); iterator.hasNext(); )
              {
                Element value = (Element)iterator.next();
                GradedDarknessPanel.this._darknessCombo.addItem(value);
              }

              GradedDarknessPanel.this._darknessCombo.setEnabled(true);
              GradedDarknessPanel.this._darknessCombo.addActionListener(GradedDarknessPanel.this);
              GradedDarknessPanel.this._darknessCombo.revalidate();
              GradedDarknessPanel.this._darknessCombo.repaint();
            }

            GradedDarknessPanel.this.putClientProperty("Discardable", null);
            GradedDarknessPanel.this.eventOccurred(GradedDarknessPanel.this, new String(), MVEventListener.EVENT_COMPLETE); } } );
      }
    }
    catch (Exception e) {
      // On failure the panel drops its minimum size and still reports completion, so whoever waits
      // for EVENT_COMPLETE is not left waiting.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          GradedDarknessPanel.this.setMinimumSize(new Dimension(0, 0));
          GradedDarknessPanel.this.eventOccurred(GradedDarknessPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
        }
      });
    }
    // Set right away, though the combo is filled later on the Swing thread.
    this._initialized = true;
  }

  /**
   * Passes the color to every child; the read-only label ignores it.
   */
  public void setBackground(Color color)
  {
    super.setBackground(color);

    for (int i = 0; i < getComponentCount(); i++)
      getComponent(i).setBackground(color);
  }

  /**
   * Changes the combo with the listener off, so a value set from outside does not mark the panel
   * dirty. In read-only mode the zero-based level is shown one higher, e.g. "4" as "5", and null
   * as "--".
   */
  public void setCurrentValue(Element element)
  {
    if (this._darknessCombo != null)
    {
      this._darknessCombo.removeActionListener(this);
      this._darknessCombo.setSelectedItem(element);
      this._darknessCombo.addActionListener(this);
    }
    else
    {
      String text = "--";
      if (element != null) {
        text = Integer.toString(Integer.parseInt(element.stringValue()) + 1);
      }
      ((JLabel)getComponent(0)).setText(text);
    }
  }

  public void setForeground(Color color)
  {
    super.setForeground(color);

    for (int i = 0; i < getComponentCount(); i++)
      getComponent(i).setForeground(color);
  }

  /**
   * Only a combo tagged "Changed" leads to a server call; otherwise the monitor is closed at once.
   * The call runs in a Runnable posted to the conduit, and EVENT_CLEAN is fired right after
   * posting without waiting for it.
   */
  public void synchronize(SynchronizationListener listener)
  {
    final SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener, false);

    if ((this._darknessCombo != null) && (this._darknessCombo.getClientProperty("Changed") != null))
    {
      this._darknessCombo.putClientProperty("Changed", null);
      this._conduit.post(new Runnable()
      {
        public void run() {
          final HashMap map = new HashMap(20);
          // Collects this panel's change under its target; that list is then sent as the settings
          // argument of SetSetting.
          GradedDarknessPanel.this.getUpdatedSettings(null, map);
          String format = VisualProxy._labels.getString("XCouldNotBeAppliedToYZ");
          String settingName = VisualProxy._labels.getString(VisualProxy._charac.getValue(GradedDarknessPanel.this._deviceType + "." + GradedDarknessPanel.this._subParam));

          MapElem typeInfo = new MapElem();
          typeInfo.addChild("settingType", new StringElem(GradedDarknessPanel.this._deviceType));
          typeInfo.addChild("typeName", new StringElem("deviceIdList"));
          ListElem typeData = new ListElem();
          StringTokenizer tokenizer = new StringTokenizer(GradedDarknessPanel.this._target, ";");
          while (tokenizer.hasMoreTokens()) {
            typeData.add(tokenizer.nextToken());
          }
          typeInfo.addChild("typeData", typeData);
          try
          {
            monitor.incrementCalls();
            // SetSetting gets a fresh unique id, the type info, this target's setting list and a
            // null element; the reply has one child per device id, each with a "state".
            Element result = GradedDarknessPanel.this._conduit.callMethod("settingManager", "SetSetting", new ListElem().add(GradedDarknessPanel.this._conduit.callMethod("settingManager", "GetUniqueId")).add(typeInfo).add(map.get(GradedDarknessPanel.this._target)).add(NullElem.getInstance()));

            Enumeration deviceIds = result.getChildNames();
            while (deviceIds.hasMoreElements())
            {
              String deviceId = (String)deviceIds.nextElement();
              Element deviceResult = result.getChild(deviceId);
              String state = deviceResult.getChild("state").stringValue();

              // ERROR gives one error message per device; WARNING gives one warning per entry
              // under "results", formatted with the setting name, device name and the entry's
              // label text as arguments 0, 1 and 2.
              if (state.equals("ERROR"))
              {
                GradedDarknessPanel.this.eventOccurred(
                  GradedDarknessPanel.this, VisualProxy._labels.getString("ErrorApplyingSettingsChanges") + 
                  " - " + GradedDarknessPanel.this._conduit
                  .callMethod(deviceId, "getName").stringValue(), MVEventListener.EVENT_ERRORMESSAGE);
              }
              else if (state.equals("WARNING"))
              {
                Element results = deviceResult.getChild("results");
                String deviceName = GradedDarknessPanel.this._conduit.callMethod(deviceId, "getName").stringValue();
                Enumeration resultNames = results.getChildNames();
                while (resultNames.hasMoreElements())
                {
                  String resultName = (String)resultNames.nextElement();
                  GradedDarknessPanel.this.eventOccurred(
                    GradedDarknessPanel.this, 
                    MessageFormat.format(format, new Object[] { settingName, deviceName, VisualProxy._labels
                    .getString(results.getChild(resultName).stringValue()) }), MVEventListener.EVENT_WARNINGMESSAGE);
                }
              }

            }

            // Reached only when no MethodException is thrown; finalCall runs in both cases.
            monitor.methodSucceeded(null, null, null, null);
          } catch (MethodException e) {
            monitor.methodFailed(e);
          }

          monitor.finalCall();
        }
      });
    }
    else monitor.finalCall();

    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }

  /**
   * "--" when the combo has no selection; otherwise the selected element's text, or the label text
   * in read-only mode. getTitle returns the same.
   */
  public String toString()
  {
    if ((this._darknessCombo != null) && (this._darknessCombo.getSelectedItem() == null))
      return "--";
    return this._darknessCombo != null ? ((Element)this._darknessCombo.getSelectedItem()).toString() : ((JLabel)getComponent(0)).getText();
  }

  // Maps a level to a gray shade, from light (225) to dark (30).
  protected Color getBackgroundColor(int level)
  {
    // 195 shade steps are split over size - 1 gaps with integer division, e.g. with 5 levels,
    // level 2 gives 225 - 390 / 4 = 225 - 97 = 128. Level -1, used for an empty selection, gives
    // 225 or more and ends at 225.
    int shade = 225 - level * 195 / (this._possibleValues.size() - 1);
    if (shade < 0)
      shade = 30;
    else if (shade > 225)
      shade = 225;
    return new Color(shade, shade, shade);
  }

  /**
   * Swatch of fixed size, 60 by 15 in gray by default: a black one-pixel outline filled with the
   * current color. One instance is reused per owner, so setColor changes what the next paint
   * draws.
   */
  class DarknessIcon implements Icon
  {
    private Color color;
    private int w;
    private int h;

    public DarknessIcon()
    {
      this(Color.gray, 60, 15);
    }

    public DarknessIcon(Color color, int w, int h) {
      this.color = color;
      this.w = w;
      this.h = h;
    }

    public void paintIcon(Component component, Graphics graphics, int x, int y)
    {
      graphics.setColor(Color.black);
      graphics.drawRect(x, y, this.w - 1, this.h - 1);
      graphics.setColor(this.color);
      graphics.fillRect(x + 1, y + 1, this.w - 2, this.h - 2);
    }

    public Color getColor() {
      return this.color;
    }
    public void setColor(Color color) {
      this.color = color;
    }
    public int getIconWidth() {
      return this.w;
    }
    public int getIconHeight() {
      return this.h;
    }
  }

  /**
   * Draws each level as a swatch with its one-based number in parentheses, e.g. "0" as "(1)", and
   * a blue border on the selected row.
   */
  class DarknessRenderer extends DefaultListCellRenderer
  {
    private final DarknessIcon _icon = new DarknessIcon();
    private Border _whiteBorder;
    private Border _blueBorder;

    DarknessRenderer()
    {
      this._whiteBorder = BorderFactory.createLineBorder(Color.white, 2);
      this._blueBorder = BorderFactory.createLineBorder(Color.blue, 2);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      setPreferredSize(new Dimension(90, 15));
      setMinimumSize(new Dimension(90, 15));
      setBackground(Color.white);

      // Index -1 is the closed combo's own display; its shade comes from the list's selected
      // index, so no selection paints the lightest gray.
      if (index == -1)
      {
        setBorder(this._whiteBorder);
        this._icon.setColor(GradedDarknessPanel.this.getBackgroundColor(list.getSelectedIndex()));
      }
      else
      {
        // Item values must be integer strings; here the level number itself, not its list
        // position, picks the shade.
        int level = Integer.parseInt(((Element)value).stringValue());
        setBorder(isSelected ? this._blueBorder : this._whiteBorder);
        this._icon.setColor(GradedDarknessPanel.this.getBackgroundColor(level));
      }

      setIcon(this._icon);

      String text = "--";
      if (value != null) {
        text = Integer.toString(Integer.parseInt(((Element)value).stringValue()) + 1);
        setText("(" + text + ")");
      } else {
        // A null value, meaning nothing is selected, shows no text.
        setText("");
      }
      return this;
    }
  }
}
