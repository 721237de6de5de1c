package com.dranotia.clientui.device.launch;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.MarkVisionFrame;

import core.ListElem;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;

import org.junit.Test;

import purple.CoreServiceFactory;

/**
 * A device's own web page opens in the browser of the browser setting, here a script that only
 * notes the address: over http, or https once the device is locked down.
 */
public class DeviceURLTest
{
  @Test
  public void launchOpensTheDevicesAddressInTheBrowser() throws Exception
  {
    File browser = browser();
    useBrowser(browser);
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("EmbeddedWebPage");
    press(launchButton(frame));
    assertEquals("http://127.0.0.11", opened(browser));

    // a locked-down device's page is opened over https
    CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("")
        .callMethod("deviceFactory.devices.prt1._security", "lockdown", new ListElem());
    press(launchButton(frame));
    assertEquals("https://127.0.0.11", opened(browser));
  }

  static AbstractButton launchButton(final MarkVisionFrame frame) throws Exception
  {
    return (AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        AbstractButton launch = button(frame, "Launch");
        return launch != null && launch.isEnabled() ? launch : null;
      }
    });
  }
}
