/*
 * Edits the read and write SNMP community names and a session-based quick-find flag, all kept in
 * the global persistent data area. initialize looks up that area with the GetPersistentData rule
 * and subscribes to its community-name property. It then loads the current names, using "public"
 * for both when getData fails, and event copies values into the text fields on the Swing event
 * thread. Typing in either field or toggling the check box sets _dirty and raises a dirty event.
 * synchronize writes both settings back with putData only while _dirty is set, then clears it.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FindByAddressAux extends MVPanel
  implements EventListener, DocumentListener
{
  /**
   * Name of the global persistent data object, set by initialize; it stays null if initialize
   * never ran or the rule lookup failed.
   */
  String _persistentData;

  MVPCheckBox _sessionBasedQuickFind;

  MVPLabel _snmpLabel;

  MVPLabel _readCommunityNameLabel;

  JTextField _readCommunityName = new JTextField(12);

  MVPLabel _writeCommunityNameLabel;

  JTextField _writeCommunityName = new JTextField(12);

  /**
   * Set by any edit to either text field or by the check box, and cleared only after synchronize
   * issues its putData calls; while false, synchronize writes nothing.
   */
  boolean _dirty = false;

  public FindByAddressAux(OutputConduit conduit)
  {
    super(conduit);
    buildGUI();
  }

  // Implements DocumentListener

  public void changedUpdate(DocumentEvent event)
  {
    // insertUpdate and removeUpdate both forward here, so every keystroke marks the panel dirty
    // and notifies listeners with an empty string as the event text.
    _dirty = true;
    eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
  }

  public void event(String objectID, String propertyID, Element data)
  {
    // Copied to a final local so the anonymous Runnable can still read it after event has
    // returned.
    final Element evData = data;

    // The text changes are deferred to the Swing event thread with invokeLater, so callers on any
    // thread can deliver new values.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // The panel is detached as a document listener while setText runs, so loading stored
        // values neither sets _dirty nor raises a dirty event; the data must hold "read" and
        // "write" children.
        _readCommunityName.getDocument().removeDocumentListener(
            FindByAddressAux.this);
        _readCommunityName.setText(evData.getChild("read").stringValue());
        _readCommunityName.getDocument().addDocumentListener(
            FindByAddressAux.this);
        _writeCommunityName.getDocument().removeDocumentListener(
            FindByAddressAux.this);
        _writeCommunityName.setText(evData.getChild("write").stringValue());
        _writeCommunityName.getDocument().addDocumentListener(
            FindByAddressAux.this);
      }
    });
  }

  public void initialize()
  {
    // Stays false when the persistent area cannot be reached, so the check box then starts
    // cleared.
    boolean sessionBased = false;

    //try to read the persistent area
    try
    {
      ListElem args = new ListElem();
      args.add("global");
      // The "global" argument selects a different area from the "user" one that the find panels
      // read.
      Element dir = _conduit.callRule("GetPersistentData", args);

      _persistentData = dir.stringValue();
      // Registering before the first read means later changes to the stored names also reach
      // event.
      _conduit.addObserver(_persistentData,
          "MarkVision.FindByAddressCommunityNames", this);

      try
      {
        // Seeds the fields by passing the current stored value through the same event path the
        // observer uses.
        event(_persistentData, "MarkVision.FindByAddressCommunityNames",
            _conduit.callMethod(_persistentData, "getData", (new ListElem())
                .add("MarkVision").add("FindByAddressCommunityNames")));
      }
      catch (MethodException e)
      {
        // When getData throws MethodException, both fields fall back to "public"; _dirty is not
        // set, so these defaults are written only after the user edits something.
        MapElem defaultCommunityNames = new MapElem();
        defaultCommunityNames.addChild("read", new StringElem("public"));
        defaultCommunityNames.addChild("write", new StringElem("public"));

        event(_persistentData, "MarkVision.FindByAddressCommunityNames",
            defaultCommunityNames);
      }

      sessionBased = _conduit.callMethod(_persistentData, "getData",
          (new ListElem()).add("MarkVision").add("SessionBasedQuickFind"))
          .booleanValue();

      // Enabling goes through invokeLater so the Swing state changes on the event thread, as in
      // the failure branch below.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          setEnabled(true);
        }
      });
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

    // Runs whether or not the reads succeeded, so after a failure the box is left cleared.
    _sessionBasedQuickFind.setSelected(sessionBased);
  }

  public void insertUpdate(DocumentEvent event)
  {
    changedUpdate(event);
  }

  public void removeUpdate(DocumentEvent event)
  {
    changedUpdate(event);
  }

  public void setEnabled(boolean enable)
  {
    super.setEnabled(enable);
    /* 
     * Independently from the enable state, the community name fields stay
     * enabled so that the user can always change the community names for
     * the quick find by address.
     */ 
  }

  /**
   * Any NullPointerException from removing the observer, for example while _persistentData is
   * still null, is ignored so shutdown still completes.
   */
  public void shutDown()
  {
    super.shutDown();
    try
    {
      _conduit.removeObserver(_persistentData,
          "MarkVision.FindByAddressCommunityNames", this,
          new RemoveObserverAdapter());
    }
    catch (NullPointerException e)
    {
    }
  }

  public void synchronize(SynchronizationListener listener)
  {
    // The monitor is the callback for each putData call, and finalCall is reached on every path,
    // including when nothing is dirty or the rule fails.
    SynchronizationMonitor monitor = new SynchronizationMonitor(this, listener);

    try
    {
      // Nothing is written when no edit has happened since the last successful synchronize.
      if (_dirty)
      {
        ListElem args = new ListElem();
        args.add("global");
        // The global area is looked up again here instead of reusing _persistentData.
        Element dir = _conduit.callRule("GetPersistentData", args);

        String globaldir = dir.stringValue();
        boolean sessionBasedQuickFindEnabled = _sessionBasedQuickFind
            .isSelected();

        // Uses the same "read" and "write" keys that event reads, so a saved pair loads back into
        // the matching fields.
        MapElem communityNames = new MapElem();
        communityNames.addChild("read", new StringElem(_readCommunityName
            .getText()));
        communityNames.addChild("write", new StringElem(_writeCommunityName
            .getText()));

        _conduit.callMethod(globaldir, "putData", (new ListElem()).add(
            "MarkVision").add("FindByAddressCommunityNames").add(
            communityNames), monitor);
        monitor.incrementCalls();

        _conduit.callMethod(globaldir, "putData", (new ListElem()).add(
            "MarkVision").add("SessionBasedQuickFind").add(
            BooleanElem.valueOf(sessionBasedQuickFindEnabled)), monitor);

        // Cleared as soon as the calls are issued, not when they complete.
        _dirty = false;
      }
    }
    catch (RuleException e)
    {
      // A failed rule lookup only prints a message; _dirty stays true, so a later synchronize
      // tries again.
      System.out.println(" Exception occurred while calling Rule : ");
    }

    monitor.finalCall();
  }

  /**
   * GridLayout(2, 1) stacks two rows of equal height: the SNMP label with the read and write rows
   * above, and the check box with its wrapped description below.
   */
  protected void buildGUI()
  {
    GridBagConstraints constraints = null;

    setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));
    setBackground(Color.LIGHT_GRAY);
    setLayout(new GridLayout(2, 1, 0, 10));

    //get the upper panel reserved for the read/write community name

    JPanel communityNamesContainer = new JPanel(new GridBagLayout());
    communityNamesContainer.setBackground(Color.LIGHT_GRAY);
    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.insets = new Insets(5, 5, 5, 5);

    _snmpLabel = new MVPLabel("SNMPCommunityNames");
    _snmpLabel.setEnabled(true);

    // Labels and Text Fields
    constraints.gridy = 0;
    constraints.gridx = 0;
    constraints.weighty = 0.0;
    constraints.weightx = 1.0;
    constraints.gridwidth = 2;

    communityNamesContainer.add(_snmpLabel, constraints);

    _readCommunityNameLabel = new MVPLabel("Read", _readCommunityName);
    _readCommunityNameLabel.setEnabled(true);

    constraints.gridy++;

    constraints.weightx = 1.0;
    constraints.gridwidth = 1;
    communityNamesContainer.add(_readCommunityNameLabel, constraints);

    // The panel listens to each field's document, and event detaches and reattaches it around
    // programmatic updates.
    _readCommunityName.getDocument().addDocumentListener(this);
    _readCommunityName.setEnabled(true);

    constraints.gridx++;
    constraints.weightx = 1.0;

    communityNamesContainer.add(_readCommunityName, constraints);

    _writeCommunityNameLabel = new MVPLabel("Write", _writeCommunityName);
    _writeCommunityNameLabel.setEnabled(true);

    constraints.gridy++;
    constraints.gridx = 0;
    constraints.weightx = 0.0;

    communityNamesContainer.add(_writeCommunityNameLabel, constraints);

    _writeCommunityName.getDocument().addDocumentListener(this);

    _writeCommunityName.setEnabled(true);

    constraints.gridx++;
    constraints.weightx = 1.0;

    communityNamesContainer.add(_writeCommunityName, constraints);

    JPanel checkBoxContainer = new JPanel(new GridBagLayout());
    checkBoxContainer.setBackground(Color.LIGHT_GRAY);

    constraints = new GridBagConstraints();
    _sessionBasedQuickFind = new MVPCheckBox("");
    _sessionBasedQuickFind.setBackground(Color.LIGHT_GRAY);
    // Toggling the box marks the panel dirty, raises a dirty event and calls setEnabled(true) on
    // the panel.
    _sessionBasedQuickFind.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        _dirty = true;
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
        setEnabled(true);
      }
    });
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.gridx = 0;
    constraints.gridy = 0;

    checkBoxContainer.add(_sessionBasedQuickFind, constraints);

    // A read-only, unfocusable JTextArea with word wrap serves as the description, so long text
    // breaks at word boundaries instead of being cut off.
    JTextArea sessionBasedQuickFindLabel = new JTextArea();
    sessionBasedQuickFindLabel.setText(_labels.getString("AddQuickFind"));
    sessionBasedQuickFindLabel.setFocusable(false);
    sessionBasedQuickFindLabel.setEditable(false);
    sessionBasedQuickFindLabel.setLineWrap(true);
    sessionBasedQuickFindLabel.setWrapStyleWord(true);
    // One point smaller than the area's default font; for example, a 12-point default becomes 11.
    sessionBasedQuickFindLabel.setFont(FontFactory.getInstance().getFont(
        "SansSerif", Font.PLAIN,
        sessionBasedQuickFindLabel.getFont().getSize() - 1));
    sessionBasedQuickFindLabel.setBackground(Color.LIGHT_GRAY);
    constraints.gridx++;
    constraints.gridwidth = 3;
    constraints.gridheight = 1;
    constraints.weightx = 2;
    constraints.weighty = .25;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    checkBoxContainer.add(sessionBasedQuickFindLabel, constraints);

    this.add(communityNamesContainer);
    this.add(checkBoxContainer);
  }
}
