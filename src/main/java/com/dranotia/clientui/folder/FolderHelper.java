package com.dranotia.clientui.folder;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleAdapter;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This helper handles requests regarding a folder.
 */
public class FolderHelper
{
    /**
     * Single shared instance; the constructor only traces.
     */
    private static final Log LOG = LogFactory.getLog(FolderHelper.class);
    private static final FolderHelper INSTANCE = new FolderHelper();
    private static OutputConduit _conduit;

    private FolderHelper()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("FolderHelper() - start/end");
        }
    }

    /**
     * This static method returns the only instance of this helper.
     * @param conduit The output conduit.
     * @return The instance of this helper.
     */
    public static FolderHelper getInstance(OutputConduit conduit)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getInstance() - start/end");
        }
        // Every call replaces the shared conduit, so all users of the instance act through the
        // conduit passed most recently.
        _conduit = conduit;
        return INSTANCE;
    }

    /**
     * This method returns a map of the devices that meet the provided filter in the provided folder.
     * @param folder The folder.
     * @param filter The filter.
     * @return The map of device link names to device names that meet the filter.
     * @throws OutputConduitException
     */
    public Map getCapableDeviceMap(String folder, String filter) throws OutputConduitException
    {
        MapElem map = new MapElem();
        map.addChild("folder", new StringElem(folder));
        map.addChild("filter", getCapabilityList(filter));
        // A temporary folder holding the devices in the folder that match the filter is built by
        // the CreateTempFolder rule, and its name is the target used from here on.
        String tmpFolder = _conduit.callRule("CreateTempFolder", new ListElem().add(map)).stringValue();
        Map deviceMap = new HashMap();
        try
        {
            Element deviceEnum = getDevicesInFolder(tmpFolder);
            for (ElementIterator iter = deviceEnum.iterator(); iter.hasNext();)
            {
                String device = iter.next().stringValue();
                // Keys are the device link names returned by getDevices and values are their getName
                // results; a repeated link name keeps the last name read.
                deviceMap.put(device, _conduit.callMethod(device, "getName", new ListElem()).stringValue());
            }
        }
        finally
        {
            // The temporary folder is destroyed once reading device names from it has ended.
            _conduit.callRule("DestroyTempFolder", new ListElem().add(tmpFolder), new RuleAdapter());
        }
        return deviceMap;
    }

    private Element getDevicesInFolder(String folder) throws MethodException
    {
        return _conduit.callMethod(folder, "getDevices", ListElem.EMPTY_LIST);
    }

    private ListElem getCapabilityList(String filter)
    {
        ListElem capabilityList = new ListElem();
        // Each line of the filter is one capability; split drops trailing empty strings, so
        // "a\nb\n" gives two entries.
        String[] capabilities = filter.split("\n");
        for (int i = 0; i < capabilities.length; i++)
        {
            capabilityList.add(capabilities[i]);
        }
        return capabilityList;
    }
}
