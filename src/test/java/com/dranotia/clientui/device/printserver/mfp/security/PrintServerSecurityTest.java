/*
 * Drives the security pages of a print server through the client: an empty Kerberos file is
 * refused and a non-empty one imported and viewed, and an SSL certificate is imported and then
 * deleted. Results are read from message dialogs and the main window's log.
 */
package com.dranotia.clientui.device.printserver.mfp.security;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * The Kerberos and SSL files of the MFP behind the print server selected in the main window.
 */
public class PrintServerSecurityTest
{
  @Test
  public void kerberosFileIsImportedAndViewedAndSslFileDeleted() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("PrintServerKerberos");
    Component page = (Component) waitFor(found(frame, KerberosSetup.class));
    // an empty file is not imported
    press(button(page, "Browse"));
    // Browse takes the chosen file, which is empty; indexOf lets the message carry more text
    // around the expected words.
    choose(file(""));
    assertTrue(message().indexOf("Blank Kerberos file not imported") >= 0);
    closeMessage();
    type((JTextField) find(page, JTextField.class), file("[realms]").getPath());
    click(enabled(page, "Apply"));
    waitFor(logs(frame, "Successfully imported"));
    // the import takes effect when the printers behind the print server are reset
    waitFor(logs(frame, "Finished resetting Office printer."));
    press(enabled(page, "View"));
    waitFor(new Callable()
    {
      public Object call()
      {
        return showing(KerberosSetup.ViewDialog.class, javax.swing.JTextArea.class);
      }
    });

    launch("PrintServerSSL");
    page = (Component) waitFor(found(frame, SSLSetup.class));
    type((JTextField) find(page, JTextField.class), file("certificate").getPath());
    click(enabled(page, "Apply"));
    // The Kerberos import above logged the same words, so the wait asks for them with a count of
    // 2.
    waitFor(logs(frame, "Successfully imported", 2));
    press(enabled(page, "Delete SSL"));
    message();
    closeMessage();
    waitFor(logs(frame, "Deleted successfully"));
    // page is reassigned, so a final copy is needed for the callable below to compare against.
    final Component deleted = page;
    launch("HomeTask");
    launch("PrintServerSSL");
    final Component again = (Component) waitFor(new Callable()
    {
      public Object call()
      {
        // Returning null while the old page is still found keeps the wait going, so the check
        // below runs on the page read after the deletion.
        Component found = find(frame, SSLSetup.class);
        return found == deleted ? null : found;
      }
    });
    // the page read again finds no certificate: it turns off View and Delete, which it shows on
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(!button(again, "Delete SSL").isEnabled());
      }
    });
  }

  @Test
  public void anEmptyFileTypedAsThePathIsNotImported() throws Exception
  {
    MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Print server");
    launch("PrintServerKerberos");
    Component page = (Component) waitFor(found(frame, KerberosSetup.class));
    // An empty file given as a typed path: Kerberos reports it blank, while SSL only reports a
    // failed import.
    type((JTextField) find(page, JTextField.class), file("").getPath());
    click(enabled(page, "Apply"));
    waitFor(logs(frame, "Blank Kerberos file not imported"));

    launch("PrintServerSSL");
    page = (Component) waitFor(found(frame, SSLSetup.class));
    type((JTextField) find(page, JTextField.class), file("").getPath());
    click(enabled(page, "Apply"));
    waitFor(logs(frame, "Failed to import"));
  }

  /** @return a new file holding the text */
  static File file(String text) throws Exception
  {
    // createTempFile gives a fresh name on each call, and the writer is closed before the path is
    // returned so the text is on disk.
    File file = File.createTempFile("security", ".txt");
    FileWriter writer = new FileWriter(file);
    writer.write(text);
    writer.close();
    return file;
  }
}
