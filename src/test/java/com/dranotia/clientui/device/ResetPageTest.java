/*
 * Checks that Reset printers on the devices selected in the main window asks for confirmation
 * before the reset is logged, that once Confirm device reset is turned off in the personal
 * settings the reset goes ahead with no question, and that Refresh print servers logs the print
 * server's refresh.
 */
package com.dranotia.clientui.device;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;

import org.junit.Test;

/**
 * Reset and refresh of the devices selected in the main window.
 */
public class ResetPageTest
{
  @Test
  public void resetsPrintersOnceConfirmedOrAtOnceAndRefreshesPrintServers() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Print server");
    launch("ResetDevices");
    press(enabled(frame, "Reset printers"));
    assertTrue(message().indexOf("Reset the selected devices?") >= 0);
    closeMessage();
    waitFor(logs(frame, "Finished resetting Office printer."));

    // without the confirmation (a personal setting) the reset starts at once
    Window settings = launchWindow("PersonalSettings", ResetPageAux.class);
    click(enabled(settings, "Confirm device reset"));
    click(button(settings, "Ok"));
    launch("HomeTask");
    launch("ResetDevices");
    press(enabled(frame, "Reset printers"));
    // The count of 2 takes in the line logged by the first reset as well as this one.
    waitFor(logs(frame, "Finished resetting Office printer.", 2));

    launch("RefreshDevices");
    press(enabled(frame, "Refresh print servers"));
    waitFor(logs(frame, "Finished refreshing Print server 1."));
  }
}
