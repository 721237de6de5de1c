/*
 * Base panel for finding devices by a filter: subclasses supply the entry panel, the filter
 * parameters, the text used in status messages and the test for when Find is allowed. Pressing
 * Find, or Enter, posts a task to the conduit. That task creates a temporary folder with the
 * filter on first use or updates the folder's filter later, raises an open event with the folder
 * id and reports the device count as status messages. The pull-down history size is observed in
 * the user persistent area, and shutDown removes that observer and destroys the temporary folder.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleAdapter;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class FindByFilter extends MVPanel implements EventListener 
{
  //default setting for the size of the pull down menu history entries
  static final int DEFAULT_PULLDOWN_HISTORY = 5;

  // object used to contain the user preferences
  String _persistentData;
  MVPButton _findButton;
  MVPButton _stopButton;

  MVPComboBox _address;
  boolean _bSynchronizing = false;

  String _activeDiscoveryId = null;
  /**
   * Id of the temporary folder created by the first find and reused by every later find; shutDown
   * destroys it.
   */
  String _filteredFolder = null;
  /**
   * Updated from the stored PullDownHistorySize setting; it stays at 5 when that cannot be read.
   */
  int _pulldownSize = DEFAULT_PULLDOWN_HISTORY;

  public FindByFilter(OutputConduit conduit)
  {
    super(conduit);

    setLayout(new GridBagLayout());
    setBackground(Color.white);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.weightx = 1.0;
    constraints.insets = new Insets(5, 10, 5, 10);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridy = 0;
    constraints.weighty = 0;
    // getDataEntryPanel runs inside this constructor, before subclass field initializers, so
    // implementations cannot rely on their own initialized fields.
    add(getDataEntryPanel(), constraints);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setBackground(Color.white);

    _findButton = new MVPButton("Find");
    _findButton.setEnabled(false);
    _findButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onFind();
      }
    });
    _findButton.setEnabled(false);
    buttonPanel.add(_findButton);

    _stopButton = new MVPButton("Stop");
    _stopButton.setEnabled(false);
    _stopButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onStop();
      }
    });
    buttonPanel.add(_stopButton);

    constraints.anchor = GridBagConstraints.SOUTH;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridy++;
    constraints.weightx = 1.0;
    constraints.weighty = 0;
    constraints.gridwidth = 1;
    add(buttonPanel, constraints);

    // Enter, on key release, runs Find while any child has focus, but only if the Find button is
    // enabled; Shift+Enter does the same for Stop.
    registerKeyboardAction(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (_findButton.isEnabled())
        {
          onFind();
        }
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0,
        true), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    registerKeyboardAction(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (_stopButton.isEnabled())
        {
          onStop();
        }
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK, true),
        WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  /**
   * Only the pull-down history size property is handled; every other property is ignored.
   */
  public void event(String objectID, String propertyID, Element data)
  {
    if (propertyID.equals("MarkVision.PersonalSettings.PullDownHistorySize"))
    {
      setPullDownSize(data.intValue());
    }
  }

  public void initialize()
  {
    //try to read the persistent area
    try
    {
      ListElem args = new ListElem();
      args.add("user");
      Element dir = _conduit.callRule("GetPersistentData", args);

      _persistentData = dir.stringValue();
      // Registering before the first read means later changes to the size also reach event.
      _conduit.addObserver(_persistentData,
          "MarkVision.PersonalSettings.PullDownHistorySize", this);

      // If reading the method fails, it is harmless.
      // _pulldownSize keeps its default value
      try
      {
        event(_persistentData, "MarkVision.PersonalSettings.PullDownHistorySize",
            _conduit.callMethod(_persistentData, "getData", (new ListElem())
                .add("MarkVision").add("PersonalSettings.PullDownHistorySize")));
      }
      catch (MethodException e)
      {
      }
    }
    catch (OutputConduitException e)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          setEnabled(false);
        }
      });
    }
  }

  public void setEnabled(boolean enable)
  {
    super.setEnabled(enable);

    // the find button is only enabled when the search criteria allow a find
    _findButton.setEnabled(enable && shouldEnableFind());
  }

  public void shutDown()
  {
    super.shutDown();
    try
    {
      _conduit.removeObserver(_persistentData,
          "MarkVision.PersonalSettings.PullDownHistorySize", this,
          new RemoveObserverAdapter());
    }
    catch (NullPointerException e1)
    {
    }

    // A temporary folder exists only if a find has run; the destroy request is sent with a
    // RuleAdapter callback.
    if (_filteredFolder != null)
    {
      _conduit.callRule("DestroyTempFolder", (new ListElem())
          .add(_filteredFolder), new RuleAdapter());
    }
  }

  /**
   * QuickFindFinding is formatted with the subclass find string and the QuickFindServer label as
   * its two arguments.
   */
  protected void broadcastFindingMessage()
  {
    String label = _labels.getString("QuickFindFinding");

    label = MessageFormat.format(label, new Object[] { getFindString(),
        _labels.getString("QuickFindServer") });

    eventOccurred(FindByFilter.this, label, MVEventListener.EVENT_STATUSMESSAGE);
  }

  /**
   * Picks one of four messages by whether any device matched and whether getSearchText returns
   * text; for example, 3 matches for "abc" formats QuickFindFoundXDevicesWith with ("3", "abc",
   * server label).
   */
  protected void broadcastFoundMessage()
  {
    try
    {
      // Depends on setFilter having set _filteredFolder first, since the count is read from that
      // folder.
      int count = _conduit.callMethod(_filteredFolder, "getDeviceCount")
          .intValue();

      String findString = getSearchText();

      String label = null;
      if (count != 0)
      {
        // Found %1 devices...
        if (findString == null)
        {
          label = _labels.getString("QuickFindFoundXDevices");
          label = MessageFormat.format(label, new Object[] {
              String.valueOf(count), _labels.getString("QuickFindServer") });
        }
        else
        {
          // Found %1 devices that matched search for %2...
          label = _labels.getString("QuickFindFoundXDevicesWith");
          label = MessageFormat.format(label, new Object[] {
              String.valueOf(count), findString,
              _labels.getString("QuickFindServer") });
        }

        eventOccurred(FindByFilter.this, label, MVEventListener.EVENT_STATUSMESSAGE);
      }
      else
      {
        // No Devices found...
        if (findString == null)
        {
          label = _labels.getString("QuickFindNotFound");
          label = MessageFormat.format(label, new Object[] { _labels
              .getString("QuickFindServer") });

          eventOccurred(FindByFilter.this, label, MVEventListener.EVENT_STATUSMESSAGE);
        }
        else
        {
          // No Devices found that match search for %1...
          label = _labels.getString("QuickFindNotFoundWith");
          label = MessageFormat.format(label, new Object[] { findString,
              _labels.getString("QuickFindServer") });

          eventOccurred(FindByFilter.this, label, MVEventListener.EVENT_STATUSMESSAGE);

          // Make sure that the user knows that only discovered devices can be
          // found...
          label = _labels.getString("QuickFindNote");
          // Only the case of search text with no matches adds this second message.
          label = MessageFormat.format(label, new Object[] { findString });

          eventOccurred(FindByFilter.this, label, MVEventListener.EVENT_STATUSMESSAGE);
        }
      }
    }
    catch (MethodException e)
    {
      // A failed count query disables the panel on the event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          setEnabled(false);
        }
      });
    }
  }

  /**
   * Sets the Find button directly, without checking the panel's enabled state as setEnabled does.
   */
  protected void enableFind(boolean enable)
  {
    _findButton.setEnabled(enable);
  }

  protected abstract JComponent getDataEntryPanel();

  protected abstract String getSearchText();

  protected abstract String getFindString();

  protected abstract ListElem getFilterParameters();

  /**
   * The first call creates the temporary folder from a map whose "filter" child is the parameter
   * list, and later calls only change that folder's filter; either way an open event carries the
   * folder id, and broadcast decides whether the found messages follow.
   */
  protected void setFilter(boolean broadcast)
  {
    try
    {
      if (_filteredFolder == null)
      {
        MapElem parameters = new MapElem();
        parameters.addChild("filter", getFilterParameters());
        _filteredFolder = _conduit.callRule("CreateTempFolder",
            (new ListElem()).add(parameters)).stringValue();
      }
      else
      {
        _conduit.callMethod(_filteredFolder, "setFilter", (new ListElem())
            .add(getFilterParameters()));
      }

      eventOccurred(this, new String(_filteredFolder), MVEventListener.EVENT_OPEN);

      if (broadcast)
        broadcastFoundMessage();
    }
    catch (OutputConduitException e)
    {
      // Any conduit failure while creating or updating the folder disables the panel on the event
      // thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          setEnabled(false);
        }
      });
    }
  }

  /**
   * The finding message goes out at once, while the folder work runs later as a task posted to the
   * conduit.
   */
  protected void onFind()
  {
    broadcastFindingMessage();

    _conduit.post(new Runnable()
    {
      public void run()
      {
        setFilter(true);
      }
    });
  }

  protected void onStop()
  {
  }

  protected void setPullDownSize(int size)
  {
    _pulldownSize = size;
  }

  protected abstract boolean shouldEnableFind();
}
