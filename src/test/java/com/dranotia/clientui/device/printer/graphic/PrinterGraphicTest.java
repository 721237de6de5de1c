package com.dranotia.clientui.device.printer.graphic;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Dimension;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The pictures of the selected printers: one composed from the bundled layout of its family
 * (ShowPrtPrinterGraphic), one from the image the device sends (PropFilePrinterGraphic).
 */
public class PrinterGraphicTest
{
  @Test
  public void eachPrinterIsDrawnByTheRendererItsFamilyHas() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer", "Hall printer");
    launch("Picture");
    waitFor(new Callable()
    {
      public Object call()
      {
        ShowPrtPrinterGraphic layout = (ShowPrtPrinterGraphic) find(frame, ShowPrtPrinterGraphic.class);
        PropFilePrinterGraphic image = (PropFilePrinterGraphic) find(frame, PropFilePrinterGraphic.class);
        // the layout places its three objects in 160 x 170; the sent 160 x 120 image gets a
        // 30 pixel margin
        return layout != null && image != null && label(frame, "Mono Laser 40") != null
            && new Dimension(160, 170).equals(layout.getPreferredSize())
            && new Dimension(220, 180).equals(image.getPreferredSize()) ? Boolean.TRUE : null;
      }
    });
  }
}
