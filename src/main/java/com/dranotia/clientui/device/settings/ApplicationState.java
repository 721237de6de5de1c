/*
 * A Start/Stop radio-button pair that records the choice as an int in _finalData (1 for Start, 0
 * for Stop). The choice is reported through settingsChanged() to the first registered composite
 * listener. The Hashtable constructor delegates to the target/key constructor, which reads
 * parameter names from a ConfigResource table. The Element constructor builds the buttons at once
 * with neither selected. createFields rebuilds the pair, and clearApplicationState resets it to no
 * selection.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ConfigResource;

import core.Element;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class ApplicationState extends MVPanel
{
  private String _target;
  /**
   * Stays at the int default 0 until a button fires, so retrieveCurrentData() reports 0 before any
   * choice.
   */
  private int _finalData;

  private ButtonGroup          radioGroup;
  private String               _key;
  private List                 _params          = new LinkedList();
  private RadioButtonHandler   handler;

  private Vector               _compositeListeners = new Vector();

  String _functionString;
  JRadioButton _radio1;
  JRadioButton _radio2;

  public ApplicationState(OutputConduit ac, Hashtable params)
  {
    this(ac,
         (String) params.get("Target"),
         (String) params.get("Settings"),
         params.containsKey("ConfigResource") ? (ConfigResource)params.get("ConfigResource") : _core);
                                                               
    setOpaque(false);
  }

  public ApplicationState(OutputConduit ac, String target, String key, ConfigResource core)
  {
    super(ac, true, true);

    _target = target;

    _key = key;
    // For each key k under "<key>.table", adds the value stored at "<key>.table.k"; for key "S"
    // and k "a" that is the value of "S.table.a".
    for (Enumeration keys = core.getKeys(_key + ".table"); keys.hasMoreElements();)
    {
      String name = core.getValue(_key + ".table." + (String)keys.nextElement());
      _params.add(name);
    }
  }

  public ApplicationState(OutputConduit ac, Element data, String appState)
  {
    super (ac);
    setLayout(new GridBagLayout());
    setBackground(Color.white);
    // Keeps the text after the last dot, e.g. "x.y.start" gives "start"; with no dot, lastIndexOf
    // returns -1 and the whole string is kept.
    _functionString = appState.substring(appState.lastIndexOf(".")+1, appState.length());
    createFields(3);
    _params.add(appState);
  }

  public void addCompositeSettingsListener(CompositeSettingsListener compositeSettingsListener)
  {
    _compositeListeners.addElement(compositeSettingsListener);
  }

  public void removeCompositeSettingsListener(CompositeSettingsListener compositeSettingsListener)
  {
    _compositeListeners.removeElement(compositeSettingsListener);
  }

  public int retrieveCurrentData()
  {
    return _finalData;
  }
  public void createFields(int state)
  {
    // Removes the old buttons first, so repeated calls never stack extra pairs.
    removeAll();
    setBackground(Color.white);
    _radio1 = new JRadioButton(_labels.getString("Start"));
    _radio2 = new JRadioButton(_labels.getString("Stop"));

    _radio1.setBackground(Color.white);
    _radio2.setBackground(Color.white);

    handler = new RadioButtonHandler();
    _radio1.addItemListener(handler);
    _radio2.addItemListener(handler);

    radioGroup = new ButtonGroup();
    radioGroup.add(_radio1);
    radioGroup.add(_radio2);

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx    = 1; gbc.gridy    = 1; gbc.weightx  = 1.0; gbc.weighty  = 1.0;
    add(_radio1, gbc);

    gbc.gridx    = 1; gbc.gridy    = 2; gbc.weightx  = 1.0; gbc.weighty  = 1.0;
    add(_radio2, gbc);

    // state 1 -> start, 0 -> stop, anything else -> neither
    _radio1.setSelected(state == 1);
    _radio2.setSelected(state == 0);

    repaint();
    revalidate();
  }

  public void clearApplicationState()
  {
    createFields(3);
  }

  private class RadioButtonHandler implements ItemListener
  {
    public void itemStateChanged(ItemEvent ie)
    {
      // Handles SELECTED and DESELECTED alike, so a switch writes twice. ButtonGroup deselects the
      // old button before selecting the new one, so the last write matches the new choice. Each
      // write calls settingsChanged() on listener 0, which must be registered.
      if( ie.getSource() == _radio1)
      {
          _finalData = 1;
          ((CompositeSettingsListener)_compositeListeners.elementAt(0)).settingsChanged();
      }
      else if ( ie.getSource() == _radio2)
      {
          _finalData = 0;
          ((CompositeSettingsListener)_compositeListeners.elementAt(0)).settingsChanged();
      }
    }
  }
}
