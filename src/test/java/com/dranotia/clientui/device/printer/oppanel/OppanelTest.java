package com.dranotia.clientui.device.printer.oppanel;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * The remote operator panels of the selected printers: the family's panel, or GenericSNMP for a
 * printer without one. A button goes to the printer, and the display shows what it sends back.
 */
public class OppanelTest
{
  @Test
  public void familyPanelSendsAButtonAndShowsTheDisplayTheDeviceSends() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Hall printer");
    launch("OperatorPanel");
    final OptraT2Line panel = (OptraT2Line) waitFor(found(frame, OptraT2Line.class));
    waitFor(found(frame, GenericSNMP.class));
    waitFor(display(panel, "Ready\n"));

    // the buttons: previous, next, select, return, go, stop
    Vector buttons = new Vector();
    collect(panel, buttons);
    press((AbstractButton) buttons.get(1));
    waitFor(display(panel, "Ready\nPaper Menu"));

    launch("HomeTask");
    launch("OperatorPanel");
    waitFor(display((OptraT2Line) waitFor(found(frame, OptraT2Line.class)), "Ready\nPaper Menu"));
  }

  @Test
  public void realPanelShowsADisplayTextOfOneLine() throws Exception
  {
    // the Hall printer's panel data as a real panel gives it: its display text, here one line
    stopServer();
    startServer(file("real.txt", new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8")
        .replace("OppanelLEDs = []", "remoteOpPanel.panelData.real.lcd.text = Ready\nOppanelLEDs = []")).getPath());
    try
    {
      final MarkVisionFrame frame = open("admin", "standin");
      selectDevices(frame, "Hall printer");
      launch("OperatorPanel");
      waitFor(display((GenericSNMP) waitFor(found(frame, GenericSNMP.class)), "Ready"));
    }
    finally
    {
      stopServer();
      startServer(DATA);
    }
  }

  static Callable display(final Component panel, final String text)
  {
    return new Callable()
    {
      public Object call()
      {
        JTextArea display = (JTextArea) find(panel, JTextArea.class);
        return display != null && display.getText().equals(text) ? Boolean.TRUE : null;
      }
    };
  }

  static void collect(Component root, Vector buttons)
  {
    if (root instanceof BaseOpPanel.PanelButton)
    {
      buttons.add(root);
    }
    Component[] children = root instanceof Container ? ((Container) root).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++)
    {
      collect(children[i], buttons);
    }
  }
}
