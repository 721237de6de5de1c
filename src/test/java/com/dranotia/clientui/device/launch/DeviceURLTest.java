package com.dranotia.clientui.device.launch;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.MarkVisionFrame;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * A device's own web page opens in the browser of the browser setting, here a script that only
 * notes the address.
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
    press((AbstractButton) waitFor(new Callable()
    {
      public Object call()
      {
        AbstractButton launch = button(frame, "Launch");
        return launch != null && launch.isEnabled() ? launch : null;
      }
    }));
    assertEquals("http://127.0.0.11", opened(browser));
  }
}
