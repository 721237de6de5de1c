/*
 * Panel that shows the list of device naming rules, lets the user reorder it, and writes the order
 * back. initialize fetches the order with GetDeviceNameDisplayOrder and refills the list model on
 * the Swing thread. Reordering reports a dirty event through itemReordered, and synchronize sends
 * the model's current order with SetDeviceNameDisplayOrder before marking the panel clean. The
 * model holds the raw rule keys, and only the cell renderer turns them into labels, so synchronize
 * sends keys, not labels.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.OrderedList;
import com.dranotia.util.OrderedListListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class DefaultDeviceNames extends MVPanel
                                implements OrderedListListener {

  //**************************************************************************
  // Data Members
  //**************************************************************************
  /**
   * The ordered list of naming rules.
   */
  OrderedList _namingRules;

  //**************************************************************************
  // Public Constructors
  //**************************************************************************
  public DefaultDeviceNames(OutputConduit conduit) {
    super(conduit);

    _namingRules = new OrderedList();

    setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
    setBackground(Color.LIGHT_GRAY);
    setLayout(new BorderLayout());

    _namingRules.getList().getAccessibleContext().setAccessibleName("NamingRulesList");
    // The list stays disabled until initialize has filled it, so the user cannot reorder an empty
    // or stale list.
    _namingRules.setEnabled(false);
    _namingRules.addListener(this);
    _namingRules.setBackground(Color.LIGHT_GRAY);

    final JList selectedDevices = _namingRules.getList();

    selectedDevices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    selectedDevices.setModel(new DefaultListModel());
    // Each stored key is shown as its label from the shared label resource. Null values are passed
    // through untouched.
    selectedDevices.setCellRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus) {
        return super.getListCellRendererComponent(list,
                                                  (value != null) ? VisualProxy._labels.getString((String)value) : value,
                                                  index,
                                                  isSelected,
                                                  cellHasFocus);
      }
    });
    selectedDevices.setVisibleRowCount(8);
    // Every row is given the height of a cell rendering a single space. Together with eight
    // visible rows, this fixes the list's height whatever the keys contain.
    selectedDevices.setFixedCellHeight(new DefaultListCellRenderer().getListCellRendererComponent(selectedDevices, " ", -1, false, false).getPreferredSize().height);

    JTextArea instructions = new JTextArea();
    instructions.setEditable(false);
    instructions.setFocusable(false);
    instructions.setLineWrap(true);
    instructions.setWrapStyleWord(true);
    // The instruction text uses the default font family, one point smaller than the text area's
    // current font.
    instructions.setFont(FontFactory.getInstance().getFont("", Font.PLAIN, instructions.getFont().getSize() - 1));
    instructions.setText(_labels.getString("DeviceValueNotSpecified"));
    instructions.setBackground(Color.LIGHT_GRAY);

    JPanel list = new JPanel(new BorderLayout());
    list.setBackground(Color.LIGHT_GRAY);
    // The 100-pixel struts on both sides narrow the list to the middle of the panel.
    list.add(Box.createHorizontalStrut(100), BorderLayout.WEST);
    list.add(Box.createHorizontalStrut(100), BorderLayout.EAST);
    list.add(_namingRules, BorderLayout.CENTER);

    add(list, BorderLayout.NORTH);
    add(instructions, BorderLayout.CENTER);
  }

  //**************************************************************************
  // Overriden Methods
  //**************************************************************************
  public void initialize() {
    try {
      // The rule is called on the caller's thread; only the model update below is moved to the
      // Swing thread.
      final Element displayOrder = _conduit.callRule("GetDeviceNameDisplayOrder");

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          DefaultListModel model = (DefaultListModel)_namingRules.getList().getModel();
          // The model is cleared before refilling, so repeated initialize calls replace the list
          // rather than append to it.
          model.removeAllElements();
          ElementIterator i = displayOrder.iterator();
          Element e;

          while (i.hasNext()) {
            e = i.next();
            model.addElement(e.stringValue());
          }

          // The list is enabled only after a successful load; on a RuleException this runnable is
          // never queued.
          _namingRules.setEnabled(true);
          _namingRules.revalidate();
          _namingRules.repaint();
        }
      });
    }
    catch (RuleException e) {
      // the list stays disabled if the display order cannot be read
    }
  }

  public void itemReordered(OrderedList o, Object item) {
    // Any reorder marks the panel as having unsaved changes until synchronize or refresh reports
    // clean.
    eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
  }

  public void refresh() {
    // Disabled first so the user cannot reorder while the reload posted to the conduit is pending.
    _namingRules.setEnabled(false);
    _conduit.post(new Runnable() {
      public void run() {
        initialize();
      }
    });
    // Clean is reported at once, before the posted reload has run.
    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }

  public void synchronize(SynchronizationListener callback) {
    SynchronizationMonitor calls = new SynchronizationMonitor(this, callback);
    ListElem displayOrder = new ListElem();
    ListModel model = _namingRules.getList().getModel();

    // The order is taken from the model as it stands, which is the user's current arrangement of
    // raw keys.
    for (int i = 0; i < model.getSize(); i++) {
      displayOrder.add(model.getElementAt(i));
    }

    calls.incrementCalls();
    // The single counted call is passed the monitor, and finalCall then marks that no further
    // calls will be added.
    _conduit.callRule("SetDeviceNameDisplayOrder", displayOrder, calls);

    calls.finalCall();
    eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
  }

  public void shutDown() {
    super.shutDown();
    // Unregistering stops reorder events from reaching this panel after shutdown.
    _namingRules.removeListener(this);
  }
}
