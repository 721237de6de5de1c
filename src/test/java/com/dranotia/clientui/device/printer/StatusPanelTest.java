package com.dranotia.clientui.device.printer;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import org.junit.Test;

/**
 * The status of the printers selected in the main window: each message with its location or
 * option, worded through Characteristic.
 */
public class StatusPanelTest
{
  @Test
  public void eachSelectedPrinterListsItsMessages() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Hall printer");
    launch("StatusOfPrinter");
    waitFor(found(frame, StatusPanel.class));
    waitFor(new java.util.concurrent.Callable()
    {
      public Object call()
      {
        return label(frame, "Paper jam - Tray 2") != null && label(frame, "Toner low - Black") != null
            && label(frame, "Ready") != null ? Boolean.TRUE : null;
      }
    });
  }
}
