/*
 * Callback for a DownloadStatusPanel to tell a listener that its value has changed.
 */
package com.dranotia.clientui.device.download;

public interface DownloadStatusListener
{
   public void valueChanged(DownloadStatusPanel dsPanel);
}
