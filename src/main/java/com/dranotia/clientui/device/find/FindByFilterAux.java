/*
 * Settings panel that edits the pull-down history size kept in the user persistent area. The last
 * saved value is stored as the spinner's "lastValue" client property. initialize loads the stored
 * value into both spinner and property, and refresh puts the spinner back to that property.
 * synchronize writes with putData only when the spinner differs from it, then updates it. Every
 * spinner action raises a dirty event, so code that sets the value detaches the panel as a
 * listener first.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;

import core.Element;
import core.ListElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

public class FindByFilterAux extends MVPanel implements ActionListener
{
  // object used to contain the user preferences
  String _persistentData;
  MVPNumberSpinner _pullDownHistorySize = new MVPNumberSpinner(5, 50);

  public FindByFilterAux(OutputConduit conduit)
  {
    super(conduit);

    setLayout(new FlowLayout(FlowLayout.LEFT));
    setBackground(Color.white);

    // The spinner starts at the same default as FindByFilter and stays disabled until initialize
    // has tried to read the stored value.
    _pullDownHistorySize.setValue(FindByFilter.DEFAULT_PULLDOWN_HISTORY);
    _pullDownHistorySize.putClientProperty("lastValue", new Integer(
        FindByFilter.DEFAULT_PULLDOWN_HISTORY));
    _pullDownHistorySize.addActionListener(this);
    _pullDownHistorySize.setEnabled(false);
    _pullDownHistorySize.setBackground(getBackground());

    MVPLabel label = new MVPLabel("PullDownHistorySize");
    _pullDownHistorySize.setLabel(label);

    add(label);
    add(_pullDownHistorySize);
  }

  // Implements ActionListener
  public void actionPerformed(ActionEvent event)
  {
    eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
  }

  public void initialize()
  {
    //try to read the persistent area
    try
    {
      ListElem args = new ListElem();
      args.add("user");
      // If this rule throws a RuleException, nothing is loaded and the spinner stays disabled.
      Element dir = _conduit.callRule("GetPersistentData", args);
      _persistentData = dir.stringValue();
      try
      {
        final int value = _conduit.callMethod(_persistentData,
            "getData", (new ListElem()).add("MarkVision").add(
                "PersonalSettings.PullDownHistorySize")).intValue();

        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // Detaching the listener keeps the loaded value from raising a dirty event.
            _pullDownHistorySize
                .removeActionListener(FindByFilterAux.this);

            _pullDownHistorySize.setValue(value);

            _pullDownHistorySize.putClientProperty("lastValue", new Integer(
                value));
            _pullDownHistorySize
                .addActionListener(FindByFilterAux.this);

            _pullDownHistorySize.setEnabled(true);
          }
        });
      }
      catch (MethodException e)
      {
        // When the stored size cannot be read, the spinner is still enabled, with the default of 5
        // as its baseline.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            _pullDownHistorySize.setEnabled(true);
          }
        });
      }
    }
    catch (RuleException e)
    {

    }
  }

  /**
   * Discards unsaved edits by restoring lastValue without firing actions, then reports the panel
   * clean.
   */
  public void refresh()
  {
    _pullDownHistorySize.removeActionListener(this);
    _pullDownHistorySize.setValue(((Integer) _pullDownHistorySize
        .getClientProperty("lastValue")).intValue());
    _pullDownHistorySize.addActionListener(this);

    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }

  /**
   * For example, with lastValue 5 and the spinner at 10, one call is counted, putData sends 10 and
   * lastValue becomes 10; when they are equal only finalCall and the clean event happen.
   */
  public void synchronize(SynchronizationListener listener)
  {
    SynchronizationMonitor monitor = null;
    monitor = new SynchronizationMonitor(this, listener);

    //store the information into the persistent data areas
    if (_pullDownHistorySize.getIntValue() != ((Integer) _pullDownHistorySize
        .getClientProperty("lastValue")).intValue())
    {
      monitor.incrementCalls();
      _conduit.callMethod(_persistentData, "putData", (new ListElem()).add(
          "MarkVision").add("PersonalSettings.PullDownHistorySize").add(
          _pullDownHistorySize.getIntValue()), monitor);
      // lastValue is updated when the call is issued, not when it completes.
      _pullDownHistorySize.putClientProperty("lastValue", new Integer(
          _pullDownHistorySize.getIntValue()));
    }

    monitor.finalCall();

    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }
}
