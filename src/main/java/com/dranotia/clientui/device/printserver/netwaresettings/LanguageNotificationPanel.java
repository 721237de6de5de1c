/*
 * Shows a combo box for choosing the notification language of one target, or of several targets
 * joined by ";", and writes the choice back through the output conduit. For a single target the
 * language list is requested from the conduit, and the reply in dataUpdate triggers a second
 * request for the current language, which is then selected. For several targets the list comes
 * from the characteristics keys instead, with no current value loaded. A user selection sets a
 * "Changed" client property and raises a dirty event. synchronize then writes the selection to
 * every target, clears the marker and raises a clean event.
 */
package com.dranotia.clientui.device.printserver.netwaresettings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.SortedComboBoxModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class LanguageNotificationPanel extends MVPanel implements DataListener, ItemListener {

    /**
     * One device name, or several separated by ";"; the presence of ";" picks how the list is
     * loaded and how many keys synchronize writes.
     */
    String _target;
    MVPComboBox _languageCombo;

    /**
     * Renders each raw language value as a localized label by looking up a characteristics key
     * built from the value, then the label text for that key.
     */
    class LabelRenderer extends DefaultListCellRenderer {

        public LabelRenderer() {
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            if (value == null) {
                // Passing false for cellHasFocus keeps the focus border off every cell.
                return (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, false);
            }
            if (value instanceof String) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, false);
                try {
                    // If any step of the lookup throws NullPointerException, the label keeps the
                    // raw value text that the default renderer already set.
                    label.setText(VisualProxy._labels.getString(VisualProxy._charac.getValue("PrintServer.configuration.netwareSettings.pserverMode.notifyLanguage-Options." + value.toString())));
                }
                catch (NullPointerException ex) {
                }
                return label;
            }
            else {
                // Only null or String values are expected; anything else yields no renderer
                // component.
                return null;
            }
        }

    }

    public LanguageNotificationPanel(OutputConduit outputConduit, Hashtable languageData) {

        super(outputConduit);
        _target = (String) languageData.get("Target");
        setLayout(new BorderLayout());


        _languageCombo = new MVPComboBox(new SortedComboBoxModel());
        this.add(_languageCombo, BorderLayout.CENTER);
        _languageCombo.addItemListener(this);
        _languageCombo.setRenderer(new LabelRenderer());

        if (_target.indexOf(";") == -1) {
            // The reply arrives asynchronously in dataUpdate, which also requests the current
            // language once the list is filled.
            _conduit.getData(_target + ".configuration.netwareSettings.supportedLanguages", this);
        }
        else {
            SortedComboBoxModel langModel = (SortedComboBoxModel) _languageCombo.getModel();
            try {
                // With several targets no single device list applies, so the option keys from the
                // characteristics are used.
                Enumeration langs = _charac.getKeys("PrintServer.configuration.netwareSettings.pserverMode.notifyLanguage-Options");
                while (langs.hasMoreElements()) {
                    langModel.addItem(langs.nextElement());
                }
            }
            catch (Exception e) {
                // Fallback list used when reading the keys throws.
                String[] languages = new String[]{"Italian", "French", "German", "Swedish", "Spanish", "Danish", "Norwegian", "Dutch", "English", "Finnish", "Portugese", "Katakana", "Russian", "Polish", "Czech", "Hungarian", "Turkish"};
                for (int i = 0; i < languages.length; i++) {
                    langModel.addItem(languages[i]);
                }
            }
        }
    }

    public void itemStateChanged(ItemEvent e) {
        // This marker is what makes synchronize() write anything. synchronize() clears it once written.
        _languageCombo.putClientProperty("Changed", new Object());
        // The dirty event lets the enclosing view know there are unsaved changes.
        eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }

    public void dataUpdate(Hashtable h) {

        if (h.containsKey(_target + ".configuration.netwareSettings.supportedLanguages")) {
            SortedComboBoxModel langModel = (SortedComboBoxModel) _languageCombo.getModel();
            ElementIterator iter = ((ListElem) h.get(_target + ".configuration.netwareSettings.supportedLanguages")).iterator();
            while (iter.hasNext()) {
                langModel.addItem(iter.next().stringValue());
            }

            // Requested only after the items exist, so that the later setSelectedItem can match
            // one of them.
            _conduit.getData(_target + ".configuration.netwareSettings.pserverMode.notifyLanguage", this);
        }

        if (h.containsKey(_target + ".configuration.netwareSettings.pserverMode.notifyLanguage")) {

            Element contact = (Element) h.get(_target + ".configuration.netwareSettings.pserverMode.notifyLanguage");
            String language = contact.stringValue();

            // Detaching the listener stops this programmatic selection from setting "Changed" or
            // raising a dirty event.
            _languageCombo.removeItemListener(this);
            _languageCombo.setSelectedItem(language);
            _languageCombo.addItemListener(this);


        }
        // The combo's content changed, so the panel is laid out and repainted again on the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LanguageNotificationPanel.this.invalidate();
                LanguageNotificationPanel.this.revalidate();
                LanguageNotificationPanel.this.repaint();
            }
        });
    }

    /**
     * Failures are ignored, and the combo stays as it was.
     */
    public void dataRequestFailed(GetDataException e) {
    }

    public void synchronize(SynchronizationListener sl) {

        SynchronizationMonitor monitor = new SynchronizationMonitor(this, sl);

        if (_languageCombo.getClientProperty("Changed") != null) {
            StringTokenizer st = new StringTokenizer(_target, ";");
            // One key per target, for example "A;B" yields "A.configuration…notifyLanguage" and
            // "B.configuration…notifyLanguage", both set to the same selection.
            Hashtable languageData = new Hashtable(st.countTokens());
            while (st.hasMoreTokens()) {
                languageData.put(st.nextToken() + ".configuration.netwareSettings.pserverMode.notifyLanguage", new StringElem(_languageCombo.getSelectedItem().toString()));
            }
            // The monitor expects one completion per key written.
            monitor.incrementCalls(languageData.size());
            _conduit.setData(languageData, monitor);
            _languageCombo.putClientProperty("Changed", null);
        }
        // finalCall runs even when nothing was written, so the listener is notified in every case.
        monitor.finalCall();
        eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
    }
}
