/*
 * Callback interface with a single no-argument capability notification.
 */
package com.dranotia.clientui.device;

public interface CapabilityListener {
  public void capabilityEvent();
}
