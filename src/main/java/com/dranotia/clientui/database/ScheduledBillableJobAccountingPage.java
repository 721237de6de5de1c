/*
 * Configures which printers the JobAccountingFromDisk service covers when its schedule runs, and
 * again when one of its schedules is removed. Both constructors pass the base page the service
 * name and a newline-separated capability string: two path/value/EQUAL triples joined by a
 * trailing AND. synchronize lets the base page synchronize first, then its monitor pushes the
 * run's printer selection to the service with a Configure Set call. The static onEventRemoved
 * reads every remaining schedule through ListSchedule and rewrites the service's selection so that
 * devices still used by other JobAccountingFromDisk schedules stay selected.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Scheduled page for configuring job accounting from disk.
 */
public class ScheduledBillableJobAccountingPage extends ScheduledDatabasePage {

    /**
     * Creates a scheduled billable accounting from disk page with empty data.
     * 
     * @param conduit
     *            The output conduit.
     */
    public ScheduledBillableJobAccountingPage(OutputConduit conduit) {
        // The second triple matches option names against Disk.*, so only printers meeting both
        // conditions are offered for selection.
        super(conduit, "JobAccountingFromDisk", "capabilities.storageManagement.Disk.jobAccounting\n"
                + "true\n" + "EQUAL\n" + "configuration.options.name.*.name\n" + "Disk.*\n" + "EQUAL\n" + "AND\n");
    }

    /**
     * Creates a scheduled billable accounting from disk page with preset data.
     * 
     * @param conduit
     *            The output conduit.
     * @param data
     *            The initial data.
     */
    public ScheduledBillableJobAccountingPage(OutputConduit conduit, MapElem data) {
        // Uses the same service name and capability string as the empty-data constructor; only the
        // preset data differs.
        super(conduit, "JobAccountingFromDisk", "capabilities.storageManagement.Disk.jobAccounting\n"
                + "true\n" + "EQUAL\n" + "configuration.options.name.*.name\n" + "Disk.*\n" + "EQUAL\n" + "AND\n", data);
    }

    /**
     * Initiates synchronization of the component in order to schedule the
     * service.
     * 
     * @param listener
     *            The synchronization listener.
     */
    public void synchronize(SynchronizationListener listener) {
        // The three label strings are the progress, success and error messages the monitor shows
        // for this service.
        super.synchronize(new SynchronizationMonitor(this, listener, _labels
                .getString("ConfiguringJobAccountingFromDisk"), _labels
                .getString("FinishedConfiguringJobAccountingFromDisk"), _labels
                .getString("ErrorConfiguringJobAccountingFromDisk")) {
            public void synchronizationFailed(VisualProxy component) {
                super.synchronizationFailed(component);
            }

            // Runs only after the base synchronization has succeeded, so getRunData already holds
            // the merged database and printer-selection values.
            public void synchronizationSucceeded(VisualProxy component) {
                MapElem typeData = new MapElem();
                Element printerSelection = getRunData().getChild("printerSelection");
                // A specific selection is sent as addDeviceIdList, which adds ids rather than
                // replacing them. For example, typeData [A, B] becomes Set printerSelection
                // {typeName addDeviceIdList, typeData [A, B]}, and devices chosen by other
                // schedules are left alone.
                if (printerSelection.getChild("typeName").stringValue().equals("all")) {
                    typeData.addChild("typeName", new StringElem("all"));
                    typeData.addChild("typeData", NullElem.getInstance());
                } else {
                    typeData.addChild("typeName", new StringElem("addDeviceIdList"));
                    typeData.addChild("typeData", printerSelection.getChild("typeData"));
                }
                MapElem setParameters = new MapElem();
                setParameters.addChild("name", new StringElem("printerSelection"));
                setParameters.addChild("data", typeData);
                try {
                    _conduit.callRule("CallService", new ListElem().add("JobAccountingFromDisk").add("Configure")
                            .add(new ListElem().add("Set").add(setParameters)));
                    // finalCall is reached only when callRule returns normally. A RuleException
                    // skips it and reports the component as failed instead.
                    finalCall();
                } catch (RuleException e) {
                    super.synchronizationFailed(component);
                }
            }
        });
    }

    /**
     * Called when the schedule for this service is removed.
     */
    public static void onEventRemoved(OutputConduit conduit, Element run) throws OutputConduitException {
        Element printerSelection = run.getChild("parameters").getChild("printerSelection");
        // When the removed schedule covered all devices, the selection cannot simply shrink, so it
        // is rebuilt from scratch out of the remaining schedules.
        if (printerSelection.getChild("typeName").stringValue().equals("all")) {
            boolean foundAllDevices = false;
            LinkedList absoluteIDs = new LinkedList();

            // Find all the remaining schedules
            Element sched = conduit.callMethod("serviceManager", "ListSchedule");
            ElementIterator schedIterator = sched.iterator();
            // The scan stops at the first remaining schedule that also selects all, since nothing
            // gathered after that point would change the result.
            while (schedIterator.hasNext() && foundAllDevices == false) {
                Element child = schedIterator.next();
                if (child.getChild("service").stringValue().equals("JobAccountingFromDisk") == true) {
                    // This is a JobAccountingFromDisk schedule, so move its
                    // printer selection over
                    Element schedPrinterSelection = child.getChild("parameters").getChild("printerSelection");
                    if (schedPrinterSelection.getChild("typeName").stringValue().equals("all") == true) {
                        foundAllDevices = true;
                    } else {
                        ElementIterator idIterator = schedPrinterSelection.getChild("typeData").iterator();
                        while (idIterator.hasNext()) {
                            String deviceId = idIterator.next().stringValue();
                            // Duplicate ids across schedules are collapsed, so remaining schedules
                            // [A, B] and [B, C] yield [A, C, B] in first-seen order.
                            if (absoluteIDs.contains(deviceId) == false) {
                                absoluteIDs.add(deviceId);
                            }
                        }
                    }
                }
            }

            MapElem printSelectionData = new MapElem();
            if (foundAllDevices == true) {
                printSelectionData.addChild("typeName", new StringElem("all"));
                printSelectionData.addChild("typeData", NullElem.getInstance());
            } else {
                // absoluteDeviceIdList replaces the whole selection with the union. If no
                // JobAccountingFromDisk schedule remains, the list is empty.
                printSelectionData.addChild("typeName", new StringElem("absoluteDeviceIdList"));
                ListElem typeData = new ListElem();
                for (Iterator i = absoluteIDs.iterator(); i.hasNext();) {
                    typeData.add(i.next());
                }
                printSelectionData.addChild("typeData", typeData);
            }

            MapElem setPrint = new MapElem();
            setPrint.addChild("name", new StringElem("printerSelection"));
            setPrint.addChild("data", printSelectionData);

            conduit.callRule("CallService", new ListElem().add("JobAccountingFromDisk").add("Configure").add(
                    new ListElem().add("Set").add(setPrint)));
        } else {
            // Start with all the IDs from the removed schedule
            LinkedList absoluteIDs = new LinkedList();
            ElementIterator idIterator = printerSelection.getChild("typeData").iterator();
            while (idIterator.hasNext()) {
                absoluteIDs.add(idIterator.next().stringValue());
            }

            // Find all the remaining schedules
            Element sched = conduit.callMethod("serviceManager", "ListSchedule");
            ElementIterator schedIterator = sched.iterator();
            // Scanning ends early once every candidate is known to still be in use, which also
            // saves iterations after a schedule selecting all empties the list.
            while (schedIterator.hasNext() && absoluteIDs.size() > 0) {
                Element child = schedIterator.next();
                if (child.getChild("service").stringValue().equals("JobAccountingFromDisk") == true) {
                    // This is a JobAccountingFromDisk schedule, remove its
                    // printers selection from the list
                    Element schedPrinterSelection = child.getChild("parameters").getChild("printerSelection");
                    // Another schedule covering all devices keeps every candidate in use, so
                    // nothing will be removed.
                    if (schedPrinterSelection.getChild("typeName").stringValue().equals("all") == true) {
                        // ALL devices. Clear the list.
                        absoluteIDs.clear();
                    } else {
                        // Remove all the devices associated with this schedule
                        // from the list
                        ElementIterator nextIDIterator = schedPrinterSelection.getChild("typeData").iterator();
                        while (nextIDIterator.hasNext()) {
                            String deviceId = nextIDIterator.next().stringValue();
                            if (absoluteIDs.contains(deviceId) == true) {
                                // Strips ids that a remaining schedule still selects. For example,
                                // removed [A, B, C] against a remaining schedule [B] leaves [A,
                                // C].
                                absoluteIDs.remove(deviceId);
                            }
                        }
                    }
                }
            }

            // If we are left with unique devices, then they need to be removed
            // from the service
            if (absoluteIDs.size() > 0) {
                MapElem removeSelection = new MapElem();
                removeSelection.addChild("typeName", new StringElem("removeDeviceIdList"));

                ListElem removeSelectionData = new ListElem();
                for (Iterator i = absoluteIDs.iterator(); i.hasNext();) {
                    removeSelectionData.add(i.next());
                }
                removeSelection.addChild("typeData", removeSelectionData);

                MapElem setPrint = new MapElem();
                setPrint.addChild("name", new StringElem("printerSelection"));
                setPrint.addChild("data", removeSelection);

                conduit.callRule("CallService", new ListElem().add("JobAccountingFromDisk").add("Configure").add(
                        new ListElem().add("Set").add(setPrint)));
            }
        }
    }
}
