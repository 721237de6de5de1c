package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;

import core.Element;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of the printer control panel that displays 
 * the panel image sent by the device.
 * 
 */
public class ShaftOpPanel extends MVPanel implements EventListener
{
   private final static Log LOG = LogFactory.getLog(ShaftOpPanel.class);

   private String            _printer;

   /**
    * Bytes of the image now shown. They are compared with each new fetch and replaced from inside
    * the posted Runnable.
    */
   private byte[]            _currentJpegData;

   private JLabel            _lcdImageLabel;


   /**
    * Constructs the op panel window.
    * 
    * @param conduit OutputConduit for communication with hub.
    * @param printer The name of the printer to which this op panel belongs.
    */
   public ShaftOpPanel(OutputConduit conduit, String printer)
   {
      super(conduit);
      if (LOG.isTraceEnabled())
      {
         LOG.trace("ShaftOpPanel(conduit = " + conduit + ", printer = " + printer + ") - start");
      }

      _printer = printer;

      this._lcdImageLabel = new JLabel();

      setLayout(new GridBagLayout());

      /* set the mother panel to look like a recessed area with a gray border */

      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2), BorderFactory
         .createEmptyBorder(10, 10, 10, 10)));

      setBackground(com.dranotia.clientui.device.printer.oppanel.BaseOpPanel.BACKGROUND);

      GridBagConstraints c = new GridBagConstraints();
      // Weights of 1 with a NORTHWEST anchor keep the image pinned to the top-left corner as the
      // panel grows.
      c.insets = new Insets(10, 10, 10, 10);
      c.anchor = GridBagConstraints.NORTHWEST;
      c.gridx = 0;
      c.gridy = 0;
      c.weighty = 1;
      c.weightx = 1;

      add(_lcdImageLabel, c);

      if (LOG.isTraceEnabled())
      {
         LOG.trace("ShaftOpPanel() - end");
      }
   }


   /**
    * Processes any event sent by the op panel event listener. When the data
    * contains a "PanelContents" child a new image will be obtained and
    * displayed on the HMI.
    */
   public void event(String serviceName, String eventName, Element data)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.trace("event(objName = " + serviceName + ", event = " + eventName + ", data = " + data + ") - start");
      }

      // The event data is only a signal. The image itself is fetched again through refresh()
      // rather than read from data, and each PanelContents child triggers one refresh.
      for (Enumeration e = data.getChildNames(); e.hasMoreElements();)
      {
         final String child = (String) e.nextElement();
         if ("PanelContents".equals(child))
         {
            refresh();
            this.revalidate();
            this.repaint();
         }
      }

      if (LOG.isTraceEnabled())
      {
         LOG.trace("event() - end");
      }
   }


   /**
    * Adds the MVPanel as an event listener for the panel data of the related
    * object and synchronizes the window.
    */
   public void initialize()
   {
      if (LOG.isTraceEnabled())
      {
         LOG.trace("initialize() - start");
      }

      try
      {
         // The image is fetched here and again through event() whenever the current data holds
         // PanelContents, so startup may request it twice.
         updateOpPanelImage();

         _conduit.addObserver(_printer, "panelData", this);

         event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));
      }
      catch (OutputConduitException e)
      {
         if (LOG.isErrorEnabled())
         {
            LOG.error("initialize()", e);
         }
      }

      if (LOG.isTraceEnabled())
      {
         LOG.trace("initialize() - end");
      }
   }


   /**
    * @see com.dranotia.clientui.MVPanel#refresh()
    */
   public void refresh()
   {
      if (LOG.isTraceEnabled())
      {
         LOG.trace("refresh() - start");
      }

      updateOpPanelImage();

      if (LOG.isTraceEnabled())
      {
         LOG.trace("refresh() - end");
      }
   }


   /**
    * Removes this op panel as an event listener when the associated MVPanel is
    * shutdown.
    */
   public void shutDown()
   {
      if (LOG.isTraceEnabled())
      {
         LOG.trace("shutDown() - start");
      }

      super.shutDown();

      _conduit.removeObserver(_printer, "panelData", this, new com.dranotia.clientui.RemoveObserverAdapter());

      if (LOG.isTraceEnabled())
      {
         LOG.trace("shutDown() - end");
      }
   }


   private void updateOpPanelImage()
   {
      if (LOG.isTraceEnabled())
      {
         LOG.trace("getOpPanelImage() - start");
      }

      // The remote callMethod runs inside the Runnable handed to _conduit.post, not directly in
      // the caller.
      _conduit.post(new Runnable()
      {

         public void run()
         {
            if (LOG.isTraceEnabled())
            {
               LOG.trace("getOpPanelImage().run() - start");
            }

            try
            {
               Element panelInfo = _conduit.callMethod(_printer + ".remoteOpPanel", "panelData");
               for (Enumeration e = panelInfo.getChildNames(); e.hasMoreElements();)
               {
                  final String childName = (String) e.nextElement();
                  if ("PanelContents".equals(childName))
                  {
                     // get the latest image data
                     final byte[] newData = (byte[]) panelInfo.getChild(childName).objectValue();
                     // Identical data is only logged; it is still stored and displayed.
                     if (Arrays.equals(newData, _currentJpegData))
                     {
                        LOG.debug("New data is SAME as old data; it should not have been sent!");
                     }

                     // store the image data
                     _currentJpegData = newData;

                     // ImageIcon decodes the raw image bytes. The label change happens in
                     // updateGui on the event thread.
                     updateGui(new ImageIcon(_currentJpegData));

                     // Only the first PanelContents child is used.
                     break;
                  }
               }
            }
            catch (OutputConduitException e)
            {
               if (LOG.isErrorEnabled())
               {
                  LOG.error("getOpPanelImage().run()", e);
               }
            }

            if (LOG.isTraceEnabled())
            {
               LOG.trace("getOpPanelImage().run() - end");
            }
         }
      });
   }


   /**
    * Sets new Image to JLabel and asks swing to repaint itself.
    * 
    * @param image
    */
   private void updateGui(final ImageIcon image)
   {
      // The icon and layout are changed on the Swing event thread, because this is called from the
      // posted Runnable.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            if (LOG.isTraceEnabled())
            {
               LOG.trace("updateGui().run() - start");
            }

            _lcdImageLabel.setIcon(image);
            revalidate();
            repaint();

            if (LOG.isTraceEnabled())
            {
               LOG.trace("updateGui().run() - end");
            }
         }
      });
   }
}
