/*
 * Manages the list of discovery profiles: it fills the list from the Discovery service's List
 * call, keeps it current through "change" notifications, and removes, exports and imports profiles
 * through the same service. A name-to-id table mirrors the list, so the selected label can be
 * turned into a profile id for export and an imported profile can be renamed until no listed name
 * matches. The export and import buttons are created in addOtherComponents, and the change
 * handler, setEnabled, enableOtherItems, removeItem and the file actions all use them, so those
 * paths assume it has run. Whether removal asks first follows a personal setting that is observed
 * and read during initialize.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;
import com.dranotia.util.MVPButton;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public class DiscoveryProfilesPanel extends ListManagementPanel
      implements EventListener
{
   /**
    * Object name passed to the conduit both for observing "change" notifications and for the
    * Configure calls that export and import.
    */
   static final String DISCOVERY_SERVICE = "discoveryService";
   static Hashtable _icons = new Hashtable(2);
   /**
    * Used as the file extension appended on export, as the suffix both file filters match, and as
    * the fallback file name when the local settings cannot be read.
    */
   static final String PROFILE_EXPORT = ".xml";

   /**
    * Name of the persistent-data object returned by the GetPersistentData rule; it stays null if
    * initialize fails before that call, which shutDown has to tolerate.
    */
   String _persistentData;

   /**
    * Defaults to true, so removal asks for confirmation until the observed setting says otherwise.
    */
   boolean _confirmDeletion = true;

   MVPButton _importButton;
   MVPButton _exportButton;

   File _exportFile;
   File _importFile;
   Vector _sort = new Vector();
   /**
    * Text of the last selected list item; export uses it as the key into _profileHash to find the
    * profile id.
    */
   String _selectedLabelText;
   private JPanel exportImportPanel;
   /**
    * Maps profile display name to profile id string; it is the only source of names checked when
    * an imported profile is renamed.
    */
   private Hashtable _profileHash = new Hashtable();

   public DiscoveryProfilesPanel( OutputConduit conduit )
   {
      super( conduit, "NewProfile", "NewProfile", "DiscoveryProfiles",
             "DiscoveryProfilesList" );
   }


   public void addOtherComponents( JPanel panel )
   {
      // Export starts disabled because nothing is selected yet; the selection listener below turns
      // it on.
      _exportButton = new MVPButton( "Export..." );
      _exportButton.setEnabled( false );
     
      _exportButton.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            // Passes the label captured by the selection listener, not a fresh read of the list.
            exportImportAction( "export", _selectedLabelText );
         }
      } );

      _importButton = new MVPButton( "Import..." );

      _importButton.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            // Import needs no selected profile, so an empty label is passed.
            exportImportAction( "import", "" );
         }
      } );



      JPanel importExportButtons = new JPanel( new FlowLayout( FlowLayout.LEFT,
                                                               5, 0 ) );
      importExportButtons.add( _exportButton );
      importExportButtons.add( _importButton );

      exportImportPanel = new JPanel(new BorderLayout() );
      exportImportPanel.add(importExportButtons,BorderLayout.NORTH);

      // Whenever the selected list item changes, 
      // need to change the control to match
      
      final JList list = _itemList.getList();
      list.addListSelectionListener( new ListSelectionListener() 
        {
           public void valueChanged( ListSelectionEvent event ) {
              ListManagementPanel.Item item = (ListManagementPanel.Item)list.getSelectedValue();
              // A cleared selection leaves the previous label and button state unchanged; export
              // stays off while the placeholder new item is selected, because it has no
              // service-side id.
              if( item != null ) {
                 _selectedLabelText = item.toString();
                 _exportButton.setEnabled( 
                    (item != null)&&( item != _newItem ) 
                 );
              }
           }
        });

        panel.add( importExportButtons );
   }


   // actionPerformed methods

   public void actionPerformed( ActionEvent e )
   {
      // Any action on the panel is reported as a dirty event with an empty message.
      eventOccurred( this, new String(), MVEventListener.EVENT_DIRTY );
   }


   // EventListener methods

   public void event( String hostname, String name, Element data )
   {
      // Updates to the confirm-removal setting arrive here, both from the observer and from the
      // direct call made in initialize.
      if( name.equals( "MarkVision.PersonalSettings.ConfirmRemoveProfiles" ) )
      {
         _confirmDeletion = data.booleanValue();
      }

      else
      {
         // For service changes, child 0 holds the kind of change and child 1 holds a record with
         // "id" and "name" children.
         String change = data.getChild( 0 ).stringValue();
   
         if( change.equals( "added" ) || change.equals( "updated" ) )
         {
            addItem( data.getChild( 1 ).getChild( "id" ).stringValue(),
                     data.getChild( 1 ).getChild( "name" ).stringValue() );
      
            // Button state is changed on the Swing event thread because notifications may arrive
            // on another thread.
            SwingUtilities.invokeLater( new Runnable()
            {
               public void run()
               {
                  _exportButton.setEnabled( true );
                  _importButton.setEnabled( true );
               }
            } );
         }
      
         else if( change.equals( "removed" ) )
         {
            // Removal is matched by id alone and handed to the inherited single-argument
            // removeItem.
            String id = data.getChild( 1 ).getChild( "id" ).stringValue();
   
            removeItem( id );
         }
      }
   }


   public void initialize()
   {
      try
      {
         // The panel is registered for service changes before the initial list is read.
         _conduit.addObserver( DISCOVERY_SERVICE, "change", this );
         _persistentData = _conduit.callRule( "GetPersistentData",
                                              new ListElem().add( "global" ) ).stringValue();
         _conduit.addObserver( _persistentData,
                               "MarkVision.PersonalSettings.ConfirmRemoveProfiles",
                               this );
         // The current setting is read once and pushed through event(); if getData fails with a
         // MethodException, _confirmDeletion keeps its default of true.
         try
         {
            event( _persistentData, "MarkVision.PersonalSettings.ConfirmRemoveProfiles",
                   _conduit.callMethod( _persistentData, "getData",
                                        new ListElem().add( "MarkVision" ).add( "PersonalSettings.ConfirmRemoveProfiles" ) ) );
         }
         catch( MethodException me ) {}

         // populate the list...
   
         ElementIterator iter = ( _conduit.callRule( "CallService",
                                                     new ListElem().add( "Discovery" )
                                                         .add( "Configure" )
                                                         .add( new ListElem().add( "List" ) ) ) ).iterator();

         // Each returned element is expected to carry "id" and "name" children, the same shape as
         // the record in a change notification.
         while( iter.hasNext() )
         {
            Element item = iter.next();
            addItem( item.getChild( "id" ).stringValue(),
                     item.getChild( "name" ).stringValue() );
         }
      }
      catch( OutputConduitException ce )
      {
         System.out.println("Caught OutPutConduitException in initialize():");
         // On a conduit failure the whole panel is disabled, on the event thread.
         SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               setEnabled( false );
            }
         } );
      }
   }


   // ListManagementPanel methods

   public void enableOtherItems( JList list )
   {
      // Export follows the selection; import is always offered.
      _exportButton.setEnabled( !list.isSelectionEmpty() );
      _importButton.setEnabled( true );
   }
   
   public void setEnabled( boolean state )
   {
      super.setEnabled(state);
      
      JList list = _itemList.getList();
      // Both buttons stay off while a new, unsaved item (_newItem) exists; import also follows the
      // requested state.
      _exportButton.setEnabled(  ( !list.isSelectionEmpty() )&&( _newItem == null ) );
      _importButton.setEnabled(  ( state ) &&( _newItem == null ) );
   }
   
   public void shutDown()
   {
      super.shutDown();

      try
      {
        // If initialize failed before _persistentData was set, the resulting NullPointerException
        // is logged and not propagated.
        _conduit.removeObserver( _persistentData,
                                  "MarkVision.PersonalSettings.ConfirmRemoveProfiles",
                                  this,
                                  new RemoveObserverAdapter() );
      } catch ( NullPointerException ne )
      {
               // this can be ignored ... 
              System.out.println( "Persistent data was not determined : " + ne.getMessage() );
      }
   }


   protected void addItem( String id, String name )
   {
      super.addItem( id, name );
      
      // The first id seen for a name is kept, so a later duplicate name does not replace the entry
      // here; updateItem, by contrast, always overwrites.
      if ( !_profileHash.containsKey( name ) ) {
         _profileHash.put( name, id );
      }
   }


   protected void updateItem( String id, String name, Icon icon )
   {
      super.updateItem( id, name, icon );
      
      _profileHash.put( name, id );
   }


   protected void onRemove()
   {
      // The dialog is shown only when confirmation is on; with it off, the || short-circuits and
      // removal goes ahead directly.
      if( !_confirmDeletion || 
          JOptionPane.showConfirmDialog( this,
                                         _labels.getString( "RemoveProfileWarning" ),
                                         _labels.getString( "RemoveProfile" ),
                                         JOptionPane.YES_NO_OPTION,
                                         JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION )
      {
         super.onRemove();
      }
   }

   
   protected void removeItem( String id, String name )
   {
      eventOccurred( this,
                     _labels.getString( "RemovingDiscoveryProfile" ) +
                     ": " + name, MVEventListener.EVENT_STATUSMESSAGE );
      
      try
      {
         ListElem parms;

         // The service takes the id as an integer element, so the string id is converted here.
         IntegerElem profileID = new IntegerElem( new Integer( id ) );
         parms = new ListElem();
         parms.add( "Remove" ).add( profileID );

         _conduit.callRule( "CallService",
                            new ListElem().add( "Discovery" ).add( "Configure" ).add( parms ) );
         
         // The name is dropped from the table only after the service call succeeds, so a failed
         // removal keeps it reserved for import renaming.
         _profileHash.remove( name );
         
         ScheduleUpdater updater 
            = new ScheduleUpdater( _conduit, this );
         // Schedules that refer to discovery profiles are refreshed after the removal.
         updater.updateSchedule( "DiscoveryProfile" );
         
         eventOccurred( this,
                        _labels.getString( "RemovingDiscoveryProfileSuccess" ) +
                        ": " + name, MVEventListener.EVENT_STATUSMESSAGE );
        // Export is re-evaluated because the removed item may have been the selected one.
        _exportButton.setEnabled(isEnabled() && !_itemList.getList().isSelectionEmpty());
      }
      catch( OutputConduitException ce )
      {
         // A failed service call is reported as an error status message and leaves the list table
         // unchanged.
         eventOccurred( this,
                        _labels.getString( "RemovingDiscoveryProfileError" ) +
                        ": " + name, MVEventListener.EVENT_ERRORMESSAGE );
      }
   }

   private void exportImportAction( String action, String labelText)
   {
      JFileChooser fileChooser = new JFileChooser();

      String exportDirectory = "";
      String exportFileName = "";
      // Looks up the profile id by display name; for import the empty label is passed and the
      // value is not used.
      String profileIndex = (String)_profileHash.get( labelText );
      String data = "";
      try {
         exportDirectory = _conduit.getData("LocalSettings.ExportDirectory").stringValue();
         exportFileName = _conduit.getData("LocalSettings.ExportFileName").stringValue();
      } 
      catch( GetDataException e ) {
         // Without stored local settings the chooser opens in the user's home directory.
         exportDirectory = System.getProperty("user.home");
         exportFileName = PROFILE_EXPORT;
      }

      fileChooser.setCurrentDirectory( new File(exportDirectory) );

      try
      {
         if ( action.equals( "export" ) )
         {
            IntegerElem profileElem = new IntegerElem( new Integer( profileIndex ) );
            ListElem parms = new ListElem();
            parms.add( "Export" ).add( profileElem );
            // The service returns the whole profile as one string, which is later written to the
            // file unchanged.
            data = _conduit.callMethod( DISCOVERY_SERVICE, "Configure", parms ).stringValue();

            fileChooser.setDialogTitle( _labels.getString("Export") );
            fileChooser.setApproveButtonText( _labels.getString("Save") );
            fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
            fileChooser.setMultiSelectionEnabled( false );
            fileChooser.addChoosableFileFilter(
               new FileFilter()
               {
                  public boolean accept( File file )
                  {
                     return file.isDirectory() ||
                            file.getName().toLowerCase().endsWith( PROFILE_EXPORT );
                  }
                  
                  public String getDescription()
                  {
                     return VisualProxy._labels.getString("XMLFiles");
                  }
               }
            );
            if ( fileChooser.showDialog(SwingUtilities.getAncestorOfClass( java.awt.Frame.class, this ),
                                        _labels.getString("Export")) == JFileChooser.APPROVE_OPTION )
            {
               String path = fileChooser.getCurrentDirectory().getPath();
               String name = fileChooser.getSelectedFile().getName();
               File _destDir = fileChooser.getSelectedFile();
               // Only a name with no dot gets the extension: "profile " becomes "profile.xml" in
               // the chooser's current directory, while "profile.txt" is written as typed.
               if ( !name.toLowerCase().endsWith( PROFILE_EXPORT ) )
               {
                  int dotIndex = name.lastIndexOf( '.' );
                  if ( dotIndex == -1 ) {
			name = name.trim(); // remove any trailing spaces added by user.
			name = name + PROFILE_EXPORT;
			_destDir = new File( path, name);
                  }
               }
               // An existing file is overwritten only after the user answers Yes; any other answer
               // ends the export with nothing written.
               if ( _destDir.exists() &&
                    JOptionPane.showOptionDialog(SwingUtilities.getAncestorOfClass( java.awt.Frame.class, this),
                                                 java.text.MessageFormat.format( _labels.getString("FileExists"), _destDir.getName()),
                                                 _labels.getString("Export"), 
                                                 JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, 
                                                 null, null, null) != JOptionPane.YES_OPTION )
               {
                  return;
               }            
               _exportFile = _destDir;
               _exportButton.setEnabled( false );
              
         
               // write the .xml file to the filesystem...
               FileOutputStream outStream = null;
               try
               {
                  outStream = new FileOutputStream( _exportFile );
                  // The string is written with the platform default charset.
                  outStream.write( data.getBytes() );
               }
               finally
               {
                  // The button is turned back on and the stream closed even if opening or writing
                  // fails; that IOException then reaches the IOException handler below.
                  _exportButton.setEnabled( true );
                  if ( outStream != null )
                  {
                     outStream.close();
                  }
               }
            }
         }
    
         else if ( action.equals("import") )
         {

            fileChooser.setDialogTitle( _labels.getString("Import") );
            fileChooser.setApproveButtonText( _labels.getString("Open") );
            fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
            fileChooser.setMultiSelectionEnabled( false );
            fileChooser.addChoosableFileFilter(
               new FileFilter()
               {
                  public boolean accept( File file )
                  {
                     return file.isDirectory() ||
                            file.getName().toLowerCase().endsWith( PROFILE_EXPORT ); // .xml
                  }
                  
                  public String getDescription()
                  {
                     return VisualProxy._labels.getString("XMLFiles");
                  }
               }
            );


            if ( fileChooser.showDialog( SwingUtilities.getAncestorOfClass( java.awt.Frame.class, this),
                                     _labels.getString("Import") ) == JFileChooser.APPROVE_OPTION )
            {
               String path = fileChooser.getCurrentDirectory().getPath();
               String fileName = fileChooser.getSelectedFile().getName();

               File _destDir = fileChooser.getSelectedFile();
               // Returning here skips re-enabling import, but the button has not been disabled yet
               // at this point.
               if ( _destDir == null )
               {
                  return;
               }
               _importFile = _destDir;
               _importButton.setEnabled( false );

               FileInputStream inStream = new FileInputStream( _importFile );
               BufferedReader in = new BufferedReader( new InputStreamReader( inStream ) ); 
               String destData = "";
          
               try
               {
                  // Each readLine replaces destData, so only the last line read is kept and
                  // checkForImport judges that line alone.
                  while (in.ready()) {
                     destData = in.readLine();
                  }
               }
               finally
               {
                  in.close();
               }
               
               // Calling checkForImport first also rejects an empty string, since "" cannot start
               // with "<MapElem>".
               if ( checkForImport(destData) && destData.length() != 0 )
               {
                  boolean uniqueName = false;
                  Enumeration profileNames = null;
                  
                  String searchPattern = "<child name=\"name\"><StringElem>";
                  // beginPos points just past the name tag; the name runs up to the next
                  // "</StringElem", and the two halves around it are kept so the name can be
                  // spliced back in.
                  int beginPos = destData.indexOf(searchPattern) + new String(searchPattern).length();
                  int endPos =  destData.indexOf("</StringElem", beginPos);
                  String firstPartData = destData.substring(0, beginPos);
                  String profileName = destData.substring(beginPos, endPos); 
                  String lastPartData = destData.substring(endPos);
                  
                  // check if we already have this profile name ...
                  //
               
                  String origProfileName = profileName;         
                  
                  // Suffixes start at 2. Example: with "Office" and "Office (2)" already listed,
                  // pass one clashes and tries "Office (2)" (counter becomes 3), pass two clashes
                  // and tries "Office (3)", and pass three finds it unused.
                  int counter=2;
                        
                    
                  while ( !uniqueName )
                  {
                     uniqueName = true;
                     profileNames = _profileHash.keys();
                        
                     // Each pass rescans every key in the table and stops at the first clash.
                     while ( ( profileNames.hasMoreElements() ) && ( uniqueName ) )
                     {
                        String comp = (String)profileNames.nextElement();
          
                        if ( profileName.equals(comp) )
                        {
                           uniqueName = false;
                        }                        
                     }
                   
                     if ( uniqueName == false )
                     {
                        profileName = origProfileName + " (" + counter + ")";
                     }
                     counter++;    
                  }
               
                  // Only the name text changes; the rest of the file's content is sent exactly as
                  // read.
                  destData = firstPartData + profileName + lastPartData;
                 
                 // Pass the xml string down to MarkVision Professional to import
                 StringElem destDataElem = new StringElem( destData );
                 Element result 
                    = (_conduit.callMethod( DISCOVERY_SERVICE, "Configure", new ListElem().add( "Import" )
                                                                                          .add( destDataElem ) ));
                 // The import result is taken to be the new profile's id and is reported as an
                 // open event.
                 eventOccurred( this, result.stringValue(), MVEventListener.EVENT_OPEN );
                 // The name is reserved at once with the new profile id that the import returns.
                 _profileHash.put( profileName, result.stringValue() );
               }
               else
               {
                  // Content that fails the check is never sent to the service.
                  JOptionPane.showMessageDialog( this,
                                                 _labels.getString("ThisIsNotAValidFileThatCanBeImported"));
               }

               _importButton.setEnabled( true );
            }
         }
      }
      catch( OutputConduitException ce )
      {
         System.out.println("OutputConduitException:" + ce.getMessage());
         // Conduit failures are shown in a dialog titled for the action that failed; import is
         // re-enabled because it was disabled before the call.
         JOptionPane.showMessageDialog( this, String.valueOf( ce.getMessage() ),
                                        _labels.getString( action.equals( "export" ) ? "Export" : "Import" ),
                                        JOptionPane.ERROR_MESSAGE );
         if ( action.equals( "import" ) ) {
            _importButton.setEnabled( true );
         }
       
      }
      catch( IOException io )
      {
         System.out.println("IOException:"+io.getMessage());
         // File errors are only logged; the import button is turned back on whichever action
         // failed.
         _importButton.setEnabled(true);
      }

      catch (Exception e) {
         // Any other failure, including an id that is not a number or a missing name tag in the
         // imported text, lands here; for import the user sees the invalid-file message.
         System.out.println("Exception caught:" +e.getMessage());
         JOptionPane.showMessageDialog( this, action.equals( "import" )
                                              ? _labels.getString( "ThisIsNotAValidFileThatCanBeImported" )
                                              : String.valueOf( e.getMessage() ) );
         if ( action.equals( "import" ) ) {
            _importButton.setEnabled( true );
         }
      }
   }

   /**
    * Requires the text to open with "<MapElem>" and close with "</MapElem>", with nothing before
    * or after.
    */
   boolean checkForImport (String destData) {
        if ( destData.startsWith("<MapElem>") && destData.endsWith("</MapElem>"))
           {
               return true;
           }
           else {
               return false;
           }
   }

}
