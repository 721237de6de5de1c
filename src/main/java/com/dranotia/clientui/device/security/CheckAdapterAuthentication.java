/*
 * Decides whether a device is authenticated by reading its getDeviceAuthenticationState flag
 * through the conduit. Types after the 22-character prefix that start with "prtSnmp" are not
 * queried; other "prt" types are checked through a connected device, and all others through the
 * device itself.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.OutputConduit;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.MapElem;

public class CheckAdapterAuthentication
{

  /**
   * Initially false and kept between calls.
   */
  boolean authenticated               = false;

  public boolean isAuthenticated(OutputConduit conduit, String device)
  {
    String physicalDevice = new String();
    if (device != null && !device.equals(""))
    {
      // skip the fixed-length prefix to get at the device type
      String checkType = device.substring(22);
      if (!checkType.startsWith("prtSnmp"))
      {
        // physicalDevice becomes the name of the last MapElem in connectedDevices; a read failure
        // returns false.
        if (checkType.startsWith("prt"))
        {

          try
          {
            ElementIterator elementIterator = conduit
                .getData(device + ".connectedDevices").iterator();
            while (elementIterator.hasNext())
            {
              Element element = elementIterator.next();
              if (element instanceof MapElem)
              {
                physicalDevice = element.getChild("name").stringValue();
              }
            }
          }
          catch (Exception e)
          {
            authenticated = false;
            return authenticated;
          }
        }
        else
        {
          physicalDevice = device;
        }
        // On failure the device is reported as not authenticated.
        try
        {
          // Any failure, including a non-boolean result, sets false.
          authenticated = ((BooleanElem) conduit
              .getData(physicalDevice + ".getDeviceAuthenticationState"))
              .booleanValue();
        }
        catch (Exception e)
        {
          authenticated = false;
        }
      }
    }
    return authenticated;
  }
}
