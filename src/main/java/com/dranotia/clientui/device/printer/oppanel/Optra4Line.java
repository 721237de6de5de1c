/*
 * Builds an operator-panel component for one printer: a dark, bordered panel with an LCD display
 * in the middle, four menu buttons stacked on its right, and a bottom row holding Ready and Return
 * buttons with captions beneath them. Each button's listener passes a fixed name ("Menu1" to
 * "Menu4", "Ready", "Return") to the inherited onButtonPress. The button images are loaded once
 * per class in the static initializer and shared by every instance. The constructor asks the
 * conduit for the LCD proxy, and shutDown closes the base panel and then that proxy.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class Optra4Line
   extends BaseOpPanel
{
   /**
    * Classpath folder holding this panel's images; each file name below is appended to it.
    */
   static final String       PATH           = "/graphics/oppanel/optra4line/";

   static ImageIcon          _menuSmall;
   static ImageIcon          _smallPressed;
   static ImageIcon          _smallRollover;
   static ImageIcon          _menuLarge;
   static ImageIcon          _largePressed;
   static ImageIcon          _largeRollover;

   /**
    * Icons are assigned one at a time, so an IOException leaves that icon and every later one null
    * after the error is printed.
    */
   static
   {
      try
      {
         _menuSmall = new ImageIcon(ImageLoader.getImage(PATH + "MenuSmall.gif"));
         _smallPressed = new ImageIcon(ImageLoader.getImage(PATH + "SmallPressed.gif"));
         _smallRollover = new ImageIcon(ImageLoader.getImage(PATH + "SmallRollover.gif"));
         _menuLarge = new ImageIcon(ImageLoader.getImage(PATH + "MenuLarge.gif"));
         _largePressed = new ImageIcon(ImageLoader.getImage(PATH + "LargePressed.gif"));
         _largeRollover = new ImageIcon(ImageLoader.getImage(PATH + "LargeRollover.gif"));
      }
      catch (IOException ioex)
      {
         System.err.println("Error loading Optra4Line images: " + ioex.getMessage());
      }
   }

   VisualProxy _LCD;

   public Optra4Line(OutputConduit cnd, String prn)
   {
      super(cnd, prn);
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
      setBackground(new Color(20, 20, 20));

      JPanel insert = new JPanel();
      insert.setLayout(new BorderLayout());

      // The LCD comes from the conduit, looked up by a class-name string and this panel's printer;
      // the cast on the next line needs the returned proxy to be a JComponent.
      _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);
      insert.add((JComponent)_LCD, BorderLayout.CENTER);

      JComponent buttons = new JPanel();
      buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
      // The 20-pixel left inset keeps the button column clear of the LCD's right edge.
      buttons.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 0));

      // Small and large images alternate down the column: Menu1 and Menu3 use the small set, Menu2
      // and Menu4 the large set.
      PanelButton tempButton = new PanelButton(_menuSmall, _smallPressed, _smallRollover, "OpPanelMenu1");
      tempButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            onButtonPress("Menu1");
         }
      });
      buttons.add(tempButton);

      tempButton = new PanelButton(_menuLarge, _largePressed, _largeRollover, "OpPanelMenu2");
      tempButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            onButtonPress("Menu2");
         }
      });
      buttons.add(tempButton);

      tempButton = new PanelButton(_menuSmall, _smallPressed, _smallRollover, "OpPanelMenu3");
      tempButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            onButtonPress("Menu3");
         }
      });
      buttons.add(tempButton);

      tempButton = new PanelButton(_menuLarge, _largePressed, _largeRollover, "OpPanelMenu4");
      tempButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            onButtonPress("Menu4");
         }
      });
      buttons.add(tempButton);

      insert.add(buttons, BorderLayout.EAST);

      add(insert, BorderLayout.CENTER);

      // The variable is reused for the bottom row; the first panel is already in CENTER, so
      // reassigning it does not detach it.
      insert = new JPanel();
      insert.setLayout(new BoxLayout(insert, BoxLayout.X_AXIS));
      // The leading glue takes up the spare width, which pushes both button columns to the
      // right-hand side.
      insert.add(Box.createHorizontalGlue());
      insert.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));

      buttons = Box.createVerticalBox();

      tempButton = new PanelButton(_menuSmall, _smallPressed, _smallRollover, "OpPanelReady");
      tempButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            onButtonPress("Ready");
         }
      });
      // An X alignment of 0.5 centres the button above its caption inside the vertical box.
      tempButton.setAlignmentX(0.5f);
      buttons.add(tempButton);

      PanelLabel ready = new PanelLabel("Ready");
      ready.setAlignmentX(0.5f);
      buttons.add(ready);
      insert.add(buttons);

      // A 20-pixel gap separates the Ready column from the Return column.
      insert.add(Box.createHorizontalStrut(20));

      buttons = Box.createVerticalBox();

      tempButton = new PanelButton(_menuSmall, _smallPressed, _smallRollover, "OpPanelReturn");
      tempButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            onButtonPress("Return");
         }
      });
      tempButton.setAlignmentX(0.5f);
      buttons.add(tempButton);

      PanelLabel returnL = new PanelLabel("Return");
      returnL.setAlignmentX(0.5f);
      buttons.add(returnL);
      insert.add(buttons);

      // A trailing 30-pixel strut keeps the Return column away from the right border.
      insert.add(Box.createHorizontalStrut(30));

      add(insert, BorderLayout.SOUTH);
   }

   /**
    *  Turns off any remaining observers in this object
    */
   public void shutDown()
   {
      super.shutDown();
      // The LCD proxy was created by this class, so it is shut down here after the base panel.
      _LCD.shutDown();
   }

}
