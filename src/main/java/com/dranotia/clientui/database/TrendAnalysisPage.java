package com.dranotia.clientui.database;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStoreException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * TrendAnalysis consists of a database panel, device status checkbox, and help
 * button.
 * 
 */
public class TrendAnalysisPage extends DatabasePanelWithPS {
    /** Check box used for controlling device status alerts. */
    MVPCheckBox _alerts;

    /** Panel to hold device status controls. */
    JPanel _alertsPanel;

    /** Button used to display device alerts help. */
    MVPHelpButton _alertsHelpButton;

    /**
     * Creates an instance of the TrendAnalysisPage.
     * 
     * @param conduit
     *            The output conduit.
     */
    public TrendAnalysisPage(OutputConduit conduit) {
        // Compares capabilities.jobAccounting to the token "TRUE", written in upper case here.
        super(conduit, "JobAccounting", "capabilities.jobAccounting\n" + "TRUE\n" + "EQUAL\n");

        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(2, 1));
        panel.setBackground(Color.white);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

        // Add the device status alert controls
        _alertsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _alertsPanel.setBackground(Color.white);
        _alerts = new MVPCheckBox("DeviceStatusAlerts");
        _alerts.setBackground(Color.white);
        _alerts.addActionListener(this);
        // Starts disabled. setEnabled enables it only while a database other than DISPLAY_NONE is
        // chosen.
        _alerts.setEnabled(false);
        _alertsHelpButton = new MVPHelpButton(_alerts, "DeviceStatusAlert");
        _alertsHelpButton.setBackground(Color.white);
        _alertsPanel.add(_alerts);
        _alertsPanel.add(_alertsHelpButton);
        panel.add(_alertsPanel);

        // Message text
        JLabel messageText = new JLabel(_labels.getString("BillableJobAccountingMessage"));
        messageText.setFont(FontFactory.getInstance().deriveFont(messageText.getFont(), Font.BOLD));
        messageText.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0),
                messageText.getBorder()));
        panel.add(messageText);

        add(panel, BorderLayout.SOUTH);
    }

    /**
     * Returns the page title.
     */
    public String getTitle() {
        return _labels.getString("JobAccounting");
    }

    /**
     * Enables or disables the component and its children.
     * 
     * @param enabled
     *            Whether the component is enabled or not.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Device status alerts are written through the chosen database writer, so they cannot be
        // enabled when no database is selected.
        _alerts.setEnabled(enabled && !_databaseName.equals(DISPLAY_NONE));
    }

    /**
     * Called after the initialize has returned from the server.
     */
    protected void onInitialize() throws OutputConduitException {
        // Determine which printers are using job accounting
        MapElem printerSelection = new MapElem();
        printerSelection.addChild("name", new StringElem("allDevices"));
        printerSelection.addChild("data", NullElem.getInstance());

        // Asks the JobAccounting service which devices are active. The reply either sets "all" or
        // has one child per serial number.
        Element response = _conduit.callRule("CallService", new ListElem().add("JobAccounting").add("Configure").add(
                new ListElem().add("Is Active").add(printerSelection)));
        if (response.hasChild("all") && response.getChild("all").booleanValue()) {
            _selectedPrinters = "all";
        } else {
            _selectedPrinters = "";
            for (Enumeration it = response.getChildNames(); it.hasMoreElements();) {
                String serialNumber = (String) it.nextElement();
                // Builds a ";" separated list of active serials and skips the "all" key. Example:
                // A "true", B "false", C "true" gives "A;C".
                if (!serialNumber.equals("all") && response.getChild(serialNumber).stringValue().equals("true")) {
                    _selectedPrinters = _selectedPrinters + (_selectedPrinters.length() > 0 ? ";" : "")
                            + serialNumber;
                }
            }
        }
        // The panel is refreshed through invokeLater, so the Swing update runs on the event
        // dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _printerPanel.refresh(_selectedPrinters);
            }
        });

        // Determine if this service is using device status alerts
        // configuration.
        try {
            MapElem parameters = new MapElem();
            parameters.addChild("name", new StringElem("writerData"));
            // Fails if no writer parameters are configured
            _conduit.callRule(
                    "CallService",
                    new ListElem().add("DeviceStatus").add("Configure").add(
                            new ListElem().add("Get").add(parameters))).getChild("writerParams");

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The listener is detached around setSelected, so restoring the saved state is
                    // not handled as a user change.
                    _alerts.removeActionListener(TrendAnalysisPage.this);
                    _alerts.setSelected(true);
                    _alerts.addActionListener(TrendAnalysisPage.this);
                }
            });
        } catch (ObjectStoreException e) {
            // Device status alerts currently are not being used, so just
            // leave the checkbox deselected
        } catch (OutputConduitException e) {
            // Device status alerts currently are not being used, so just
            // leave the checkbox deselected
        }
    }

    /**
     * Synchronizes the configured data.
     * 
     * @param monitor
     *            The synchronization monitor.
     */
    protected void onSynchronize(SynchronizationMonitor monitor) {
        // Job accounting gets the printer list only when a database is chosen. Otherwise its
        // selection is set to "none".
        if (!_databaseName.equals(DISPLAY_NONE)) {
            synchronizeSelected(monitor, "JobAccounting");
        } else {
            synchronizeUnselected(monitor, "JobAccounting");
        }

        // Synchronize the device status alerts
        if (!_databaseName.equals(DISPLAY_NONE) && _alerts.isSelected()) {
            try {
                // Test the writer configuration before setting it
                monitor.incrementCalls();
                ListElem params = new ListElem();
                params.add("Test");

                MapElem writerData = new MapElem();
                writerData.addChild("name", new StringElem("writerData"));

                MapElem data = new MapElem();
                DatabasePanel.DatabaseDriver driver = (DatabasePanel.DatabaseDriver) _databaseDrivers.get(_databaseName);
                data.addChild("writerName", new StringElem(driver.getWriter()));

                MapElem writerParams = new MapElem();
                writerParams.addChild("type", new StringElem(_databaseType));
                if (driver.hasUrl()) {
                    writerParams.addChild("url", new StringElem(_url.getText()));
                    writerParams.addChild("userId", new StringElem(_userId.getText()));
                    writerParams.addChild("dbDriverClassName", new StringElem(driver.getDriverClass()));
                    String temp = String.valueOf(_password.getPassword());
                    // The placeholder means the user left the field unchanged, so the password
                    // loaded at start is sent.
                    writerParams.addChild("userPassword", new StringElem(temp
                            .equals(PASSWORD_PLACEHOLDER) ? _initialPassword : temp));
                } else if (driver.hasDirectory()) {
                    writerParams.addChild("directory", new StringElem(_directory.getText()));
                }
                data.addChild("writerParams", writerParams);
                writerData.addChild("data", data);
                params.add(writerData);

                ListElem callParams = new ListElem().add("DeviceStatus").add("Configure").add(params);
                Element result = _conduit.callRule("CallService", callParams);
                // An ERROR state is turned into a RuleException, so it takes the same failure path
                // and Set is not attempted.
                if (result.getChild("state").stringValue().equals("ERROR")) {
                    throw new RuleException("Configure", params, new Exception());
                }

                // The test succeeded, so set the writer configuration

                params.setChild(0, new StringElem("Set"));
                // Sent with the monitor, so its outcome is tracked by the count taken at the start
                // of this block.
                _conduit.callRule("CallService", callParams, monitor);
            } catch (RuleException e) {
                monitor.ruleFailed(e);
                // Reason 5 carries the DatabaseNotFound message, formatted with the page title and
                // database name.
                eventOccurred(this, MessageFormat.format(_labels.getString("DatabaseNotFound"), new Object[] {
                        getTitle(), _databaseName }), MVEventListener.EVENT_ERRORMESSAGE);
            }
            // The DeviceStatus printer selection is set even when the writer test or Set failed.
            synchronizeSelected(monitor, "DeviceStatus");
        } else {
            // Without a database or with alerts off, the writer data is cleared with an empty map
            // and the selection set to "none".
            MapElem writerData = new MapElem();
            writerData.addChild("name", new StringElem("writerData"));
            writerData.addChild("data", new MapElem());
            monitor.incrementCalls();
            _conduit.callRule("CallService",
                    new ListElem().add("DeviceStatus").add("Configure").add(
                            new ListElem().add("Set").add(writerData)), monitor);
            synchronizeUnselected(monitor, "DeviceStatus");
        }
    }

    /**
     * synchronizeSelected is a helper method which sets the printer list for
     * the specified service.
     * 
     * @param monitor
     *            The synchronization monitor.
     * @param serviceType
     *            The service being configured.
     */
    private void synchronizeSelected(SynchronizationMonitor monitor, String serviceType) {
        MapElem typeData = new MapElem();
        // The "all" selection is sent with null typeData. Otherwise the ";" list is split: "A;C"
        // gives [A, C], and an empty string gives an empty list.
        if (_selectedPrinters.equals("all")) {
            typeData.addChild("typeName", new StringElem("all"));
            typeData.addChild("typeData", NullElem.getInstance());
        } else {
            typeData.addChild("typeName", new StringElem("absoluteDeviceIdList"));
            ListElem idList = new ListElem();
            for (StringTokenizer tmp = new StringTokenizer(_selectedPrinters, ";"); tmp.hasMoreTokens();) {
                idList.add(tmp.nextToken());
            }
            typeData.addChild("typeData", idList);
        }

        MapElem selectData = new MapElem();
        selectData.addChild("name", new StringElem("printerSelection"));
        selectData.addChild("data", typeData);
        // Every call made with the monitor is counted first, so the monitor knows how many results
        // to expect.
        monitor.incrementCalls();
        _conduit.callRule("CallService",
                new ListElem().add(serviceType).add("Configure").add(new ListElem().add("Set").add(selectData)),
                monitor);
    }

    /**
     * synchronizeUnselected is a helper method which clears the printer
     * selection for the specified service.
     * 
     * @param monitor
     *            The synchronization monitor.
     * @param serviceType
     *            The service being configured.
     */
    private void synchronizeUnselected(SynchronizationMonitor monitor, String serviceType) {
        MapElem emptyData = new MapElem();
        // The "none" selection clears the service's printers and always carries null typeData.
        emptyData.addChild("typeName", new StringElem("none"));
        emptyData.addChild("typeData", NullElem.getInstance());

        MapElem selectData = new MapElem();
        selectData.addChild("name", new StringElem("printerSelection"));
        selectData.addChild("data", emptyData);
        monitor.incrementCalls();
        _conduit.callRule("CallService",
                new ListElem().add(serviceType).add("Configure").add(new ListElem().add("Set").add(selectData)),
                monitor);
    }
}
