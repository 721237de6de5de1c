/*
 * Drives the map page of the root folder through the client fixture. Component state is changed on
 * the event thread through invokeAndWait, and each wait polls a Callable that returns null or
 * false until the user interface catches up. The first test uploads two generated GIF images
 * through the background dialog's file chooser. It then removes one after its confirming message,
 * picks the other, applies, and checks that the reopened page holds it under "Maps/". The second
 * test sends synthetic mouse events to select an icon, cover it with a Ctrl band, and Ctrl-click
 * it, then checks that it is out of the selection.
 */
package com.dranotia.clientui.folder.map;

import static com.dranotia.markvision.ClientFixture.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A folder shown as a map: two background images uploaded, one of them chosen and kept, the
 * other removed.
 */
public class MapPageTest
{
  @Test
  public void showsTheFolderOnTheBackgroundChosen() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectRootFolder(frame);
    MapPage map = openMap(frame);
    press(map._setBackgroundButton);
    // The dialog is taken as shown once a BackgroundSelectionDialog holding a JList is showing.
    final Window dialog = (Window) waitFor(new Callable()
    {
      public Object call()
      {
        return showing(BackgroundSelectionDialog.class, JList.class);
      }
    });
    press(enabled(dialog, "Browse..."));
    final JFileChooser chooser = (JFileChooser) waitFor(new Callable()
    {
      public Object call()
      {
        Window window = showing(Window.class, JFileChooser.class);
        // The background dialog itself is skipped, so only a separate window holding the chooser
        // is taken.
        return window == null || window == dialog ? null : find(window, JFileChooser.class);
      }
    });
    final File[] images = { image("floor1"), image("floor2") };
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        chooser.setSelectedFiles(images);
        chooser.approveSelection();
      }
    });
    // The list is read from the dialog after the upload is approved, and then polled until it
    // holds three entries.
    final JList backgrounds = (JList) find(dialog, JList.class);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(backgrounds.getModel().getSize() == 3);
      }
    });

    // the first is removed, after the question
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // Entries are chosen by file name, which is the temporary name with its generated digits,
        // not the "floor1" prefix alone.
        backgrounds.setSelectedValue(images[0].getName(), true);
      }
    });
    press(enabled(dialog, "Remove"));
    // The removal waits on this message naming the file, and the list drops to two entries only
    // after closeMessage answers it.
    assertTrue(message().indexOf(images[0].getName()) >= 0);
    closeMessage();
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(backgrounds.getModel().getSize() == 2);
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        backgrounds.setSelectedValue(images[1].getName(), true);
      }
    });
    click(enabled(dialog, "Ok"));
    click(enabled(map, "Apply"));

    // Leaving for the home task makes openMap build the map page again, so the background is read
    // back rather than kept from this session.
    launch("HomeTask");
    final MapPage again = openMap(frame);
    waitFor(new Callable()
    {
      public Object call()
      {
        return Boolean.valueOf(again._background.equals("Maps/" + images[1].getName()));
      }
    });
  }

  @Test
  public void ctrlClickDeselectsAnIconTheBandCoveredToo() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectRootFolder(frame);
    MapPage map = openMap(frame);
    final IconPanel icons = (IconPanel) find(map, IconPanel.class);
    final DeviceRenderer device = (DeviceRenderer) label(map, "Print server 1");
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        // the icon is clicked, then a Ctrl band is drawn over it, then it is Ctrl-clicked off
        int x = device.getX() + device.getWidth() + 5, y = device.getY() + device.getHeight() + 5;
        // These press and release coordinates are in the icon's own space, so (1,1) lands inside
        // it and selects it without modifiers.
        device.dispatchEvent(new MouseEvent(device, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
        device.dispatchEvent(new MouseEvent(device, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
        int ctrl = InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK;
        // The band starts 5 pixels past the icon's bottom-right corner and is dragged to one pixel
        // inside its top-left corner; for an icon at (40,30) sized 32 by 32, it runs from (77,67)
        // to (41,31).
        icons.dispatchEvent(new MouseEvent(icons, MouseEvent.MOUSE_PRESSED, 0, ctrl, x, y, 1, false, MouseEvent.BUTTON1));
        icons.dispatchEvent(new MouseEvent(icons, MouseEvent.MOUSE_DRAGGED, 0, ctrl, device.getX() + 1, device.getY() + 1, 1, false, MouseEvent.BUTTON1));
        icons.dispatchEvent(new MouseEvent(icons, MouseEvent.MOUSE_RELEASED, 0, ctrl, device.getX() + 1, device.getY() + 1, 1, false, MouseEvent.BUTTON1));
        device.dispatchEvent(new MouseEvent(device, MouseEvent.MOUSE_PRESSED, 0, ctrl, 1, 1, 1, false, MouseEvent.BUTTON1));
        device.dispatchEvent(new MouseEvent(device, MouseEvent.MOUSE_RELEASED, 0, ctrl, 1, 1, 1, false, MouseEvent.BUTTON1));
      }
    });
    // dispatchEvent ran every listener before invokeAndWait returned, so the selection is final
    // when read here.
    assertFalse(icons._selected.contains(device.getDevice()));
  }

  /**
   * Waits for an enabled background button and the "Print server 1" label, which both tests depend
   * on.
   */
  private static MapPage openMap(final MarkVisionFrame frame) throws Exception
  {
    launch("Map");
    return (MapPage) waitFor(new Callable()
    {
      public Object call()
      {
        MapPage map = (MapPage) find(frame, MapPage.class);
        return map != null && map._setBackgroundButton != null && map._setBackgroundButton.isEnabled() && label(map, "Print server 1") != null ? map : null;
      }
    });
  }

  private static File image(String name) throws Exception
  {
    File image = File.createTempFile(name, ".gif");
    // Writes an all-black image of 200 by 120 pixels as a GIF into the temporary file.
    ImageIO.write(new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB), "gif", image);
    return image;
  }
}
