/*
 * Shows the printer storage resources reported by the storageDownloaderService in a sortable table
 * and lets the user upload, remove, select all, or send the selected rows to a download wizard.
 * The constructor reads the font and overlay extension lists, builds the table and buttons, then
 * calls refresh and initSelection. refresh rebuilds the model from a "Configure"/"List" call and
 * keeps only the rows matching the resource kind named at construction. Model and selection events
 * reach tableChanged and valueChanged, which keep the buttons in step with the rows and selection
 * and notify the parent. An upload checks each chosen file, asks before overwriting, copies it
 * with FileStore, registers it with "Add", then refreshes.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVWizard;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.FileHelper;
import com.dranotia.util.FileStore;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedTable;
import com.dranotia.util.SortedTableModel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

public class ResourceTablePanel extends MVPanel
                             implements ListSelectionListener,
                                        TableModelListener
{
   /**
    * Toggle button labels; valueChanged switches between these two whenever the selection changes.
    */
   public static final String   DESELECT_ALL_TEXT     = _labels.getString("DeSelectAll");
   public static final String   SELECT_ALL_TEXT       = _labels.getString("SelectAll");
   /**
    * Settings key for the last upload directory; getFileChooser reads it when it creates the
    * chooser and onUpload writes it after each approved dialog.
    */
   private static final String  LOCAL_SETTINGS_RESOURCE_DIRECTORY = "LocalSettings.ResourceDirectory";
   /**
    * Header labels; the index of each label is the model column index given to its TableColumn.
    */
   private static final String[] COLUMNS = { _labels.getString("Name"),
                                             _labels.getString("Size"),
                                             _labels.getString("Type")};
   /**
    * Prefix of the stored path, built as FILE_LOCATION + folder + "/" + file name, e.g. folder "F"
    * and file "a.ttf" give "StorageDownloadFiles/F/a.ttf".
    */
   private static final String FILE_LOCATION = "StorageDownloadFiles/";
   private static final String DESCRIPTION_OVERLAY = _labels.getString("OverlayFiles");
   private static final String DESCRIPTION_FONT = _labels.getString("FontFiles");
   private static ImageIcon _buttonIcon;
   
   /**
    * The icon is loaded once for every instance; if loading throws, the stack trace is printed and
    * _buttonIcon stays null.
    */
   static
   {
      try
      {
         _buttonIcon = new ImageIcon(ImageLoader.getImage("/graphics/tasks/DPApply.gif"));
      } catch (IOException e)
      {
         e.printStackTrace();
      }
   }
   private SortedTable       _table;
   private SortedTableModel  _model;
   /**
    * Compared with localized labels in refresh and getFileChooser to choose which rows are shown
    * and which file filters are offered.
    */
   private String            _resourceName;
   private JFileChooser      _fileChooser;
   private MVPButton _removeButton;
   private MVPButton _sendToPrinterButton;
   /**
    * Holds "Fonts" and "Overlays" children; in each, an entry's name is a target folder and its
    * value is a file extension, as read by getFolderFromExtension.
    */
   private Element _extensionData;
   /**
    * Optional; when present, initSelection preselects the devices it lists.
    */
   private Element _initialData;
   /**
    * Non-blank font extensions used by ResourceFilter in the file chooser.
    */
   private List _fontExtensionList = new ArrayList();
   private List _overlayExtensionList = new ArrayList();
   private JToggleButton     _selectDeselectAllButton;
   /**
    * When false, _sendToPrinterButton is never created, so every use of it checks this flag first.
    */
   private boolean _hasSendToPrinterButton;
   public boolean _font = false;
   public boolean _overlay = true;

   /**
    * initData must hold "Resource", "ExtensionData" and a Boolean "SendToPrinter"; a missing
    * "Resource" or "SendToPrinter" throws a NullPointerException here.
    */
   public ResourceTablePanel(OutputConduit conduit, Map initData)
   {
      super(conduit);
      _resourceName = initData.get("Resource").toString();
      _extensionData = (Element)initData.get("ExtensionData");
      _hasSendToPrinterButton = ((Boolean)initData.get("SendToPrinter")).booleanValue();
      // Without "InitialData", _initialData stays null and initSelection selects nothing.
      if (initData.containsKey("InitialData"))
      {
         _initialData = (Element) initData.get("InitialData");
      }
      Element fontsForExt = _extensionData.getChild("Fonts");
      ElementIterator iter = fontsForExt.iterator();
      
      // Blank font entries are dropped, as for overlays below.
      while(iter.hasNext())
      {
         Element fontExt = iter.next();
         String strElem = fontExt.stringValue();
         if(strElem.trim().length()!=0)
            _fontExtensionList.add(strElem);
      }
      
      Element overlaysForExt = _extensionData.getChild("Overlays");
      iter = overlaysForExt.iterator();
      
      while(iter.hasNext())
      {
         Element overlayExt = iter.next();
         String strElem = overlayExt.stringValue();
         if(strElem.trim().length()!=0)
            _overlayExtensionList.add(strElem);
      }
      
      setLayout(new BorderLayout(0, 5));
      setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
      setBackground(Color.white);

      // Create the table
      _table = new SortedTable("ResourceTablePanel");
      _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

      // Set up model
      _model = (SortedTableModel) _table.getModel();
      // Registers this panel so tableChanged and valueChanged run on model and selection changes.
      _model.addTableModelListener(this);
      _model.addListSelectionListener(this);

      // Create the columns
      TableColumn col;

      // Each column gets its own renderer and editor instance.
      for(int i = 0; i < COLUMNS.length; i++) {
        col = new TableColumn(i);
        col.setHeaderValue(COLUMNS[i]);
        col.setCellRenderer(new CustomTableCellRenderer());
        col.setCellEditor(new CustomTableCellEditor());
        _table.addColumn(col);
      }
      
      _table.setFocusable(false);
      
      // Set up scroller
      InnerScrollPane tableScroller = new InnerScrollPane(_table,true);
      tableScroller.setBorder(BorderFactory.createLineBorder(Color.black));
      tableScroller.getViewport().setBackground(Color.white);
      
      JPanel middlePanel = new JPanel(new BorderLayout());
      middlePanel.setBackground(Color.white);
      
      JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      leftPanel.setBackground(Color.white);
      // Starts disabled; tableChanged enables it once the table has rows.
      _selectDeselectAllButton = new JToggleButton(SELECT_ALL_TEXT, _buttonIcon);
      _selectDeselectAllButton.setEnabled(false);
      _selectDeselectAllButton.addActionListener(new ActionListener()
      {
         public void actionPerformed( ActionEvent event)
         {
            // The new toggle state decides the action; the resulting selection change then goes
            // through valueChanged, which sets the state and text again.
            if(_selectDeselectAllButton.isSelected())
               _table.selectAll();
            else
               _table.clearSelection();
         }
      });
      leftPanel.add(_selectDeselectAllButton);
      
      JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      rightPanel.setBackground(Color.white);
      MVPButton uploadButton = new MVPButton("Upload");

      uploadButton.addActionListener(new ActionListener()
      {
         public void actionPerformed( ActionEvent event)
         {
            onUpload();
         }
      });

      rightPanel.add(uploadButton);
      
      _removeButton = new MVPButton("Remove");
      _removeButton.setEnabled(false);
      _removeButton.addActionListener(new ActionListener()
      {
         public void actionPerformed( ActionEvent event)
         {
            onRemove();
         }
      });
      rightPanel.add(_removeButton);
      
      // Only built when requested; otherwise the panel shows just the toggle, Upload and Remove.
      if(_hasSendToPrinterButton)
      {
         _sendToPrinterButton = new MVPButton("SendToPrinter");
         _sendToPrinterButton.setEnabled(false);
         _sendToPrinterButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               // Deferred so the wizard is built after the click finishes, using the rows selected
               // at that time.
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     // Prepare init map for the wizard.
                     Map initMap = Collections.singletonMap("selectedResourceRenderers", getSelectedRenderers());
                     VisualProxy vp = 
                        _conduit.requestVisualProxy("clientui.device.printer.storage.StorageDownloadPage", initMap);
                     MVWizard wizard = new MVWizard(ResourceTablePanel.this, conduit, vp, new Hashtable(initMap));
                     // The panel receives the wizard's clean and dirty events.
                     wizard.registerForEvent(MVEventListener.EVENT_CLEAN, ResourceTablePanel.this);
                     wizard.registerForEvent(MVEventListener.EVENT_DIRTY, ResourceTablePanel.this);
                     wizard.show();
                  }
               });
            }
         });
         rightPanel.add(_sendToPrinterButton);
      }
      
      middlePanel.add(leftPanel,BorderLayout.WEST);
      middlePanel.add(rightPanel,BorderLayout.EAST);
      
      add(tableScroller, BorderLayout.CENTER);
      add(middlePanel, BorderLayout.SOUTH);
      
      // Fills the table first so initSelection can find rows by fileId.
      refresh();
      initSelection();
   }
   
   /**
    * Maps each selected view row straight to its model renderer, in the order getSelectedRows
    * returns them.
    */
   List getSelectedRenderers()
   {
      List selectedRenderers = new ArrayList(_table.getSelectedRowCount());

      int[] selectedIndexes = _table.getSelectedRows();

      for (int i = 0; i < selectedIndexes.length; i++)
      {
         selectedRenderers.add(_model.getRenderer(selectedIndexes[i]));
      }
      
      return selectedRenderers;
   }
   
   /**
    * Repeats the constructor's reload and preselection so a reused panel shows current data.
    */
   public void initialize()
   {
      refresh();
      initSelection();
   }
   
   /**
    * Clears first so only rows named in the initial data stay selected.
    */
   private void initSelection()
   {
      _table.clearSelection();
      if (_initialData != null)
      {
         try
         {
            // Walks printerSelection/typeData/devices; any exception on this path is printed, ends
            // the loop, and leaves the rows already matched selected.
            Element deviceListElem = _initialData.getChild("printerSelection").getChild("typeData").getChild("devices");
            ElementIterator iter = deviceListElem.iterator();
            while (iter.hasNext())
            {
               String fileId = iter.next().getChild("fileId").stringValue();
               int index = getIndex(_model, fileId);
               // Devices whose fileId has no row in the table are skipped.
               if (index != -1)
               {
                  _table.addRowSelectionInterval(index, index);
               }
            }
         } catch (Exception e)
         {
            System.out.println("Error : " + e);
         }
      }
   }
   
   /**
    * Linear scan that returns the first row whose fileId equals itemName ignoring case, e.g. "ABC"
    * matches a row with "abc", or -1 when there is no match.
    */
   public int getIndex(SortedTableModel model, String itemName) 
   {
     int index = -1;
     int count = model.getRowCount();
     for(int i = 0; i < count; ++i)
     {
        ResourceRowRenderer row = (ResourceRowRenderer) model.getRenderer(i);
       if(row.getFileId().equalsIgnoreCase(itemName))
        { 
          index = i;
          break;
        }
     }
     return index;
   }
   
   public void refresh()
   {
      String type = "";
      String name = "";
      String fileId = "";
      String size = "";
      // The model is cleared before the call, so if the service call fails the table stays empty.
      _model.removeAllRenderers();
      try
      {
         // The request is the list ["List"]; each element of the reply is one stored file.
         Element list = _conduit.callMethod("storageDownloaderService","Configure",new ListElem().add("List"));
         ElementIterator iter = list.iterator();
         while(iter.hasNext())
         {
            Element file = iter.next();
            // The locals live outside the loop, so a child missing from an entry keeps the
            // previous entry's value.
            if (file.hasChild("type"))
            {
            type = file.getChild("type").stringValue();
            }
            if (file.hasChild("name"))
            {
            name = file.getChild("name").stringValue();
            }
            if (file.hasChild("fileId"))
            {
               fileId = file.getChild("fileId").stringValue();
            }
            if (file.hasChild("size"))
            {
               size = file.getChild("size").stringValue();
            }

            // A row is kept when the panel shows all Resources, when the panel shows Fonts and the
            // type starts with "Font", when it shows Overlays and the type starts with "Overlay",
            // or when the label for the type equals the resource name.
            if (_resourceName.equals(_labels.getString("Resources")) || 
            (_resourceName.equals(_labels.getString("Fonts")) && type.startsWith("Font")) ||
            (_resourceName.equals(_labels.getString("Overlays")) && type.startsWith("Overlay")) ||
            _resourceName.equals(_labels.getString(type)))
            {
               _model.addRenderer( new ResourceRowRenderer( fileId , name, size, type ));
            }
         }
      } catch(Exception e)
      {
         e.printStackTrace();
      }
   }

  /* (non-Javadoc)
   * @see javax.swing.event.TableModelListener#tableChanged(javax.swing.event.TableModelEvent)
   */
  public void tableChanged(TableModelEvent event)
  {
    // Set the toggle button state
    _selectDeselectAllButton.setEnabled(_table.getRowCount() > 0);
  }

  /* (non-Javadoc)
   * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  public void valueChanged(ListSelectionEvent event)
  {
    // Intermediate events while the selection is still adjusting are skipped, so the buttons and
    // the parent event update once per change.
    if (!event.getValueIsAdjusting())
    {
      int rowCount = _table.getRowCount();
      int selectedRowCount = _table.getSelectedRowCount();

      // Set the toggle button state
      boolean allSelected = (rowCount == selectedRowCount);
      // With an empty table both counts are 0, so the toggle is marked selected with the deselect
      // text while tableChanged keeps it disabled.
      _selectDeselectAllButton.setSelected(allSelected);
      _selectDeselectAllButton.setText(allSelected ? DESELECT_ALL_TEXT : SELECT_ALL_TEXT);

      // Enable/disable button
      boolean enabled = (selectedRowCount > 0);
      if(_hasSendToPrinterButton)
      {
         _sendToPrinterButton.setEnabled(enabled);
      }
      _removeButton.setEnabled(enabled);     
      
      // Fire event for parent
      int eventId = enabled ? 10 : 9;
      // The event id is 10 when at least one row is selected and 9 when none is.
      eventOccurred(this, new String("ResourceSelection"), eventId);
    }
  }

  /**
   * The chooser is created once and reused, so its directory and filters carry over between
   * uploads.
   */
  private JFileChooser getFileChooser()
   {
      if (_fileChooser == null)
      {
         File startPath = null;
         
         // Get the file path, if there is no value then default to our start directory.
         try
         {
            // If the setting cannot be read, startPath stays null and JFileChooser opens in its
            // default directory.
            startPath = new File(_conduit.getData(LOCAL_SETTINGS_RESOURCE_DIRECTORY).stringValue());
         }
         catch (GetDataException e)
         {
            // if we can't get the data the start path is null which is ok.
         }
         
         _fileChooser = new JFileChooser(startPath);
         _fileChooser.setDialogTitle(_labels.getString("ChooseFile"));
         _fileChooser.setApproveButtonText(_labels.getString("Load"));
         _fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         // Several files can be chosen at once; onUpload processes each one.
         _fileChooser.setMultiSelectionEnabled(true);

      // Fonts and Overlays panels get their own filter; any other resource name gets both, overlay
      // first.
      if(_resourceName.equals(_labels.getString("Fonts")))
      {
         _fileChooser.addChoosableFileFilter(new ResourceFilter(_fontExtensionList, "Font")); 
      }
      else if(_resourceName.equals(_labels.getString("Overlays")))
      {
         _fileChooser.addChoosableFileFilter(new ResourceFilter(_overlayExtensionList, "Overlay")); 
      }
      else
      {
         _fileChooser.addChoosableFileFilter(new ResourceFilter(_overlayExtensionList, "Overlay"));   
         _fileChooser.addChoosableFileFilter(new ResourceFilter(_fontExtensionList, "Font"));   
      }
         // Removing the accept-all filter leaves only the resource filters, so the list shows
         // matching files and directories.
         _fileChooser.setAcceptAllFileFilterUsed(false);
         
         // Under Motif, refresh the file list whenever the filter changes.
         if(UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel")
            && !System.getProperty("os.name").startsWith("Mac OS"))
         {
            // Only under Motif and not on Mac OS: after a filter change the file list is redrawn,
            // using the list found by getBaseList.
            getFilterComboBox(_fileChooser).addItemListener(new ItemListener()
            {
               public void itemStateChanged(ItemEvent e)
               {
                  try
                  {
                     // An interruption here is ignored and the list is still updated.
                     Thread.sleep(1);
                  } catch (InterruptedException e1)
                  {
                  }
                  getBaseList(_fileChooser).updateUI();
               }
            });
         }
      }

      return _fileChooser;
   }
   
   private void onUpload()
   {
      File[] files;
      int loadSuccess;
      Map settings = null;
      
      // The approve button text set in getFileChooser is used, because null is passed as the text
      // here.
      loadSuccess = getFileChooser().showDialog(this, null);
      if(JFileChooser.APPROVE_OPTION == loadSuccess)
      {
         // Update local settings with the last directory that the user selected.
         settings = Collections.singletonMap(LOCAL_SETTINGS_RESOURCE_DIRECTORY,
                                             new StringElem(getFileChooser().getCurrentDirectory().getPath()));
         // Stores the chosen directory for getFileChooser to read the next time a chooser is
         // created.
         _conduit.setData(new Hashtable(settings), new SetDataAdapter());

         // Under Motif, read the selection from the file list itself.
         if (UIManager.getLookAndFeel().getClass().getName().equals("com.sun.java.swing.plaf.motif.MotifLookAndFeel"))
         {
            // Under Motif the selection is read from the chooser's internal list through
            // getBaseList and converted to File objects.
            files = convertToFileArray(getBaseList(getFileChooser()).getSelectedValues());
         } else
         {
            files = getFileChooser().getSelectedFiles();
         }

         // Each chosen file is handled in order; a failure for one file shows a message and the
         // loop goes on to the next.
         _conduit.post(new Runnable()
         {
             String ext;
             
             String folder;
            
             public void run()
             {
                for(int counter = 0; counter < files.length; counter++)
                { 
                   // Only VALID proceeds; a missing or empty file shows a message, and any other
                   // result leaves startTransfer false.
                   int fileValidity = FileHelper.getInstance().isFileValid(files[counter]);
                   boolean startTransfer = false;
                   switch (fileValidity)
                   {
                   case FileHelper.VALID:
                       try
                       {    
                          // Work out the target folder from the file's extension.
                          ext = FileHelper.getInstance().getExtension(files[counter].getName());
                          // The folder comes from getFolderFromExtension and is reused below in
                          // the stored path and the "Add" request.
                          folder = getFolderFromExtension(ext);
                          String fileName = FileHelper.getInstance().getBaseName(files[counter].getName());

                          // Check if a file with this name exist.
                          MapElem checkParams = new MapElem();
                          checkParams.addChild("type", new StringElem(folder));
                          checkParams.addChild("name", new StringElem(fileName));
                          // Sends CheckExistence with the folder as type and the base name as
                          // name; a true reply means a file with that name is already stored.
                          Element conn = 
                             _conduit.callMethod("storageDownloaderService",
                                                 "Configure",
                                                 new ListElem().add("CheckExistence").add(checkParams));

                          // If the file exists then ask if user want to overwrite it.
                          if (conn.booleanValue())
                          {
                             int ow = FileHelper.getInstance().confirmOverwrite(files[counter],
                                                                                ResourceTablePanel.this);
                             // Any answer other than Yes skips this file.
                             if (ow == JOptionPane.YES_OPTION) {
                                startTransfer = true;
                             } else {
                                startTransfer = false;
                             }
                          } else {
                             startTransfer = true;
                          }
                       } catch (Exception e1)
                       {
                          // Any exception, including a failed CheckExistence call, skips this file
                          // after showing an error naming it.
                          startTransfer = false;
                          JOptionPane.showMessageDialog(ResourceTablePanel.this,
                                                        _labels.getString("ErrorUploadingFiles") + ": " + files[counter].getName());
                          e1.printStackTrace();
                       }
                       break;
                   case FileHelper.INVALID_NON_EXISTENT:
                      startTransfer = false;
                      JOptionPane.showMessageDialog(ResourceTablePanel.this,
                                                    _labels.getString("FileNotExist"));
                      break;
                   case FileHelper.INVALID_EMPTY:
                      startTransfer = false;
                      JOptionPane.showMessageDialog(ResourceTablePanel.this,
                                                    _labels.getString("FileShort"));
                      break;
                   }
                   
                   if(startTransfer)
                   {
                      try
                      {
                         // The store path keeps the full file name, while the existence check
                         // above used only the base name.
                         String newFile = FILE_LOCATION + folder + "/" + files[counter].getName();
                         FileStore store = new FileStore(_conduit);
                         store.putFile(files[counter], newFile);

                         // Registers the uploaded path with the service under the same folder
                         // type, with an empty description.
                         MapElem addParams = new MapElem();
                         addParams.addChild("description",  new StringElem(""));
                         addParams.addChild("path",         new StringElem(newFile));
                         addParams.addChild("type",         new StringElem(folder));
                         
                         Element conn = 
                            _conduit.callMethod("storageDownloaderService",
                                                "Configure",
                                                new ListElem().add("Add").add(addParams));
                         // A reply with exactly one child is read as a failure, and its "Error"
                         // child is a label key for the message.
                         if(conn.getNumChildren()==1)
                         {
                            JOptionPane.showMessageDialog(ResourceTablePanel.this,
                                                          _labels.getString("ErrorUploadingFiles") + " : " + files[counter].getName() + "\n" +
                                                          _labels.getString(conn.getChild("Error").stringValue()));
                         }

                      } catch (IOException e)
                      {
                         // A failed copy or Add call shows an error for this file and continues
                         // with the next.
                         JOptionPane.showMessageDialog(ResourceTablePanel.this,
                                                       _labels.getString("ErrorUploadingFiles") + ": " + files[counter].getName());
                         e.printStackTrace();
                      } catch (MethodException e)
                      {
                         JOptionPane.showMessageDialog(ResourceTablePanel.this,
                                                       _labels.getString("ErrorUploadingFiles") + ": " + files[counter].getName());
                         e.printStackTrace();
                      }
                   }
                }
                // Refresh the table after any changes.
                refresh();
             }
         });
      }
   }

   /**
    * Does nothing without a selection; otherwise asks for confirmation, removes every selected
    * file, then reloads the table.
    */
   private void onRemove(){
    List selectedRenderers = getSelectedRenderers();
    int totalSelected = selectedRenderers.size();

    if(totalSelected>0)
    {
      int rc = JOptionPane.showConfirmDialog(
                    this,
                    _labels.getString("VerifyDeleteItems"), 
                    _labels.getString("Remove"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
      
      if(rc==JOptionPane.YES_OPTION)
      { 
        // The fileIds are collected before any removal, because refresh rebuilds every renderer.
        List fileIds = new ArrayList();
        
        Iterator iter = selectedRenderers.iterator();
        ResourceRowRenderer renderer;
        
        while(iter.hasNext())
        {
           renderer = (ResourceRowRenderer)iter.next();
           fileIds.add(renderer.getFileId());
        }
        
        doRemove(fileIds);
        
        // Refresh the table after any changes.
        refresh();
      }
    }
  }
   
  /**
   * Sends one Remove call per fileId; a failure is printed and the remaining ids are still tried.
   */
  private void doRemove(final List fileIds){
    Iterator it = fileIds.iterator();
    
    while(it.hasNext())
    {
      try
      {
         MapElem removeParams = new MapElem();
         removeParams.addChild("fileId", new StringElem((String)it.next()));
         _conduit.callMethod("storageDownloaderService",
                             "Configure",
                             new ListElem().add("Remove").add(removeParams));

      }catch(MethodException me)
      {
         System.out.println("Encountered a problem trying to remove a Resource!");
         me.printStackTrace();
      }
    }   
  }
   
   /**
    * Searches Fonts, then Overlays, and returns the entry name of the first value that equals ext
    * exactly (case-sensitive), e.g. Fonts {X:"ttf"} with ext "ttf" gives "X".
    */
   private String getFolderFromExtension(String ext)
   {
      String folderName = null;
      Element fonts = _extensionData.getChild("Fonts");
      ElementIterator iter = fonts.iterator();
      
      boolean found = false;
      
      while(iter.hasNext())
      {
         folderName = iter.nextName();
         Element fontExt = iter.next();
         String strElem = fontExt.stringValue();
         if(strElem.equals(ext))
         {
           found=true;
           break;
         }
      }
      
      // If nothing matches, folderName holds the name of the last entry visited, and is null only
      // when both lists are empty.
      if(!found){
         Element overlays = _extensionData.getChild("Overlays");         
         iter = overlays.iterator();
         
         while(iter.hasNext())
         {
            folderName = iter.nextName();
            Element fontExt = iter.next();
            String strElem = fontExt.stringValue();
            if(strElem.equals(ext))
               break;
         }
      }

      return folderName;
   }

   /**
    * Digs the file list out of the file chooser's component tree.
    * 
    * @param parent
    *                the JFileChooser
    * @return the JList
    */
   private JList getBaseList(JFileChooser parent)
   {
      // Follows fixed child indexes into the chooser's component tree; the casts throw if the look
      // and feel builds a different tree.
      return (JList) ((Container) ((Container) ((Container) ((Container) ((Container) parent
            .getComponent( 0 )).getComponent( 3 )).getComponent( 2 ))
            .getComponent( 1 )).getComponent( 0 )).getComponent( 0 );
   }

   /**
    * Digs the filter combo box out of the file chooser's component tree.
    * 
    * @param parent
    *                the JFileChooser
    * @return the JComboBox
    */
   private JComboBox getFilterComboBox(JFileChooser parent)
   {
      // Uses the same fixed-index path as getBaseList, with a different branch at the third level.
      return (JComboBox) ((Container) ((Container) ((Container) _fileChooser
            .getComponent( 0 )).getComponent( 3 )).getComponent( 0 ))
            .getComponent( 1 );
   }


   
   /**
    * Convert an array of generic objects to an array of files.
    * @param objects the objects to convert.
    * @return the converted array of files.
    */
   private File[] convertToFileArray(Object[] objects)
   {
      // Each element must be a File, or the cast throws ClassCastException.
      File[] fileArray = new File[objects.length];

      for (int i = 0; i < objects.length; i++)
      {
         fileArray[i] = (File) objects[i];
      }

      return fileArray;
   }
   

 
   class ResourceFilter extends FileFilter {

       /**
        * Holds the given list itself, so it sees the extension lists the constructor filled.
        */
       List _ext;
       
       String _resType;

       public ResourceFilter(List ext , String resType) {
           _ext = ext;
           _resType = resType;
       }

       public boolean accept(File file) {
           // Anything that is not a plain file, such as a directory, is accepted.
           if(file.isFile()) {
               String filename = file.getName();
               // Matching is a case-sensitive suffix test, so "a.TTF" does not match "ttf".
               for (int i=0; i < _ext.size(); i++)
                  if(filename.endsWith((String)_ext.get(i)))
                     return true;
               return false;
           }
           return true;
       }

       public String getDescription() {
          String desc = "";
          // Types other than "Font" and "Overlay" get an empty description.
          if ("Font".equals(_resType))
          {
            desc =  DESCRIPTION_FONT;
          } else if ("Overlay".equals(_resType))
          {
            desc = DESCRIPTION_OVERLAY;
          }
          return desc;
       }
   }
}
