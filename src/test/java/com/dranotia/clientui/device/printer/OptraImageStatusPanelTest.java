package com.dranotia.clientui.device.printer;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertEquals;

import com.dranotia.markvision.MarkVisionFrame;
import com.dranotia.util.MVPLabel;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The scanner, fax and copier lines of an MFP, each state worded through Core OptraImageStatus.
 * The words have no label texts yet, so MVPLabel hides them: the test reads the text it holds.
 */
public class OptraImageStatusPanelTest
{
  @Test
  public void scannerFaxAndCopierStatesOfTheMfp() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("MFPStatus");
    final OptraImageStatusPanel panel = (OptraImageStatusPanel) waitFor(found(frame, OptraImageStatusPanel.class));
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        return text(panel._copy).startsWith("Copier") ? Boolean.TRUE : null;
      }
    });
    assertEquals("Scanner: Scanner idle", text(panel._scanner));
    // its print server reports no fax
    assertEquals("Fax: Unknown", text(panel._fax));
    assertEquals("Copier: Copier busy", text(panel._copy));
  }

  static String text(MVPLabel label) throws Exception
  {
    Field text = MVPLabel.class.getDeclaredField("_unformattedLabelText");
    text.setAccessible(true);
    return String.valueOf(text.get(label));
  }
}
