/*
 * Runs a three-step wizard: a page for choosing printers with a disk option, a page for choosing
 * printers with a flash option, and a final page listing the chosen resource files and printers.
 * The sequence pane's selected index picks which card of the card layout is shown, and
 * eventOccurred turns the child pages' events into selection state, step-button enabling and
 * complete or incomplete notices with a button-state string sent through super. On reaching the
 * last step, folder or all-printer choices are resolved into address-to-name maps by querying
 * devices under each folder and keeping those with the chosen option that are authorized.
 * synchronize then builds one entry per file, printer and target, and posts download, which gets a
 * task id, shows a status dialog and asks the storage downloader service to run.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.conduit.LocalConduit;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.device.download.StatusFeedbackDialog;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

// Wizard page that lets the user choose printers having a hard disk or flash and then
// downloads the selected resource files to them.
public class StorageDownloadPage extends MVPanel implements SequencePaneListener, DataListener
{
   
   private static final long serialVersionUID = 9125098281400887406L;

   // Capability queries selecting the printers that have a disk or a flash option:
   private static final String DISK_CAPABILITY =
            "configuration.options.name.*.name\n" + "Disk.*\n" + "EQUAL\n"
                     + "connectedDevices.*.<name>.configuration.options.name.*.name\n" + "Disk.*\n" + "EQUAL\n" + "OR\n";
   
   /**
    * Same shape as DISK_CAPABILITY with "Flash.*" in place of "Disk.*"; it is handed to the flash
    * selection page as its "Capability" parameter.
    */
   private static final String FLASH_CAPABILITY =
            "configuration.options.name.*.name\n" + "Flash.*\n" + "EQUAL\n"
                     + "connectedDevices.*.<name>.configuration.options.name.*.name\n" + "Flash.*\n" + "EQUAL\n"
                     + "OR\n";

   // Number of wizard steps
   private static final int NUMBER_OF_PANELS = 3;

   // The step indicator panel
   private SequencePane _sequencePane;

   /**
    * Cards are named "0", "1" and "2", the same as the sequence pane indices, so showPanel can
    * switch by index.
    */
   private CardLayout _cardPane;
   private JPanel _visualPanel;

   // The individual wizard steps:
   private VisualProxy _selectPrinterHardDiskPanel;
   private VisualProxy _selectPrinterFlashSimmPanel;
   /**
    * Cast to FinalChoicePanel in showPanel and buildParam, so the conduit must return that type
    * for the requested name.
    */
   private VisualProxy _finalChoicePanel;
   /**
    * One Integer per step in step order, each starting at 3; eventOccurred overwrites the entry at
    * _curPane with 9 on incomplete and 10 on complete, and only the value 9 is tested afterwards.
    */
   private List _stepStatus = new ArrayList();
   
   // Printers and folders chosen for each target
   private Map _selectedPrintersHavingDisk = new HashMap();
   /**
    * Keys are device addresses; buildParam turns each value into a device name with toString and
    * compares it with the names picked on the final page.
    */
   private Map _selectedPrintersHavingFlash = new HashMap();
   /**
    * Folder path string, possibly several joined by ";"; stays null until a folder choice is read
    * or the all-printers choice is resolved in showPanel.
    */
   private String _selectedFoldersDisk;
   private String _selectedFoldersFlash;
         
   /**
    * Holds "SelectedPrinters", "SelectedFolders" or "AllPrinters" as read from the page; with the
    * starting value, showPanel leaves the printer map exactly as eventOccurred set it.
    */
   private String _lastSelectedRadioButtonDisk = "SelectedPrinters";
   private String _lastSelectedRadioButtonFlash = "SelectedPrinters";
   
   /**
    * Index of the current step, 0 to 2, used to index _stepStatus; as a fresh field it is 0, so
    * the constructor shows card "0".
    */
   private int _curPane;
   private static final Integer FONT_SIZE = new Integer( 12 );

   /**
    * Element returned by GetUniqueId; download adds it to the request as "taskId" and hands it to
    * the status dialog.
    */
   private Element _taskId;
   private String _id;
   private String _status;
   
   /**
    * Set by clean and dirty events; every eventOccurred call ends by reporting clean or dirty
    * through super from this flag.
    */
   private boolean _bClean;
   /**
    * Decides whether eventOccurred forwards complete or incomplete notices; cleared by clean
    * events from the selection pages and by incomplete events.
    */
   private boolean _bComplete;

   /**
    * Makes getSelectedPrinters send the LocalConduit authorized-device request only once, whether
    * or not it succeeds.
    */
   private boolean _checkedLocalCoduit;
   /**
    * A dirty flag is true when that page has a non-empty selection; either flag enables step 2 and
    * the "BackNext" button state on step 1.
    */
   private boolean _isDiskSelectionDirty;
   private boolean _isFlashSelectionDirty;
   /**
    * Result of refreshSelectedPrintersTable in showPanel; when navigation lands on the last step,
    * _bComplete is true only if this is true.
    */
   private boolean _enableFinishButton;
   
   /**
    * Stays null until dataUpdate stores the authorized-device table; getCapableDeviceMap checks
    * adapter addresses against its keys.
    */
   private Map _localConduitDeviceList;

   /**
    * Names of matched printers, appended by buildParam once per matching address and passed to the
    * status dialog.
    */
   private Vector _printers = new Vector();
    
   /**
    * params must hold "selectedResourceRenderers", which is passed on to the final page; the
    * conduit supplies the three step pages as visual proxies.
    */
   public StorageDownloadPage( OutputConduit conduit, Map params )
   {
      super( conduit );

      setLayout( new BorderLayout( 0, 0 ) );
      JPanel tmpPanel = new JPanel();

      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      int screenWidth = 1 * screenSize.width;
      int screenHeight = 1 * screenSize.height;

      int panelWidth = 800;
      int panelHeight = 375;
      int titlePanelHeight = 90;
      int windowFrameWidth = 20;
      int windowFrameHeight = 70;

      // The panel shrinks only when the screen cannot fit it plus the frame: an 800-pixel-wide
      // screen is at most 820, so the width becomes 780; a 400-pixel-high screen is at most 445,
      // so the height becomes 330.
      if( screenWidth <= ( panelWidth + windowFrameWidth ) )
         panelWidth = screenWidth - windowFrameWidth;

      if( screenHeight <= ( panelHeight + windowFrameHeight ) )
         panelHeight = screenHeight - windowFrameHeight;

      Dimension titlePanelDimension = new Dimension( panelWidth, titlePanelHeight );
      // The card area is 50 pixels wider than the panel, so on a large screen it is 850 by 375.
      Dimension windowDimension = new Dimension( panelWidth + 50, panelHeight );

      List panels = new ArrayList();
      Map panelProperties;

      // Create the Hard Disk wizard step
      panelProperties = createWizardStepMap( 0, "SelectPrintersHardDisk" );
      panels.add( panelProperties );
      // Statuses are added in the same order as the step maps, so list index equals step index.
      _stepStatus.add( new Integer( 3 ) );

      // Create the Flash SIMM wizard step
      panelProperties = createWizardStepMap( 1, "SelectPrintersFlash" );
      panels.add( panelProperties );
      _stepStatus.add( new Integer( 3 ) );

      // Create the final choices / destination wizard step
      panelProperties = createWizardStepMap( 2, "DownloadResources" );
      panels.add( panelProperties );
      _stepStatus.add( new Integer( 3 ) );

      // Create the step indicator pane
      _sequencePane = new SequencePane( _conduit, NUMBER_OF_PANELS, new Vector( panels ) );
      _sequencePane.setMinimumSize( titlePanelDimension );
      _sequencePane.setPreferredSize( titlePanelDimension );
      // Step 2's button starts enabled; eventOccurred later enables or disables it from the two
      // dirty flags.
      _sequencePane.setEnableStepButtons( new int[]
      {
         2
      }, true );

      _sequencePane.addSequencePaneListener( this );
      // The sequence pane is registered for the two event types that eventOccurred raises through
      // super with step indices and button-state strings.
      registerForEvent( MVEventListener.EVENT_COMPLETE, _sequencePane );
      registerForEvent( MVEventListener.EVENT_INCOMPLETE, _sequencePane );

      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints cns = new GridBagConstraints();

      tmpPanel.setLayout( gbl );
      cns.anchor = GridBagConstraints.NORTHWEST;
      cns.gridx = 0;
      cns.gridy = 0;
      // Both rows span 11 columns; the card area below the step indicator is 5 rows high.
      cns.gridwidth = 11;
      cns.gridheight = 1;
      cns.fill = GridBagConstraints.HORIZONTAL;
      tmpPanel.add( _sequencePane, cns );

      cns.gridy++;
      cns.gridwidth = 11;
      cns.gridheight = 5;

      // Create a card pane so only one task page is shown at a time. This gets switched
      // according to the current selected step:
      _cardPane = new CardLayout( 10, 10 );
      _visualPanel = new JPanel( _cardPane );

      // Create the page to choose printers having a hard disk:
      Map hardDiskPanelParams = new HashMap( 2 );
      hardDiskPanelParams.put( "Capability", DISK_CAPABILITY );
      hardDiskPanelParams.put( "DeviceType", "Printer" );
      // The disk and flash pages are the same proxy type and differ only in the capability query;
      // their complete and incomplete events are how eventOccurred learns the selection.
      _selectPrinterHardDiskPanel = _conduit.requestVisualProxy( "clientui.device.printer.storage.ChoosePrintersPanel", hardDiskPanelParams );
      _selectPrinterHardDiskPanel.registerForEvent( MVEventListener.EVENT_COMPLETE, this );
      _selectPrinterHardDiskPanel.registerForEvent( MVEventListener.EVENT_INCOMPLETE, this );

      // Create the page to handle Flash/SIMM selection
      Map flashPanelParams = new HashMap( 2 );
      flashPanelParams.put( "Capability", FLASH_CAPABILITY );
      flashPanelParams.put( "DeviceType", "Printer" );
      _selectPrinterFlashSimmPanel = _conduit.requestVisualProxy( "clientui.device.printer.storage.ChoosePrintersPanel", flashPanelParams );
      _selectPrinterFlashSimmPanel.registerForEvent( MVEventListener.EVENT_COMPLETE, this );
      _selectPrinterFlashSimmPanel.registerForEvent( MVEventListener.EVENT_INCOMPLETE, this );

      // Create the final page so the user can click a finish button when ready

      Map finalResourceFilesChoiceParams = new HashMap( 1 );
      finalResourceFilesChoiceParams.put( "selectedResourceRenderers", params.get("selectedResourceRenderers"));
      _finalChoicePanel = _conduit.requestVisualProxy( "clientui.device.printer.storage.FinalChoicePanel",
            finalResourceFilesChoiceParams );
      _finalChoicePanel.registerForEvent( MVEventListener.EVENT_COMPLETE, this );
      _finalChoicePanel.registerForEvent( MVEventListener.EVENT_INCOMPLETE, this );
      // Selection events from the final page carry "true" or "false", which eventOccurred parses
      // into _bComplete.
      _finalChoicePanel.registerForEvent( MVEventListener.EVENT_SELECTION, this );
      
      // Add the sub panels to the card pane:
      _visualPanel.add( (JComponent) _selectPrinterHardDiskPanel, "0" );
      _visualPanel.add( (JComponent) _selectPrinterFlashSimmPanel, "1" );
      _visualPanel.add( (JComponent) _finalChoicePanel, "2" );

      // Set the border and show the first page:
      _visualPanel.setBorder( new Border()
      {
         // Four 5-pixel light gray strips are drawn, inset 5 pixels from the edges.
         public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
         {
            g.setColor( new Color( 224, 224, 224 ) );
            // With a width of 850 the top strip runs from x+5 to x+845 and is 5 pixels high; the
            // other three fillRect calls draw the right, bottom and left strips of the same
            // thickness.
            g.fillRect( ( x + 5 ), ( y + 5 ), ( width - 10 ), 5 );
            g.fillRect( ( x + width - 10 ), ( y + 5 ), 5, ( height - 10 ) );
            g.fillRect( ( x + 5 ), ( height - 10 ), ( width - 10 ), 5 );
            g.fillRect( ( x + 5 ), ( y + 5 ), 5, ( height - 10 ) );
         }

         public boolean isBorderOpaque()
         {
            return true;
         }

         public Insets getBorderInsets( Component c )
         {
            // Zero insets reserve no space for the strips; they sit in the gap left by the
            // CardLayout spacing.
            return new Insets( 0, 0, 0, 0 );
         }
      } );

      // Switch to the first card pane
      if( _curPane == 0 )
         _cardPane.show( _visualPanel, "0" );

      // The card area fills both directions in the second grid row.
      cns.fill = GridBagConstraints.BOTH;
      _visualPanel.setMinimumSize( windowDimension );
      _visualPanel.setPreferredSize( windowDimension );
      tmpPanel.add( _visualPanel, cns );

      add( tmpPanel, BorderLayout.CENTER );

   }

   // Builds the property map for a wizard step
   private Map createWizardStepMap( int step, String name )
   {
      // For example, step 0 yields Index 0, Label "SelectPrintersHardDisk" and FontSize 12.
      Map properties = new HashMap();
      properties.put( "Index", new Integer( step ) );
      properties.put( "Label", name );
      properties.put( "FontSize", FONT_SIZE );
      return properties;
   }

   // If the query failed, there's nothing we can do about it, just write a message to the console:
   public void dataRequestFailed( GetDataException ex )
   {
      // After a failure _localConduitDeviceList stays null, so authorization in
      // getCapableDeviceMap rests on the adapter state alone.
      System.err.println( "Query to LocalConduit failed ..." );
   }

   // Receives the list of authorized devices from the LocalConduit:
   public void dataUpdate( Hashtable data )
   {
      // The reply is read under the same key getSelectedPrinters requested; the stored table is
      // replaced only when the inner AuthorizedDeviceList child exists, otherwise the previous
      // value stays.
      MapElem authorizedDeviceList = (MapElem) data.get( "SessionBased.AuthorizedDeviceList" );
      if( authorizedDeviceList.hasChild( "AuthorizedDeviceList" ) )
         _localConduitDeviceList = (Hashtable) authorizedDeviceList.getChild( "AuthorizedDeviceList" ).objectValue();
   }

   /**
    * Button state changes from the sequence pane need no action here.
    */
   public void setButtonState( boolean bState )
   {}

   // Called by the wizard step change handler to get the new page to show:
   public void setButtonIndex( int nButtonPanel )
   {
      // The index argument is not used; showPanel reads the sequence pane's selected index itself.
      showPanel();
   }

   // Show the page of the currently selected wizard step:
   public void showPanel()
   {
      int panelIndex = _sequencePane.getSelectedIndex();
      switch( panelIndex )
      {
         case 0:
            // Select printers having hardware disk:
            _cardPane.show( _visualPanel, "0" );
            // Sending clean through this class's own eventOccurred sets _bClean and clears
            // _bComplete, because the generator is not the final page, so a selection event is
            // needed before the page counts as complete.
            eventOccurred( this, new String(), MVEventListener.EVENT_CLEAN );
            break;

         case 1:
            // Select printers having flash card:
            _cardPane.show( _visualPanel, "1" );
            eventOccurred( this, new String(), MVEventListener.EVENT_CLEAN );
            break;

         case 2:
            // Present the final pane

            if ( _lastSelectedRadioButtonDisk.equals( "SelectedFolders" ) )
            {
               _selectedPrintersHavingDisk = getSelectedPrinters( "Disk" );
            }
            else if ( _lastSelectedRadioButtonDisk.equals( "AllPrinters" ))
            {
               // The all-printers choice is resolved by querying a fixed root folder path.
               _selectedFoldersDisk = "rootFolder._folders.folders:0";
               _selectedPrintersHavingDisk = getSelectedPrinters( "Disk" );
            }

            if ( _lastSelectedRadioButtonFlash.equals( "SelectedFolders" ) )
            {
               _selectedPrintersHavingFlash = getSelectedPrinters( "Flash" );
            }              
            else if ( _lastSelectedRadioButtonFlash.equals( "AllPrinters" ))
            {
               _selectedFoldersFlash = "rootFolder._folders.folders:0";
               _selectedPrintersHavingFlash = getSelectedPrinters("Flash");
            }
            
            ((FinalChoicePanel)_finalChoicePanel).refreshSelectedResourcesTable();
            
            // The final page fills its tables from the two maps, and its return value decides
            // whether the finish button may be enabled.
            _enableFinishButton =((FinalChoicePanel)_finalChoicePanel).refreshSelectedPrintersTable( _selectedPrintersHavingDisk, _selectedPrintersHavingFlash );
            _cardPane.show( _visualPanel, "2" );
            // Feeding the result back as a selection event from the final page makes eventOccurred
            // set _bComplete from it.
            eventOccurred( _finalChoicePanel, String.valueOf(_enableFinishButton), MVEventListener.EVENT_SELECTION );
            break;

         default:
            break;
      }
   }

   // Tracks page navigation and the printer selections, then updates the page and button states:
   public boolean eventOccurred( Object generator, Object data, int type )
   {
      boolean eventHandled = false;

      if( type == MVEventListener.EVENT_SELECTION )
      {
         if ( generator instanceof FinalChoicePanel )
         {
            // Data from the final page is its "true" or "false" string.
            _bComplete = BooleanElem.valueOf( data.toString() ).booleanValue();
         }
         else
         {
            // Any other selection event is navigation: "Next" moves one step forward and any other
            // data moves one step back; for example "Next" on step 1 selects step 2.
            _curPane = _sequencePane.getSelectedIndex();
            if( data.equals( "Next" ) )
            {
               _curPane++;
               _sequencePane.setSelectedIndex( _curPane );
            }
            else
            {
               _curPane--;
               _sequencePane.setSelectedIndex( _curPane );
            }
   
            // Enable the finish button if on the last page:
            if( _curPane == 2 )
            {
               // Entering the last step counts as complete only when showPanel found printers to
               // enable finish.
               _bComplete = true;
               if (!_enableFinishButton)
               {
                  _bComplete = false;
               }
            }
            else
            {
               _bComplete = false;
            }
         }
         eventHandled = true;
         
      }
      else if( type == MVEventListener.EVENT_CLEAN || type == MVEventListener.EVENT_DIRTY || type == MVEventListener.EVENT_COMPLETE || type == MVEventListener.EVENT_INCOMPLETE )
      {
         // Only complete and incomplete events from a printer selection page update the selection;
         // which page is read depends on the sequence pane's selected index, not on the generator.
         if (( type == MVEventListener.EVENT_COMPLETE || type == MVEventListener.EVENT_INCOMPLETE ) && generator instanceof PrinterSelectionPanel)  
         {
            switch( _sequencePane.getSelectedIndex() )
            {
               case 0:   // ChoosePrintersPanel: Disk
                  
                  // The radio choice is read first because it decides which getter supplies the
                  // selection and how dirtiness is judged.
                  _lastSelectedRadioButtonDisk = ((PrinterSelectionPanel)_selectPrinterHardDiskPanel).getSelectedRadioButton();
               
                  if ( _lastSelectedRadioButtonDisk.equals( "SelectedPrinters" ) )
                  {
                     // A chosen printer map with no entries leaves the disk page not dirty; one or
                     // more entries make it dirty.
                     _selectedPrintersHavingDisk = ((PrinterSelectionPanel)_selectPrinterHardDiskPanel).getSelectedDevices(); //Map   
                     if ( _selectedPrintersHavingDisk.size() == 0 )
                     {
                        _isDiskSelectionDirty = false;
                     }
                     else
                     {
                        _isDiskSelectionDirty = true;
                     }
                  }
                  else if ( _lastSelectedRadioButtonDisk.equals( "SelectedFolders" ) )
                  {
                     // An empty folder string means no folder was picked; a value such as "a;b"
                     // later resolves to the devices in both folders.
                     _selectedFoldersDisk = ((PrinterSelectionPanel)_selectPrinterHardDiskPanel).getSelectedFolders();
                     if ( _selectedFoldersDisk.equals( "" ) )
                     {
                        _isDiskSelectionDirty = false;
                     }
                     else
                     {
                        _isDiskSelectionDirty = true;
                     }
                  }
                  else if ( _lastSelectedRadioButtonDisk.equals( "AllPrinters" ) )
                  {
                     // The all-printers choice counts as a selection without further checks; it is
                     // resolved in showPanel.
                     _isDiskSelectionDirty = true;
                  }   

            
                  break;
                  
               case 1:   //ChoosePrintersPanel: Flash
                     
                  // Same handling as the disk page, applied to the flash page's fields.
                  _lastSelectedRadioButtonFlash = ((PrinterSelectionPanel)_selectPrinterFlashSimmPanel).getSelectedRadioButton();
            
                  if ( _lastSelectedRadioButtonFlash.equals( "SelectedPrinters" ) )
                  {
                     _selectedPrintersHavingFlash = ((PrinterSelectionPanel)_selectPrinterFlashSimmPanel).getSelectedDevices(); //Map   
                     if ( _selectedPrintersHavingFlash.size() == 0 )
                     {
                        _isFlashSelectionDirty = false;
                     }
                     else
                     {
                        _isFlashSelectionDirty = true;
                     }
                  }
                  else if ( _lastSelectedRadioButtonFlash.equals( "SelectedFolders" ) )
                  {
                     _selectedFoldersFlash = ((PrinterSelectionPanel)_selectPrinterFlashSimmPanel).getSelectedFolders();
                     if ( _selectedFoldersFlash.equals( "" ) )
                     {
                        _isFlashSelectionDirty = false;
                     }
                     else 
                     {
                        _isFlashSelectionDirty = true;
                     }
                  }
                  else if ( _lastSelectedRadioButtonFlash.equals( "AllPrinters" ) )
                  {
                     _isFlashSelectionDirty = true;
                  }      
   
                  break;

               default:
                  break;
            }
         }

         // Enable the final step button only if a disk or flash selection was made
         if ( _isDiskSelectionDirty || _isFlashSelectionDirty )
         {
            // The final step is reachable once either page holds a selection and is locked again
            // when both are empty.
            _sequencePane.setEnableStepButtons( new int[]{ 2 }, true );
         }
         else
         {
            _sequencePane.setEnableStepButtons( new int[]{ 2 }, false );
         }
         
         switch( type )
         {
            case MVEventListener.EVENT_DIRTY:
               _bClean = false;
               break;
               
            case MVEventListener.EVENT_CLEAN:
               _bClean = true;
               if ( !( generator instanceof FinalChoicePanel ) )
               {
               	  _bComplete = false; //this is for those pages with list options, always need to pick something to complete that page.
               }
               break;
               
            case MVEventListener.EVENT_INCOMPLETE:
               // The status replaces the entry at _curPane.
               _stepStatus.set( _curPane, new Integer( 9 ) );
               _bComplete = false;
               break;
   
            case MVEventListener.EVENT_COMPLETE:
               // A complete event marks the current step's status; only the final page's complete
               // also sets _bComplete directly, while the selection pages leave it unchanged.
               _stepStatus.set( _curPane, new Integer( 10 ) );
               if ( generator instanceof FinalChoicePanel )
               {
                  _bComplete = true;
               }
               break;
            
            default:
               break;
         }

         eventHandled = true;
      }

      // Report whether the page is clean:
      if( _bClean == true )
      {
         // Every call, whatever the event type, reports the clean or dirty state to super.
         super.eventOccurred( this, new String(), MVEventListener.EVENT_CLEAN );
      }
      else
      {
         super.eventOccurred( this, new String(), MVEventListener.EVENT_DIRTY );
      }

      // The button state is chosen from the selected step: for example, on step 1 with a disk map
      // of two printers the disk flag is dirty, so "BackNext" is sent.
      String spButtonState = new String();

      // Display the Next button enabled if we are on the first panel:
      if( _sequencePane.getSelectedIndex() == 0 )
         spButtonState = new String( "Next" );

      // Display the Back button enabled if on the last panel:
      else if( _sequencePane.getSelectedIndex() == 2 ) 
         spButtonState = new String( "Back" );

      // A disk or flash selection was made
      else if ( _isDiskSelectionDirty || _isFlashSelectionDirty )  
         spButtonState = new String( "BackNext" );

      // Nothing selected yet, only allow stepping back
      else
         spButtonState = new String( "Back" );

      if( _bComplete == true )
      {
         // Two complete notices are sent: the current step index as text, then the button state;
         // on step 2 that is "2" and then "Back".
         super.eventOccurred( this, new String( new Integer( _curPane ).toString() ), MVEventListener.EVENT_COMPLETE );
         super.eventOccurred( this, spButtonState, MVEventListener.EVENT_COMPLETE );
      }
      else
      {
         // When not on the last step and the current step's status is 9, an incomplete notice
         // carrying the next step's index is sent first; for example step 0 sends "1".
         if( _curPane != 2 && ((Integer) _stepStatus.get( _curPane )).intValue() == 9 )
         {
            super.eventOccurred( this, new String( new Integer( _curPane + 1 ).toString() ), MVEventListener.EVENT_INCOMPLETE );
         }
         super.eventOccurred( this, spButtonState, MVEventListener.EVENT_INCOMPLETE );
      }

      // Only events of types not handled above are passed on to super; handled events return true.
      if( eventHandled == false )
         return super.eventOccurred( generator, data, type );

      return true;
   }
   
   /**
    * The request is built on the calling thread and the download is posted only when it has
    * entries; finalCall runs straight after posting, without waiting for the download.
    */
   public void synchronize( SynchronizationListener listener )
   {
      final SynchronizationMonitor monitor = new SynchronizationMonitor( this, listener );
      //make param for invoke method
      final Element runOnPrt = buildParam();
      // buildParam returns an empty map element when no file and device pair was built.
      if (runOnPrt.getNumChildren() != 0  ) //Invoke download() to copy files to printer
      {
         _conduit.post( new Runnable()  
         {
            public void run()
            {
               download(runOnPrt);
            }
         } );
      }
      monitor.finalCall();
   }
   
   public String getTitle()
   {
      // The title comes from the "SendToPrinter" label resource.
      return( _labels.getString( "SendToPrinter" ) );
   }
   
   
   /**
    * Matches the device names picked on the final page back to addresses in the stored maps, then
    * crosses every chosen file with every matched address for each target.
    */
   private Element buildParam()
   {
      List printersHavingDisk = new ArrayList();
      List printersHavingFlash = new ArrayList();
            
      //buildup printer list for disk
      List selectedDevicesForDisk = ((FinalChoicePanel)_finalChoicePanel).getFinalSelectedDevices("Disk");
      for (int i=0; i<selectedDevicesForDisk.size(); ++i )
      {
      
         String selectedDeviceName = (String)selectedDevicesForDisk.get(i);
         Set deviceAddrs = _selectedPrintersHavingDisk.keySet();
         Iterator it = deviceAddrs.iterator();
         while(it.hasNext())
         {
            String deviceAddr = (String)it.next();
            String deviceName = _selectedPrintersHavingDisk.get(deviceAddr).toString();
            // A placeholder name is replaced by asking the device for its name; if that call fails
            // the name stays "Loading..." and matches only a chosen name with the same text.
            if ( deviceName.equals( "Loading..." ) )
            {
               try
               {
                  deviceName = (_conduit.callMethod( deviceAddr, "getName" )).stringValue();
               }                    
               catch (Exception e)
               {
               }
            }
            
            // Every address whose name equals the chosen name is added, so two printers sharing a
            // name are both targeted and the name is appended to _printers twice.
            if ( deviceName.equals( selectedDeviceName ))
            {
               printersHavingDisk.add( deviceAddr );
               _printers.addElement( selectedDeviceName );
            }
         }
      }
      
      //buildup printer list for flash
      List selectedDevicesForFlash = ((FinalChoicePanel)_finalChoicePanel).getFinalSelectedDevices("Flash");
      for (int i=0; i<selectedDevicesForFlash.size(); ++i )
      {
      
         String selectedDeviceName = (String)selectedDevicesForFlash.get(i);
         Set deviceAddrs = _selectedPrintersHavingFlash.keySet();
         Iterator it = deviceAddrs.iterator();
         while(it.hasNext())
         {
            String deviceAddr = (String)it.next();
            String deviceName = _selectedPrintersHavingFlash.get(deviceAddr).toString();
            if ( deviceName.equals( "Loading..." ) )
            {
               try
               {
               	  deviceName = (_conduit.callMethod( deviceAddr, "getName" )).stringValue();
               }                    
               catch (Exception e)
               {
               }
            }
            
            if ( deviceName.equals( selectedDeviceName ))
            {
               printersHavingFlash.add( deviceAddr );
               _printers.addElement( selectedDeviceName );
            }
         }
      }
            
      // Build a list of one or more devices from the selections the user made:
      Element map;
      ListElem deviceList = new ListElem();
      String fileId;
      String method;
      
      //buildup file array
      String fileIdSizePairString = "";
      String fileSize;
      int size;
      // Each entry has the form "fileId=size"; a missing size token throws NoSuchElementException
      // and a non-numeric size throws NumberFormatException, which leave buildParam and
      // synchronize.
      List fileIds = ( (FinalChoicePanel) _finalChoicePanel ).getFinalSelectedResourceFiles();
      for (int i=0; i< fileIds.size(); i++ )
      {
         fileIdSizePairString = (String)fileIds.get(i);
         StringTokenizer fileIdSizePair = new StringTokenizer( fileIdSizePairString,  "=" );
         fileId = fileIdSizePair.nextToken();
         fileSize = fileIdSizePair.nextToken();
         
         Integer fileSizeInt = new Integer(fileSize);
         size = fileSizeInt.intValue();
         // Files larger than 32000 bytes use FTP; for example 50000 gives FTP, while exactly 32000
         // gives TFTP.
         if ( size > 32000 )
         {
         	method = "FTP";
         }
         else
         	method = "TFTP";
         
         // One entry per file per address per target: two files with two disk printers and one
         // flash printer give six entries.
         for (int j=0; j< printersHavingDisk.size(); j++ )
         {
            map = new MapElem();
            map.addChild( "fileId", new StringElem( fileId ) );
            map.addChild( "method", new StringElem( method ) );
            map.addChild( "deviceName", new StringElem( (String)printersHavingDisk.get(j) ) );
            map.addChild( "target", new StringElem ( "Disk" ) );
            deviceList.add( map );
         }
         
         for (int j=0; j< printersHavingFlash.size(); j++ )
         {
            map = new MapElem();
            map.addChild( "fileId", new StringElem( fileId ) );
            map.addChild( "method", new StringElem( method ) );
            map.addChild( "deviceName", new StringElem( (String)printersHavingFlash.get(j) ) );
            map.addChild( "target", new StringElem ( "Flash" ) );
            deviceList.add( map );
         }
      }
      
      // Result shape is printerSelection holding typeName "deviceIdList" and typeData with the
      // devices list; with no entries the map is left empty.
      Element params = new MapElem();
      
      if ( deviceList.getNumChildren() != 0  )
      {
      	Element printerSelection = new MapElem();
  	    params.addChild("printerSelection", printerSelection );
  	    printerSelection.addChild("typeName", new StringElem("deviceIdList"));
  	    Element typeData = new MapElem();
  	    typeData.addChild("devices",deviceList);
  	    printerSelection.addChild("typeData", typeData);         	
      }
   
      return params;
   }
   
   // Sends the download request to the storage downloader service and shows its progress
   private void download( Element params )
   {
   	  // Runs from the Runnable posted in synchronize: gets a task id, adds it to the request,
   	  // looks up the service reference, shows the status dialog, then sends "Run" with the
   	  // request.
   	  try
   	  {
   	  	 _taskId = _conduit.callMethod( "storageDownloaderService", "GetUniqueId", new ListElem() );
   	  	 _id = _taskId.stringValue();
         params.addChild( "taskId", _taskId );
         String subjectId;

         subjectId = _conduit.callMethod( "serviceManager", "GetServiceReference", new ListElem().add( "StorageDownloader" ) ).stringValue();
         // The dialog is shown later on the event thread, while its progress and status observers
         // are added on this thread before Control is called.
         final StatusFeedbackDialog statusBar = new StatusFeedbackDialog( this, subjectId, _taskId, _conduit, _printers );
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {                   
               statusBar.show();
            }
         } );

         statusBar.addProgressObserver( subjectId );
         statusBar.addTaskStatusObserver( subjectId );
         ListElem paramList = new ListElem();
         paramList.add( "Run" );
         paramList.add( params );
         // Any failure is printed and shown to the user, and the dialog may already be showing.
         _conduit.callMethod( "storageDownloaderService", "Control", paramList );               

      }
      catch ( Exception e)
      {
         e.printStackTrace();
         final String msg = e.toString();
         // The error dialog is raised on the event thread because this method runs from the posted
         // Runnable.
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               JOptionPane.showMessageDialog( StorageDownloadPage.this, msg );
            }
         } );
      }
      
   }
   
   /**
    * Returns an address-to-name map for a folder or all-printers choice, or an empty map when the
    * target is unknown, the choice is SelectedPrinters or no folder is known.
    */
   private Map getSelectedPrinters( String target )
   {
      // Get the device list from LocalConduit
      if(!_checkedLocalCoduit) {
         Vector requestData = new Vector(1,1);
         
         requestData.addElement("SessionBased.AuthorizedDeviceList");
         // The reply comes back through dataUpdate or dataRequestFailed; until it arrives,
         // _localConduitDeviceList stays null and only adapter state counts for authorization.
         LocalConduit.getInstance().getData( requestData, this );
         _checkedLocalCoduit = true;
      }
      
      Map selectedPrinters = null;
    
      // Only return as long as one radio button has been selected, which means there are folders being selected
      // in the textfield.  Otherwise return an empty map.      
      if ( target.equals( "Disk" ))
      {
         if ( _lastSelectedRadioButtonDisk.equals( "SelectedFolders" ) || _lastSelectedRadioButtonDisk.equals( "AllPrinters" ) )
         {
            if ( _selectedFoldersDisk == null )
            {
               // No output, user has not made a selection yet
            }
            else
            {
               selectedPrinters = getDeviceMap( _selectedFoldersDisk, "Disk" );
            }
         }
      }
      else if ( target.equals( "Flash" ) )
      {
         if ( _lastSelectedRadioButtonFlash.equals( "SelectedFolders" ) || _lastSelectedRadioButtonFlash.equals( "AllPrinters" ) )
         {
            if ( _selectedFoldersFlash == null )
            {
               // No output, user has not made a selection yet
            }
            else
            {
               selectedPrinters = getDeviceMap( _selectedFoldersFlash , "Flash" );
            }
         }
      }
      
      // getDeviceMap can itself return null, for example for the string ";" whose only token is
      // skipped, and that case also becomes an empty map here.
      if ( selectedPrinters == null ) // No folders were selected, so return empty map instead
      {
         selectedPrinters = new HashMap();
      }
   
      return selectedPrinters;
   }
   
   
   private Map getDeviceMap( String selectedFolders, String target )
   {
      // For "f1; ;f2" the blank token is skipped and the maps of f1 and f2 are merged with putAll,
      // so an address found in both folders appears once with the later name.
      Map deviceMap = null;

      // The selectedFolders string can contain multiple folder paths. We so handle multiple paths
      // by looking for the ";" character, where found inside the string, we tokenize the string
      // to extract each folder path then get the devicemap for the folder path:
      if( selectedFolders.indexOf(';') != -1 )
      {
         StringTokenizer st = new StringTokenizer( selectedFolders, ";" );
         while( st.hasMoreTokens() )
         {
            String folderPath = st.nextToken();
            if( !folderPath.trim().equals( "" ) )
            {
               if( deviceMap == null )
                  deviceMap = new HashMap();
               deviceMap.putAll( getCapableDeviceMap( folderPath , target) );
            }
         }
      }
      else
      {
         // A string without ";" is queried as one path exactly as given.
         deviceMap = getCapableDeviceMap( selectedFolders, target );
      }

      return deviceMap;
   }

   // Collects the authorized printers under a folder that have the given storage option, keyed by address:
   private Map getCapableDeviceMap( String folderRoot, String target )
   {
      // Lists the devices under the folder, keeps those whose address begins with the printer
      // prefix, whose options include the target and whose adapter is authorized, and maps each
      // address to its name.
      Map capableDeviceMap = new HashMap();

      try
      {
         Element deviceList = _conduit.callMethod( folderRoot, "getDevices", new ListElem() );

         ElementIterator iter = deviceList.iterator();

         while( iter.hasNext() )
         {
            Element crnt = iter.next();
            String devRoot = crnt.stringValue();

            if( devRoot.startsWith( "deviceFactory.devices.prt" ) )
            {
               try
               {

                  // The device qualifies only if its options element has a child named exactly
                  // "Disk" or "Flash", whichever target was passed.
                  String devCapsRoot = devRoot + ".configuration.options.name";
                  Element resp = _conduit.getData( devCapsRoot );

                  // Does this device know about the chosen resource type?
                  if( resp.hasChild( target ) )
                  {
                     // Yep, it has, now check if it is authorized:
                     resp = _conduit.getData( devRoot + ".connectedDevices" );

                     // Assume device unauthorized:
                     boolean bAuthorized = false;
                     String adapterAddr = null;
                     // The first connected device with a "name" child gives the adapter address;
                     // with none the device stays unauthorized.
                     if( resp.getNumChildren() != 0 )
                     {
                        ElementIterator it = resp.iterator();
                        while( it.hasNext() )
                        {
                           Element temp = it.next();
                           if( temp.hasChild( "name" ) )
                           {
                              adapterAddr = temp.getChild( "name" ).stringValue();
                              break;
                           }
                        }
                     }

                     if( null != adapterAddr )
                     {
                        try
                        {
                           // Authorized if the adapter reports so or the LocalConduit lists it:
                           BooleanElem bAuthedAdapter = (BooleanElem) _conduit.getData( adapterAddr + ".getAdapterAuthorizedState" );
                           boolean bAdapterAuthorized = bAuthedAdapter.booleanValue();
                           boolean bLocallyAuthorized = _localConduitDeviceList != null && _localConduitDeviceList.containsKey( adapterAddr );
                           bAuthorized = bAdapterAuthorized || bLocallyAuthorized;
                        }
                        catch( Exception ignore )
                        {
                           ignore.printStackTrace();
                        }
                     }
                     // We care only about authorized devices, check if this device is authorized if so,
                     // then grab its name and continue looking at its peers:
                     if( bAuthorized )
                     {
                        crnt = _conduit.callMethod( devRoot, "getName", new ListElem() );
                        String devName = crnt.stringValue();

                        // The key is the device address and the value its name, the same form
                        // buildParam expects.
                        capableDeviceMap.put( devRoot, devName );
                     }
                  }

               }
               // Skips devices with no capabilities:
               catch( Exception ignore )
               {}
            }
         }
      }
      catch( Exception ignore )
      {
         ignore.printStackTrace();
      }

      return capableDeviceMap;
   }
}
