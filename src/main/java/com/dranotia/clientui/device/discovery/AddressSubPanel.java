/*
 * Defines what each address entry panel provides, so the container can read, fill, validate, focus
 * and flag errors on whichever is active.
 */
package com.dranotia.clientui.device.discovery;

import core.Element;

public interface AddressSubPanel 
{
  public Element getAddressInfo();
  public boolean isAddressValid();
  public boolean isAddressValidInclude();
  public boolean isAddressValidExclude();
  public void setAddressInfo(Element address);
  public void takeFocus();
  public void setError(String errorMsg,boolean bFatal);
}
