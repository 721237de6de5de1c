/*
 * Shows a printer's status lights and three buttons: six LED images, each with a caption, sit in a
 * two-column grid above the Continue, Detail and Reset buttons, whose listeners pass those names
 * to onButtonPress. Call initialize after construction; it registers this panel for "panelData"
 * updates and then feeds the current data straight into event, so the lights match the printer
 * before the first notification. event maps each LED's state string to an image and applies all
 * six on the Swing event thread. shutDown removes the observer that initialize added.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class OptraE
   extends BaseOpPanel
   implements EventListener
{
   /**
    * Shared by every instance; loaded one at a time below, so an IOException leaves the failing
    * icon and every later one null.
    */
   static ImageIcon _ledYellow;
   static ImageIcon _ledGreen;
   static ImageIcon _ledOff;
   static ImageIcon _ledBlink;
   static ImageIcon _menuButton;
   static ImageIcon _buttonPressed;
   static ImageIcon _buttonRollover;

   static final String PATH = "/graphics/oppanel/optrae/";

   static
   {
      try
      {
         _ledYellow = new ImageIcon(ImageLoader.getImage(PATH + "lightyellow.gif"));
         _ledGreen = new ImageIcon(ImageLoader.getImage(PATH + "lightgreen.gif"));
         _ledOff = new ImageIcon(ImageLoader.getImage(PATH + "lightoff.gif"));
         _ledBlink = new ImageIcon(ImageLoader.getImage(PATH + "lightBlink.gif"));
         _menuButton = new ImageIcon(ImageLoader.getImage(PATH + "MenuButton.gif"));
         _buttonPressed = new ImageIcon(ImageLoader.getImage(PATH + "ButtonPressed.gif"));
         _buttonRollover = new ImageIcon(ImageLoader.getImage(PATH + "ButtonRollover.gif"));
      }
      catch (IOException ioex)
      {
         System.err.println("Error loading OptraE images: " + ioex.getMessage());
      }
   }

   /**
    * The six LED labels are filled in order from the "leds" children in event, so their order here
    * must match the order the data lists them.
    */
   MVPLabel _ready;
   MVPLabel _data;
   MVPLabel _loadPaper;
   MVPLabel _paperJam;
   MVPLabel _error;
   MVPLabel _pressButton;

   public OptraE(OutputConduit cnd, String prn)
   {
      super(cnd, prn);
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
      setBackground(BACKGROUND);

      // Rows step by 2, giving gridy 2 (Ready), 4, 6, 8, 10 (Error), 12 (spacer), 14
      // (PressButton), 16, 18, 20 (Reset); icons go in column 1 and captions in column 2.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.NONE;
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.weightx = 0;
      gbc.weighty = 0;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      // Ready starts green and every other light starts off until the first event replaces them.
      _ready = new MVPLabel(_ledGreen, "OpPanelReadyData");
      gbc.gridx = 1;
      gbc.gridy = 2;
      add(_ready, gbc);
      PanelLabel ready = new PanelLabel("Ready");
      gbc.gridx = 2;
      add(ready, gbc);

      _data = new MVPLabel(_ledOff, "OpPanelData");
      gbc.gridx = 1;
      gbc.gridy += 2;
      add(_data, gbc);
      PanelLabel data = new PanelLabel("Data");
      gbc.gridx = 2;
      add(data, gbc);

      _loadPaper = new MVPLabel(_ledOff, "OpPanelLoadPaper");
      gbc.gridx = 1;
      gbc.gridy += 2;
      add(_loadPaper, gbc);
      PanelLabel loadPaper = new PanelLabel("LoadPaper");
      gbc.gridx = 2;
      add(loadPaper, gbc);

      _paperJam = new MVPLabel(_ledOff, "OpPanelPaperJam");
      gbc.gridx = 1;
      gbc.gridy += 2;
      add(_paperJam, gbc);
      PanelLabel paperJam = new PanelLabel("PaperJam");
      gbc.gridx = 2;
      add(paperJam, gbc);

      _error = new MVPLabel(_ledOff, "OpPanelError");
      gbc.gridx = 1;
      gbc.gridy += 2;
      add(_error, gbc);
      PanelLabel error = new PanelLabel("Error");
      gbc.gridx = 2;
      add(error, gbc);

      // gridx is still 2 from the Error caption, so this blank label fills column 2 of row 12 and
      // leaves a gap above PressButton.
      JLabel sp = new JLabel(" ");
      gbc.gridy += 2;
      add(sp, gbc);

      _pressButton = new MVPLabel(_ledOff, "OpPanelPressButton");
      gbc.gridx = 1;
      gbc.gridy += 2;
      add(_pressButton, gbc);
      PanelLabel press = new PanelLabel("PressButton");
      gbc.gridx = 2;
      add(press, gbc);

      PanelButton tempButton = new PanelButton(_menuButton, _buttonPressed, _buttonRollover, "OpPanelContinue");
      tempButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            onButtonPress("Continue");
         }
      });
      gbc.gridx = 1;
      gbc.gridy += 2;
      add(tempButton, gbc);
      PanelLabel cont = new PanelLabel("Continue");
      gbc.gridx = 2;
      add(cont, gbc);

      tempButton = new PanelButton(_menuButton, _buttonPressed, _buttonRollover, "OpPanelDetail");
      tempButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            onButtonPress("Detail");
         }
      });
      gbc.gridx = 1;
      gbc.gridy += 2;
      add(tempButton, gbc);
      PanelLabel detail = new PanelLabel("Detail");
      gbc.gridx = 2;
      add(detail, gbc);

      tempButton = new PanelButton(_menuButton, _buttonPressed, _buttonRollover, "OpPanelReset");
      tempButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt)
         {
            onButtonPress("Reset");
         }
      });
      gbc.gridx = 1;
      gbc.gridy += 2;
      add(tempButton, gbc);
      PanelLabel reset = new PanelLabel("Reset");
      gbc.gridx = 2;
      add(reset, gbc);
   }


   /**
    * Reads one "leds" child per light in order (Ready, Data, LoadPaper, PaperJam, Error,
    * PressButton) and maps each child's "state" value: "On" gives green, "Off" gives off, "Blink"
    * gives the blink image, and any other string gives yellow. For example, if the third child's
    * state is "Blink", the LoadPaper light shows the blink image.
    */
   public void event(String prn, String path, Element data)
   {
      ElementIterator it = data.getChild("leds").iterator();
      String state = it.next().getChild("state").stringValue();
      // Each chosen icon is a final local, so the Runnable below can capture it.
      final
      ImageIcon readyI;
      if (state.equals("On"))
      {
         readyI = _ledGreen;
      }
      else if (state.equals("Off"))
      {
         readyI = _ledOff;
      }
      else if (state.equals("Blink"))
      {
         readyI = _ledBlink;
      }
      else
      {
         readyI = _ledYellow;
      }
      state = it.next().getChild("state").stringValue();
      final
      ImageIcon dataI;
      if (state.equals("On"))
      {
         dataI = _ledGreen;
      }
      else if (state.equals("Off"))
      {
         dataI = _ledOff;
      }
      else if (state.equals("Blink"))
      {
         dataI = _ledBlink;
      }
      else
      {
         dataI = _ledYellow;
      }
      state = it.next().getChild("state").stringValue();
      final
      ImageIcon loadI;
      if (state.equals("On"))
      {
         loadI = _ledGreen;
      }
      else if (state.equals("Off"))
      {
         loadI = _ledOff;
      }
      else if (state.equals("Blink"))
      {
         loadI = _ledBlink;
      }
      else
      {
         loadI = _ledYellow;
      }
      state = it.next().getChild("state").stringValue();
      final
      ImageIcon jamI;
      if (state.equals("On"))
      {
         jamI = _ledGreen;
      }
      else if (state.equals("Off"))
      {
         jamI = _ledOff;
      }
      else if (state.equals("Blink"))
      {
         jamI = _ledBlink;
      }
      else
      {
         jamI = _ledYellow;
      }
      state = it.next().getChild("state").stringValue();
      final
      ImageIcon errorI;
      if (state.equals("On"))
      {
         errorI = _ledGreen;
      }
      else if (state.equals("Off"))
      {
         errorI = _ledOff;
      }
      else if (state.equals("Blink"))
      {
         errorI = _ledBlink;
      }
      else
      {
         errorI = _ledYellow;
      }
      state = it.next().getChild("state").stringValue();
      final
      ImageIcon buttonI;
      if (state.equals("On"))
      {
         buttonI = _ledGreen;
      }
      else if (state.equals("Off"))
      {
         buttonI = _ledOff;
      }
      else if (state.equals("Blink"))
      {
         buttonI = _ledBlink;
      }
      else
      {
         buttonI = _ledYellow;
      }
      // Only the icon changes run on the Swing event thread, so this method can be called from the
      // observer callback or from initialize without touching components on another thread;
      // revalidate and repaint then refresh the grid.
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            _ready.setIcon(readyI);
            _data.setIcon(dataI);
            _loadPaper.setIcon(loadI);
            _paperJam.setIcon(jamI);
            _error.setIcon(errorI);
            _pressButton.setIcon(buttonI);
            revalidate();
            repaint();
         }
      });
   }


   /**
    * The observer is added before the current data is read, so a change made between the two calls
    * still arrives through event.
    */
   public void initialize()
   {
      try
      {
         _conduit.addObserver(_printer, "panelData", this);
         Element data = _conduit.getData(_printer + ".remoteOpPanel.panelData");
         event(_printer, "panelData", data);
      }
      catch (OutputConduitException ocex)
      {
         // On failure the lights keep the images set by the constructor.
         System.err.println("Error initializing OptraE panel for " + _printer + ": " + ocex.getMessage());
      }
   }

   /**
    *  Turns off any remaining observers in this object
    */
   public void shutDown()
   {
      super.shutDown();
      // Undoes the addObserver registration from initialize, using the same printer, key and
      // listener.
      _conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
   }
}
