package com.dranotia.clientui.device.printer;

import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Printing a colour samples page: the chosen mode goes to the printer, and the page goes back to
 * the first mode once the printer took it.
 */
public class ColorSamplesTest
{
  @Test
  public void chosenModeIsPrintedAndTheChoiceGoesBack() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("ColorSamples");
    final ColorSamples page = (ColorSamples) waitFor(found(frame, ColorSamples.class));
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(page.sRGB_Display.isSelected());
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        page.US_CMYK.doClick();
        button(page, "Print").doClick();
      }
    });
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(page.sRGB_Display.isSelected() && !page.US_CMYK.isSelected());
      }
    });
  }
}
