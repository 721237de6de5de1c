package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.database.PrinterSelectionListener;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.device.DeviceHelper;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkPersistenceListener;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkSaver;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkSaverFactory;
import com.dranotia.clientui.folder.FolderHelper;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResourceManager;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A dialog to interactively write bookmarks to the local filesystem or to one or
 * more printers.
 */
public class SaveBookmarkDialog extends AbstractPersistBookmarkDialog implements
      PrinterSelectionListener
{
   /** for logging messages */
   private static final Log LOG =
                                      LogFactory
                                            .getLog(SaveBookmarkDialog.class);

   /** the model being saved */
   private TreeModel _model;

   /** the current selection in the JTree */
   private DefaultMutableTreeNode _selectedNode;

   /**
    * Create a nearly empty <code>SaveBookmarkDialog</code> which builds itself
    * but has no content.
    * 
    * @param owner the frame that owns this dialog
    * @param title title for the dialog
    * @param model the bookmark model used to build the tree on screen
    * @param selectedNode the currently selected node in the tree
    * @param conduit the OutputConduit that connects to the server
    * @param bpl any listener for BookmarkPersistenceEvents
    */
   public SaveBookmarkDialog(Frame owner, String title, TreeModel model,
         DefaultMutableTreeNode selectedNode, OutputConduit conduit,
         BookmarkPersistenceListener bpl)
   {
      // have the base class build most of the GUI before we add components
      super(owner, title, conduit, "tips_bookmark_save", bpl);

      if (LOG.isTraceEnabled())
      {
         LOG.trace("SaveBookmarkDialog(owner = " + owner + ", title = "
               + title + ", model = " + model + ") - start");
      }

      // The model and node are not read by the dialog itself; they are passed unchanged to the
      // saver when OK is pressed.
      _model = model;
      _selectedNode = selectedNode;

      // The actions are assigned before the panels are built; keep that order if the panel code
      // reads these fields.
      _okAction = new OkAction();
      _browseAction = new BrowseAction("Save");
      _fileAction = new FileAction("ToFile");
      _fileAction.setMnemonic(KeyEvent.VK_F);
      _deviceAction = new DeviceAction("ToPrinter(s)");
      _deviceAction.setMnemonic(KeyEvent.VK_P);

      // build the GUI
      getContentPane().add(createMainPanel(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
      setResizable(true);
      // pack() runs after both panels are added so the size fits them, and centering on the owner
      // follows so it uses that final size.
      pack();
      setLocationRelativeTo(owner);

      if (LOG.isTraceEnabled())
      {
         LOG.trace("SaveBookmarkDialog() - end"); //$NON-NLS-1$
      }
   }

   /**
    * Returning false reports the event as unhandled; printer choices reach this dialog only
    * through valueChanged.
    */
   public boolean eventOccurred(Object source, Object value, int type)
   {
      // no events are handled here
      return false;
   }

   public void valueChanged(PrinterSelectionPanel event)
   {
      try
      {
         // The set is rebuilt from scratch on every change, so printers the user deselected drop
         // out.
         _selectedPrinters.clear();

         String interfaceText = event.getSelectedRadioButton();

         if ("SelectedPrinters".equals(interfaceText))
         {
            addSelectedPrinters(event.getSelectedDevices());
         }
         else if ("SelectedFolders".equals(interfaceText))
         {
            // Folder paths arrive as one ';'-separated string; for "a;;b" the blank middle entry
            // is skipped below.
            String[] folders = event.getSelectedFolders().split(";");

            for (int i = 0; i < folders.length; ++i)
            {
               String path = folders[i];
               if (!"".equals(path.trim()))
               {
                  Map devices = FolderHelper.getInstance(_conduit)
                        .getCapableDeviceMap(path, getCapabilityString());
                  // Only devices that satisfy the bookmark capability query come back, and of
                  // those only authorized ones are kept.
                  addSelectedPrinters(devices);
               }
            }
         }

         // OK is enabled or disabled again after every rebuild of the selection.
         _okAction.setEnabled(getOkEnabledState());
      }
      catch (OutputConduitException e)
      {
         // On a conduit failure the set is emptied and the OK state is recomputed.
         LOG.error(e);
         _selectedPrinters.clear();
         _okAction.setEnabled(getOkEnabledState());
      }
   }

   /**
    * Fetch the common printer selection panel.
    * 
    * @return the common printer selection panel
    */
   VisualProxy getVisualProxy()
   {
      // The same capability query filters this panel and the folder lookup in valueChanged;
      // registering this dialog as listener is what drives valueChanged.
      String capability = getCapabilityString();
      Map params = new HashMap(4);
      params.put("Capability", capability);
      params.put("BroadcastDelay", new Integer(500));
      params.put("SelectedFolders", Boolean.TRUE);
      params.put("ShowAllDevices", Boolean.FALSE);

      VisualProxy proxy = _conduit.requestVisualProxy(
            "clientui.database.PrinterSelectionPanel", params);
      ((PrinterSelectionPanel) proxy).addPrinterSelectionListener(this);
      ((JPanel) proxy).setBorder(BorderFactory.createEtchedBorder());

      return proxy;
   }

   /**
    * Add the selected printers mapped by <code>selectedDevices</code> to the
    * list of devices for which the user is authorized.
    * 
    * @param selectedDevices a Map of String device identifiers to
    *           DeviceProperties objects
    */
   private void addSelectedPrinters(Map selectedDevices)
         throws OutputConduitException
   {
      // add selected printers to set
      Set devices = selectedDevices.keySet();
      Iterator iterator = devices.iterator();
      while (iterator.hasNext())
      {
         String device = (String) iterator.next();
         if (LOG.isDebugEnabled())
         {
            LOG.debug(device + ": " + selectedDevices.get(device));
         }
         // Unauthorized devices are skipped without notice; only the keys are used, and the map
         // values are just logged.
         if (DeviceHelper.getInstance(_conduit).isAuthorized(device))
            _selectedPrinters.add(device);
      }
   }

   /**
    * Get a String containing the capabilities required for devices that display
    * bookmarks from the currently selected bookmark tree node correctly.
    * 
    * @return a String containing the <code>Capability</code> queries
    */
   private String getCapabilityString()
   {
      com.dranotia.util.ConfigResource crm = ConfigResourceManager
            .getConfigResource("MarkVision");

      // The configured list uses ';' between entries, but the query wants one entry per line with
      // a final newline: "a;b" and "a;b;" both become "a\nb\n".
      String capability = crm.getValue("Tasks.BookmarkManagement.capability")
            .replace(';', '\n');
      capability = capability + (capability.endsWith("\n") ? "" : "\n");
      return capability;
   }

   private class OkAction extends BaseOkAction
   {
      /**
       * logging and tracing object
       */
      private final Log LOG = LogFactory.getLog(OkAction.class);

      /**
       * Construct a new <code>OkAction</code>.
       */
      private OkAction()
      {
         super();
      }

      public void actionPerformed(ActionEvent ae)
      {
         if (LOG.isTraceEnabled())
         {
            LOG.trace("actionPerformed(ae = " + ae + ") - start"); //$NON-NLS-1$
         }

         try
         {
            // choice starts at 0, which equals JOptionPane.YES_OPTION, so a file save goes ahead
            // without asking; only printer saves are confirmed.
            int choice = 0;
            Object destination = null;

            if (_radioButtonGroup.getSelection().getActionCommand().equals(
                  "file"))
            {
               destination = new FileOutputStream(
                     getValidFilename(_fileTextField.getText()));
            }
            else
            {
               choice = confirmSaveWithUser();
               destination = _selectedPrinters;
            }

            if (choice == JOptionPane.YES_OPTION)
            {
               // destination is either an OutputStream or the printer set, and that type decides
               // whether the factory builds the XML or the device saver.
               BookmarkSaver bookmarkSaver = BookmarkSaverFactory
                     .createBookmarkSaver(_model, _selectedNode, destination,
                           _conduit);
               // The listener is attached only for this one save and removed afterwards so the
               // saver keeps no reference to it.
               bookmarkSaver.addBookmarkPersistenceListener(_bpl);
               bookmarkSaver.saveBookmarks(false);
               bookmarkSaver.removeBookmarkPersistenceListener(_bpl);
               if (destination instanceof FileOutputStream)
               {
                  ((FileOutputStream) destination).close();
               }
               // The dialog closes only after the save returns; a declined confirmation or a file
               // that cannot be opened leaves it open.
               hide();
            }
         }
         catch (IOException e)
         {
            LOG.error("Could not save bookmarks XML file!", e);
         }

         if (LOG.isTraceEnabled())
         {
            LOG.trace("actionPerformed() - end"); //$NON-NLS-1$
         }
      }

      /**
       * Confirm that the user wants to overwrite the bookmarks on the selected
       * printers.
       * 
       * @return the JOptionPane option chosen by the user
       */
      private int confirmSaveWithUser()
      {
         com.dranotia.util.LabelResource labels = LabelResourceManager
               .getLabelResource("Label");

         return JOptionPane.showConfirmDialog(SaveBookmarkDialog.this,
               labels.getString("OverwritePrinterBookmarksMsg"), labels
                     .getString("OverwritePrinterBookmarks"),
               JOptionPane.YES_NO_OPTION);
      }

   }

}
