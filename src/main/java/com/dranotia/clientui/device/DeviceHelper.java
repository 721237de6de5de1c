package com.dranotia.clientui.device;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.conduit.LocalConduit;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.MapElem;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to help determine whether a device is authorized
 * 
 */
public class DeviceHelper implements DataListener, SetDataListener {
    /**
     * Apache log object
     */
    private static final Log LOG = LogFactory.getLog(DeviceHelper.class);
    /**
     * The static instance of this class
     */
    private static final DeviceHelper INSTANCE = new DeviceHelper();
    /**
     * The list of devices allowed to print to this host
     */
    private Map _localConduitDevices;

    /**
     * Static and replaced on every getInstance call, so the single instance uses the conduit of
     * the most recent caller.
     */
    private static OutputConduit _conduit;

	/**
	 * Constructor
	 * 
	 */
	private DeviceHelper() {
        if (LOG.isTraceEnabled()) {
            LOG.trace("FolderHelper() - start"); //$NON-NLS-1$
        }

        // The authorized list arrives through dataUpdate. Until then _localConduitDevices is null.
        Vector requestVector = new Vector(1);
        requestVector.add("SessionBased.AuthorizedDeviceList");

        LocalConduit.getInstance().getData(requestVector, this);

        if (LOG.isTraceEnabled()) {
            LOG.trace("FolderHelper() - end"); //$NON-NLS-1$
        }
    }

    /**
     * Returns the static instance of this class.
     * 
     * @param conduit The output conduit to be used by the instance of this
     *        class
     * @return the static instance of this class
     */
    public static DeviceHelper getInstance(OutputConduit conduit) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("getInstance() - start/end"); //$NON-NLS-1$
        }

        _conduit = conduit;

        return INSTANCE;
    }

    /**
     * Returns the system name of the print server for the given device ID
     *   string
     * 
     * @return String The system name of the print server for the given          
     *   device ID string - OR - empty string if no connected device has a name
     * @throws OutputConduitException if MarkVision for JAVA is unable to
     *           communicate with the server.
     */
    public String getPrintServer(String deviceID) throws OutputConduitException {
        // Ids starting with "ps" already name a print server. Otherwise the last connected device
        // with a "name" wins: [{name: A}, {}, {name: B}] gives "B", and no named device gives "".
        String printServer = "";
        //First check to see if the ID is actually the ID of the printserver.
        // if not then look it up among the connected devices
        if (deviceID.startsWith("ps")) {
            printServer = deviceID;
        } else {
            ElementIterator iter = ((_conduit.getData(deviceID + ".connectedDevices")).iterator());
            Element element;

            while (iter.hasNext()) {

                element = iter.next();
                if (element.hasChild("name")) {
                    printServer = element.getChild("name").stringValue();
                }
            }
        }
        return printServer;
    }

    /**
     * Returns true if the device is authorized to print locally. False
     * otherwise.
     * 
     * @param deviceID The device id of the device.
     * @return Returns true if the device is authorized to print locally. False
     *         otherwise.
     * @throws OutputConduitException thrown when communication with markvision
     *           fails.
     */
    public boolean isAuthorized(String deviceID) throws OutputConduitException {
        String printServer = getPrintServer(deviceID);
        // The adapter's own state is checked first. The local list is consulted only when that is
        // false, and it is keyed by print server name.
        boolean authorized = ((BooleanElem) _conduit.getData(printServer + ".getAdapterAuthorizedState"))
                .booleanValue();

        if (!authorized) {
            authorized = _localConduitDevices != null && _localConduitDevices.containsKey(printServer);
        }

        return authorized;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranotia.clientui.DataListener#dataRequestFailed(com.dranotia.clientui.GetDataException)
     */
    public void dataRequestFailed(GetDataException e) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranotia.clientui.DataListener#dataUpdate(java.util.Hashtable)
     */
    public void dataUpdate(Hashtable data) {
        // The stored map is replaced only when the reply has AuthorizedDeviceList; otherwise the
        // previous value is kept.
        MapElem device = (MapElem) data.get("SessionBased.AuthorizedDeviceList");
        if (device.hasChild("AuthorizedDeviceList")) {
            _localConduitDevices = (Map) device.getChild("AuthorizedDeviceList").objectValue();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranotia.clientui.SetDataListener#setDataFailed(com.dranotia.clientui.SetDataException)
     */
    public void setDataFailed(SetDataException e) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dranotia.clientui.SetDataListener#setDataSucceeded(java.util.Vector)
     */
    public void setDataSucceeded(Vector succeededIds) {
        // Tells local listeners that an entry changed.
        LocalConduit.getInstance().notifyLocalEvent("modifiedLocalEntry");
    }

}
