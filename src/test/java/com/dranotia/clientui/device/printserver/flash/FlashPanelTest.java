package com.dranotia.clientui.device.printserver.flash;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Print-server firmware from the main window: a firmware file is uploaded, chosen and flashed
 * to the selected print server, whose firmware level then shows the file's.
 */
public class FlashPanelTest
{
  @Test
  public void uploadedFirmwareFlashesThePrintServerWhoseNewLevelShowsWhenReopened() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server 1");
    launch("FirmwareDownload");
    FlashPanel panel = upload(frame, "ps-2.0.fls", "firmware");
    waitFor(cell(panel, "ps-1.0"));

    press(button(panel, "Start"));
    waitFor(logs(frame, "Flash update successful: Print server 1"));
    waitFor(cell(panel, "ps-2.0"));

    launch("HomeTask");
    launch("FirmwareDownload");
    waitFor(cell((FlashPanel) waitFor(found(frame, FlashPanel.class)), "ps-2.0"));
  }

  @Test
  public void anEmptyFirmwareFileIsReportedInvalid() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server 1");
    launch("FirmwareDownload");
    FlashPanel panel = upload(frame, "empty.fls", "");
    press(button(panel, "Start"));
    waitFor(logs(frame, "Flash file is invalid: Print server 1"));
  }

  /**
   * Uploads a firmware file of the name and content with New File, and waits for it to be
   * chosen for the print server.
   * @return the firmware page
   */
  static FlashPanel upload(Component frame, String name, String content) throws Exception
  {
    final FlashPanel panel = (FlashPanel) waitFor(found(frame, FlashPanel.class));
    File file = file(name, content);
    final JComboBox files = ((FlashPanel.FileSelectionPanel) waitFor(found(panel, FlashPanel.FileSelectionPanel.class)))._files;
    press(button(panel, "New file"));
    choose(file);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(file.getName().equals(files.getSelectedItem()) && button(panel, "Start").isEnabled());
      }
    });
    return panel;
  }
}
