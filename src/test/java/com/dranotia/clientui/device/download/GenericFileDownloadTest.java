package com.dranotia.clientui.device.download;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Sending files to devices with the wizard of the main window's menu: files, then devices, then
 * protocol.
 */
public class GenericFileDownloadTest
{
  @Test
  public void twoFilesAreSentToTwoDevicesAndStayOnTheServerForTheNextTime() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    launch("GenericFileDownload");
    final Window wizard = wizard();
    load(wizard, file("job1.prn", "first job"));
    load(wizard, file("job2.prn", "second job"));

    // an empty file is refused with the code's own message
    press(button(wizard, "Load"));
    choose(file("empty.prn", ""));
    waitFor(logs(frame, "Invalid file size: empty.prn"));

    final JList files = (JList) find(find(wizard, DownloadStatusPanel.class), JList.class);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        files.setSelectionInterval(0, files.getModel().getSize() - 1);
      }
    });
    press(button(wizard, "Move selected item right"));
    waitFor(cell(wizard, "job2.prn"));
    press(button(wizard, "Next"));

    chooseDevices(wizard, "Office printer", "Print server 1");
    // the protocol step starts on FTP
    press(button(wizard, "Next"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(button(wizard, "Finish").isEnabled());
      }
    });
    press(button(wizard, "Finish"));
    waitFor(logs(frame, "Finished downloading generic files"));
    Window status = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(StatusFeedbackDialog.class, javax.swing.JTable.class);
      }
    });
    press(button(status, "Close"));

    // the server keeps the files for the next time
    launch("GenericFileDownload");
    Window again = wizard();
    listed(again, "job1.prn");
    listed(again, "job2.prn");
  }

  static Window wizard() throws Exception
  {
    return (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(Window.class, GenericFileDownloadPage.class);
      }
    });
  }

  /** Loads the file onto the server with the Load button and waits for it to be listed. */
  static void load(final Window wizard, final File file) throws Exception
  {
    press(button(wizard, "Load"));
    choose(file);
    listed(wizard, file.getName());
  }

  /** Waits for the wizard's list of the server's files to list the file. */
  static void listed(final Window wizard, final String file) throws Exception
  {
    waitFor(new Callable()
    {
      public Object call()
      {
        JList list = (JList) find(find(wizard, DownloadStatusPanel.class), JList.class);
        for (int i = 0; list != null && i < list.getModel().getSize(); i++)
        {
          if (file.equals(list.getModel().getElementAt(i)))
          {
            return list;
          }
        }
        return null;
      }
    });
  }
}
