package com.dranotia.clientui.device.printserver.snmptraps;

import com.dranotia.clientui.ApplyDialog;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.TSCheckBox;

import core.ElementIterator;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class MasksPanel extends MVPanel implements ActionListener, DocumentListener {

    JTextField _ipaddress;
    JPanel _helpButtonPanel;
    /**
     * Ten boxes, one per mask, in the same order as the label arrays built in the constructor.
     */
    TSCheckBox _maskBox[] = new TSCheckBox[10];
    String[] _maskNames = new String[10];
    /**
     * Maps a device name to the index of the matching destination entry in that device's map, used
     * to build the keys that are written.
     */
    Hashtable _indices = new Hashtable(20, 5);
    /**
     * Maps a device name to a Vector of device-side mask names currently set to "Yes"; synchronize
     * updates these in place.
     */
    Hashtable _members = new Hashtable(20, 5);
    MVPButton _apply;
    MVPButton _cancel;
    MVPHelpButton _helpButton;
    String _address;
    /**
     * The data passed in at construction, read again by setValues on Undo.
     */
    Hashtable _result;
    /**
     * Maps each localized label to the device-side mask name used as the key in the mask map.
     */
    Hashtable _maskLabels;
    boolean _validAddress;
    boolean _masksEmpty = true;
    /**
     * True while Apply is enabled with unsaved edits; shutDown uses it to offer an ApplyDialog.
     */
    boolean _complete;


    String _devices;
    TrapDestinationsPanel _parent;

    public MasksPanel(OutputConduit oc, String devices, String dest, Hashtable ht, TrapDestinationsPanel tp) {
        super(oc);
        _devices = devices;
        _address = dest;
        _parent = tp;
        _result = ht;

        setLayout(new BorderLayout());
        setBackground(Color.white);


        JPanel ipPanel = new JPanel();
        ipPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 0));
        ipPanel.setBackground(Color.white);
        _ipaddress = new JTextField(20);
        ipPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        ipPanel.add(new MVPLabel("IP Address", _ipaddress));
        _ipaddress.setDocument(new IPDocument());
        ipPanel.add(_ipaddress);


        // Four rows of three cells hold the ten boxes plus the help panel.
        JPanel maskPanel = new JPanel(new GridLayout(4, 3));
        maskPanel.setBackground(Color.white);
        maskPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        String[] labels = new String[]{_labels.getString("OutputFull"), _labels.getString("LoadPaper"), _labels.getString("PaperJam"),
                                       _labels.getString("CartridgeLow"), _labels.getString("ServiceRequired"), _labels.getString("DiskError"),
                                       _labels.getString("CoverOpen"), _labels.getString("PageComplexityError"), _labels.getString("Offline"),
                                       _labels.getString("PrinterMIB")};
        // These device-side names pair by position with the localized labels above, and they are
        // the keys of each destination's mask map.
        String[] l = new String[]{"Output Full", "Load Paper", "Paper Jam", "Toner Low", "Service Required", "Disk Error", "Cover Opened", "Page Complexity Error", "Offline", "Printer MIB (RFC 1759)"};

        _maskLabels = new Hashtable(l.length, 1);
        for (int i = 0; i < l.length; i++) {
            _maskLabels.put(labels[i], l[i]);
        }

        for (int i = 0; i < l.length; i++) {

            _maskNames[i] = new String(labels[i]);
            _maskBox[i] = new TSCheckBox(_maskNames[i]);
            _maskBox[i].setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            _maskBox[i].setBackground(Color.white);
            _maskBox[i].addActionListener(this);
            maskPanel.add(_maskBox[i]);
        }
        _helpButton = new MVPHelpButton(_maskBox[9], "NetworkSNMPtraps");
        _helpButton.setBackground(Color.white);
        _helpButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _helpButtonPanel.setBackground(Color.white);
        _helpButtonPanel.add(_helpButton);
        maskPanel.add(_helpButtonPanel);


        JPanel buttonPanel;
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 5));
        buttonPanel.setBackground(Color.white);
        _apply = new MVPButton("Apply");
        _cancel = new MVPButton(dest.equals("0.0.0.0") ? "Cancel" : "Undo");
        if (_cancel.getActionCommand().equals(_labels.getString("Undo")))
            _cancel.setEnabled(false);
        _apply.setMnemonic('P');
        buttonPanel.add(_cancel);
        buttonPanel.add(_apply);
        _apply.setEnabled(false);


        add(ipPanel, BorderLayout.NORTH);
        add(maskPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        _ipaddress.getDocument().addDocumentListener(this);
        _apply.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                synchronize();
                MasksPanel.this.setVisible(false);
            }
        });

        _cancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Cancel hides the panel and hands control back to the parent; Undo clears the
                // field and boxes, then reloads them from the original data.
                if (e.getActionCommand().equals(VisualProxy._labels.getString("Cancel"))) {
                    MasksPanel.this.setVisible(false);
                    _parent.cancel();
                }
                else {
                    _ipaddress.setText("");
                    for (int i = 0; i < _maskBox.length; i++)
                        _maskBox[i].setSelected(false);
                    _cancel.setEnabled(false);
                    setValues(_result);
                }
                // Clearing this keeps shutDown from offering to apply discarded edits.
                _complete = false;
            }
        });

        setValues(_result);
    }

    /**
     * Counts boxes in any state other than 0, so a box in a third state also counts as a set mask.
     */
    public void actionPerformed(ActionEvent e) {
        int size = 0;
        for (int i = 0; i < 10; i++)
            if (_maskBox[i].getState() != 0)
                size++;
        _masksEmpty = (size == 0);
        _cancel.setEnabled(true);
        // Apply needs both a valid address and at least one mask.
        _apply.setEnabled(((IPDocument) _ipaddress.getDocument()).isValidAddress() && !_masksEmpty);
        _complete = _apply.isEnabled();
    }

    /**
     * Insertions and removals share the changedUpdate logic.
     */
    public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    public void changedUpdate(DocumentEvent e) {
        _cancel.setEnabled(true);
        _apply.setEnabled(((IPDocument) _ipaddress.getDocument()).isValidAddress() && !_masksEmpty);
        _complete = _apply.isEnabled();
    }

    public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
    }

    /**
     * For each device, finds the destination whose address equals _address and loads its index,
     * address and masks; devices without a trap destination map are skipped.
     */
    public void setValues(Hashtable h) {

        StringTokenizer devs = new StringTokenizer(_devices, ";");
        while (devs.hasMoreTokens()) {
            final String thisDevice = devs.nextToken();
            if (h.containsKey(thisDevice + ".configuration.trapSettings.ip.trapDestinations")) {

                ElementIterator iter = ((MapElem) h.get(thisDevice + ".configuration.trapSettings.ip.trapDestinations")).iterator();
                while (iter.hasNext()) {
                    MapElem next = (MapElem) iter.next();
                    String address = next.getChild("address").stringValue();
                    if (address.equals(_address)) {
                        Integer index = (Integer) next.getChild("index").numberValue();
                        _indices.put(thisDevice, index);

                        // The listener is detached so loading the address does not enable Undo or
                        // Apply.
                        _ipaddress.getDocument().removeDocumentListener(this);
                        _ipaddress.setText(address);
                        _ipaddress.getDocument().addDocumentListener(this);

                        Vector v = new Vector(10, 1);
                        // For a new destination no masks are read, so that device's member Vector
                        // stays empty.
                        if (!_address.equals("0.0.0.0")) {
                            _validAddress = true;
                            MapElem maskMap = (MapElem) next.getChild("mask");
                            for (int i = 0; i < 10; i++) {
                                final int j = i;
                                // The localized label is turned into the device-side mask name,
                                // which is then looked up in this entry's mask map.
                                final String maskValue = maskMap.getChild(_maskLabels.get(_maskNames[j]).toString()).stringValue();
                                if (maskValue.equals("Yes")) {
                                    v.addElement(_maskLabels.get(_maskNames[j]));
                                    _masksEmpty = false;
                                }
                                // Passing the device name lets each box hold a per-device value
                                // when several devices are edited together.
                                SwingUtilities.invokeLater(new Runnable() {

                                    public void run() {
                                        _maskBox[j].setSelected(thisDevice, maskValue.equals("Yes"));
                                    }
                                });
                            }
                        }
                        _members.put(thisDevice, v);
                    }
                }
            }
        }
    }

    public void shutDown() {

        super.shutDown();
        if (_complete)
            new ApplyDialog(_conduit, this);
    }

    public void synchronize(SynchronizationListener sl) {

        // The monitor reports progress to the parent panel using the SNMP trap status messages.
        final SynchronizationMonitor monitor = new SynchronizationMonitor(_parent, sl, _labels.getString("ApplyingSNMPTrapsChanges"), _labels.getString("FinishedApplyingSNMPTrapsChanges"), _labels.getString("ErrorApplyingSNMPTrapsChanges"));
        Hashtable result = new Hashtable(20, 5);
        String ip = new String(_ipaddress.getText());
        StringElem address = new StringElem(ip);
        Vector checks = new Vector(10, 1);
        Vector unchecks = new Vector(10, 1);
        // State 1 adds a mask and state 0 removes it; any other state leaves each device's own
        // value unchanged in the merge below.
        for (int i = 0; i < 10; i++) {
            int state = _maskBox[i].getState();
            if (state == 1)
                checks.addElement(_maskLabels.get(_maskNames[i]));
            else if (state == 0)
                unchecks.addElement(_maskLabels.get(_maskNames[i]));
        }

        StringTokenizer devices = new StringTokenizer(_devices, ";");
        while (devices.hasMoreTokens()) {
            String device = devices.nextToken();
            // For device "P1" with index 3 this key is
            // "P1.configuration.trapSettings.ip.trapDestinations.3.address".
            result.put(device + ".configuration.trapSettings.ip.trapDestinations." + _indices.get(device) + ".address", address);

            // Merging into the stored Vector also updates _members, so a later synchronize starts
            // from the values just written.
            Vector m = (Vector) _members.get(device);
            for (int i = 0; i < checks.size(); i++) {
                String label = (String) checks.elementAt(i);
                if (!m.contains(label))
                    m.addElement(label);
            }
            for (int i = 0; i < unchecks.size(); i++) {
                String label = (String) unchecks.elementAt(i);
                if (m.contains(label))
                    m.removeElement(label);
            }

            // "Yes" for each member, then "No" for each of the ten names not present, so the map
            // always lists all ten masks.
            MapElem mapElem = new MapElem();
            for (int i = 0; i < m.size(); i++) {
                StringElem yes1 = new StringElem("Yes");
                mapElem.addChild((String) m.elementAt(i), yes1);
            }
            for (int i = 0; i < 10; i++) {
                if (!m.contains(_maskLabels.get(_maskNames[i]))) {
                    StringElem no1 = new StringElem("No");
                    mapElem.addChild((String) _maskLabels.get(_maskNames[i]), no1);
                }
            }
            result.put(device + ".configuration.trapSettings.ip.trapDestinations." + _indices.get(device) + ".mask", mapElem);
        }
        if (result.size() > 0) {
            // Each device contributes two keys, an address and a mask map, so the monitor waits
            // for twice the device count.
            monitor.incrementCalls(result.size());
            _conduit.setData(result, new SetDataListener() {

                public void setDataFailed(SetDataException e) {
                    monitor.setDataFailed(e);
                }

                public void setDataSucceeded(Vector v) {
                    monitor.setDataSucceeded(v);
                    // The parent reloads its list after a successful write, and for a new
                    // destination it also learns the address that was entered.
                    _parent.refresh();
                    if (_address.equals("0.0.0.0"))
                        _parent.applyPressed(_ipaddress.getText());
                }
            });
            monitor.finalCall();
        }
        // After a write the panel is back in a clean state, with both buttons disabled and no
        // pending changes.
        _cancel.setEnabled(false);
        _apply.setEnabled(false);
        _complete = false;
    }

    /**
     * Address document whose validity check also looks at the destinations the parent already
     * lists.
     */
    class IPDocument extends AddressDocument {

        private IPDocument() {

            super(true, false, false);
        }

        private boolean isValidAddress() {
            try {
                String newAddress = getText(0, getLength());

                if (!isValidIP())
                    return false;

                if (_address.equals("0.0.0.0")) {
                    if (newAddress.equals("0.0.0.0") || _parent.getDestinations().contains(newAddress))
                        return false;
                    else
                        return true;
                }


                if (newAddress.equals("0.0.0.0"))
                    return false;
                else if (!_parent.getDestinations().contains(newAddress))
                    return true;
                else if (!newAddress.equals(_address))
                    return false;
            }
            catch (BadLocationException e) {
                // If the text cannot be read, the address counts as invalid and Apply stays
                // disabled.
                return false;
            }
            return true;
        }
    }

}
