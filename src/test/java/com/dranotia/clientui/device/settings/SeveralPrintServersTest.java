package com.dranotia.clientui.device.settings;

import static com.dranotia.clientui.device.settings.SettingsPageTest.*;
import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MDTextField;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings of the Settings menu for two print servers at once: the seeded print server ps1 and
 * the print server 127.0.0.23, a device here, on a copy of the server's data.
 */
public class SeveralPrintServersTest
{
  @BeforeClass
  public static void twoPrintServers() throws Exception
  {
    stopServer();
    startServer(file("two.txt", new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8")
        .replaceAll("\\[network\\.(ps3|prt3)\\]", "[deviceFactory.devices.$1]")).getPath());
  }

  @Test
  public void httpLinkAppliedToBothShowsOnEachAlone() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server 1", "ps3.standin");
    launch("Http");
    // the page of several devices, its address patterns those of the print server type
    waitFor(statusShows(frame, "Several devices are selected."));
    // each link's name and URL read "Edit here", and listen for the user's keys
    List fields = (List) waitFor(new Callable()
    {
      public Object call()
      {
        List fields = all(frame, MDTextField.class);
        return fields.size() == 12 && ((MDTextField) fields.get(11)).isIndeterminate() ? fields : null;
      }
    });
    // link 3's name and URL; a user's first key replaces "Edit here", the next ones follow it
    MDTextField name = (MDTextField) fields.get(4);
    MDTextField url = (MDTextField) fields.get(5);
    type(name, "L");
    type(name, "Lab");
    type(url, "h");
    type(url, "http://localhost/lab");
    // link 5's URL pasted over "Edit here" in one paste, link 6's name one key: each one edit
    type((MDTextField) fields.get(9), "http://localhost/pasted");
    type((MDTextField) fields.get(10), "Q");
    click(enabled(frame, "Apply"));
    waitFor(statusShows(frame, "Finished setting links"));

    String[] each = { "Print server 1", "ps3.standin" };
    for (int i = 0; i < each.length; i++)
    {
      selectDevices(frame, each[i]);
      launch("HomeTask");
      launch("Http");
      textField(frame, "Lab");
      textField(frame, "http://localhost/lab");
      textField(frame, "http://localhost/pasted");
      textField(frame, "Q");
    }
  }
}
