package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStoreException;
import core.StringElem;

/**
 * Utility class that retreives values such as printserver id.
 * 
 */
public class ESFUtil {
    
    /**
     * Returns the connected device of a system using the <code>connectedDevices</code>
     * of the passed in deviceName.</p>
     * 
     * @param conduit
     * @param deviceName
     * @return String deviceName
     */
    public static String getConnectedPrintServer(OutputConduit conduit,
            String deviceName) {
        // Returns null when there are no connected devices, when none has a name child, or when
        // the lookup fails.
        String retVal = null;
        Element devs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(deviceName).append(".connectedDevices");
            devs = conduit.getData(sb.toString());
            if (devs.getNumChildren() == 0) {
                return retVal;
            } else {
                ElementIterator iter = devs.iterator();
                // The first entry that has a name child wins, and later entries are ignored.
                while (iter.hasNext()) {
                    Element elem = iter.next();
                    if (elem.hasChild("name")) {
                        retVal = elem.getChild("name").stringValue();
                        break;
                    }
                }
            }
        } catch (GetDataException e) {
            e.printStackTrace();
        }       
        return retVal;
    }
    
    /**
     * Returns the value of the ESF Framework is running on a System.</p>
     * 
     * @param conduit
     * @param deviceName
     * @return Element containing the string
     */
    
    public static Element getESFFrameworkVersion(OutputConduit conduit, String deviceName) {
        Element e = null;
        try {
            ListElem deviceList = new ListElem();
            String device = null;
        
        	// For names starting with "deviceFactory.devices.prt", the version is asked of the
        	// connected print server instead of the device itself.
        	if(deviceName.startsWith("deviceFactory.devices.prt"))
        		device =  getConnectedPrintServer(conduit, deviceName);
        	else
        		device = deviceName;

        	deviceList.add(new StringElem(device));
        	// Returns null when the method call fails.
        	e = conduit
            	.callMethod("leap", "getLeapFrameworkVersion", deviceList);
        } catch (MethodException me) {
            System.out.println("Exception during getESFFrameworkVersion() method calling : " + me);
        }
        return e;
     } 
       
    
    /**
     * Returns the IP Address of the device name passed in.</p>
     * 
     * @param conduit
     * @param deviceName
     * @return string containing the IP address
     */
    public static String getDeviceIP(OutputConduit conduit, String deviceName) {

    	String deviceIP = null;
        String address;
        ElementIterator ei = null;
        try {
            // Returns the first address entry that has an ipAddress child. Entries without one
            // throw ObjectStoreException and are skipped. Returns null when no entry qualifies or
            // the call fails.
            Element deviceAddessList = conduit.callMethod(deviceName,
            "getAddresses");
            ei = deviceAddessList.iterator();
            while (ei.hasNext()) {
                try {
                    Element deviceAddess = ei.next();
                    address = (deviceAddess.getChild("ipAddress")
                            .stringValue());
                    deviceIP = address;
                    return address;
                } catch (ObjectStoreException ose) {
                    /*
                     * No ipAddress on this entry, try the next one
                     */
                }
            }
        } catch (MethodException me) {
        }
        
        return deviceIP;

    }

    /**
     * Returns true if ESF framework version running on a device is 2 or
     * greater.</p>
     * 
     * @param ESFFrameworkVersion
     * @return boolean true if version is greater than 1.
     * @throws NumberFormatException
     */
    public static boolean isESFFrameworkVersion2OrAbove(
            Element ESFFrameworkVersion) {
        boolean result = false;
        // Only the leading digits are compared, so "10.1" reads as 10 and "2.5" as 2. An empty
        // string throws StringIndexOutOfBoundsException, and a non-digit first character throws
        // NumberFormatException.
        String version = ESFFrameworkVersion.stringValue();
	    if (leadingNumber(version) > 1) {
	    	result = true;
	    }
	    return result;
    }
    
    /**
     * Returns true if the version is 3 or higher </p>
     * 
     * @param solutionVersion
     * @return boolean true if version is greater than 2.
     * @throws NumberFormatException
     */
    public static boolean isSolutionVersion3OrAbove(
            String solutionVersion) {
        boolean result = false;
        // Only the leading digits count: "3.0" gives true and "12.0" gives true. The same
        // exceptions apply for empty or non-numeric input.
        if (leadingNumber(solutionVersion) > 2) {
            result = true;
        }
        return result;
    }

    private static int leadingNumber(String version) {
        int end = 1;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        return Integer.parseInt(version.substring(0, end));
    }
}
