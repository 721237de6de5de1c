/*
 * Builds a Swing panel that edits one folder's name and how its devices are chosen, then writes
 * those edits to the server through the output conduit. The target string picks the mode. The root
 * folder id shows only a name field and a notice. A target prefixed "NewFolder" and followed by
 * the parent id creates a folder when applied. Any other target edits an existing folder, with one
 * population tab per TAB_PROXY entry. initialize registers observers and feeds the current name
 * and filter into event, while edits in the name field or the tabs reach eventOccurred to gate
 * Apply. synchronize posts the rename or create and the setFilter calls, and shutDown removes the
 * observers that initialize or synchronize added.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class is used for creating new folders and manually configuring folders.  
 **/

public class ConfigureFolder extends MVPanel implements EventListener, DocumentListener
{
   /**
    * Index i of TAB_ICON, TAB_TITLE and TAB_PROXY together describe tab i; if either image fails
    * to load, the entries not yet set stay null and those tabs are added without an icon.
    */
   static ImageIcon[] TAB_ICON = new ImageIcon[2];

   /**
    * TAB_PROXY.length fixes how many population panels exist, and its order matters: filterChanged
    * and synchronize walk the panels in this order when splitting and joining the combined filter.
    */
   static String[] TAB_TITLE =         { _labels.getString("Filter")
                                       , _labels.getString("ManualSelection")
                                       }
                 , TAB_PROXY =         { "clientui.folder.configure.PopulateByFilter"
                                       , "clientui.folder.configure.PopulateByManualSelection"
                                       }
                 ;
   /**
    * Compared with equals throughout; a match means no tabs, no filter calls and no duplicate-name
    * check.
    */
   static String ROOT_FOLDER =         "rootFolder._folders.folders:0";

   static
   {
      try
      {
         TAB_ICON[0]= new ImageIcon(ImageLoader.getImage("/graphics/filter.gif"));
         TAB_ICON[1]= new ImageIcon(ImageLoader.getImage("/graphics/manual.gif"));
      }
      catch(IOException ioe)
      {
         System.err.println("Error loading filter icon: " + ioe.getMessage());
      }
   }

   /**
    * For a new folder this holds "NewFolder" plus the parent id until synchronize replaces it with
    * the id returned by addFolder, after which every prefix test takes the existing-folder branch.
    */
   String _folder;
   JTextField _name= new JTextField(20);
   JTabbedPane _tabbedPane;
   /**
    * Stays null for the root folder; the methods that index it first test for ROOT_FOLDER or the
    * "NewFolder" prefix.
    */
   FolderPopulation[] _folderPopulation;
   /**
    * Both stay null when the apply parameter is false; they are created together, so code tests
    * only _applyButton before using either.
    */
   MVPButton _undoButton, _applyButton;

   /**
    * _initialized stops a repeated initialize (from refresh) from adding observers twice or
    * reselecting the tab; _newFolder is set once synchronize creates a folder, so a later
    * "newFolder" notification opens it.
    */
   boolean _initialized= false, _newFolder= false;

   /**
    * Constructor
    *
    * @param conduit proxy's output conduit connection
    * @param params proxy parameters which consist of:
    *         Target= the folder under configuration
    *         Apply= true if apply button should be displayed
    *                false if apply button should not be displayed (optional parameter which defaults to true)
    **/
   public ConfigureFolder(OutputConduit conduit, Hashtable params)
   {
      // An absent "Apply" key defaults to true; when present its value is cast to Boolean, and
      // "Target" is cast to String.
      this(conduit, (String)params.get("Target"), params.containsKey("Apply") ? ((Boolean)params.get("Apply")).booleanValue() : true);
   }

   /**
    * Default Constructor
    *
    * @param conduit proxy's output conduit connection
    **/
   public ConfigureFolder(OutputConduit conduit)
   {
      // "Dummy" is neither the root id nor prefixed "NewFolder", so this still builds the tabs and
      // requests population proxies for that target.
      this(conduit, "Dummy", true);
   }

   /**
    * Constructor
    *
    * @param conduit proxy's output conduit connection
    * @param target the folder under configuration
    * @param apply true if the undo and apply buttons should be displayed
    **/
   private ConfigureFolder(OutputConduit conduit, String target, final boolean apply)
   {
      super(conduit);

      _folder= target;
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
      JPanel p= new JPanel();
      p.setLayout(new WrappedFlowLayout(FlowLayout.LEFT));
      p.add(new MVPLabel("Name", _name));
      // The replacement document drops any insertion that contains a backslash, so pasting "a\b"
      // inserts nothing at all rather than "ab".
      _name.setDocument(new PlainDocument()
      {
         public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
         {
            if(str.indexOf('\\') == -1)
               super.insertString(offs, str, a);
         }
      });
      // The field stays disabled until initialize's final Swing task enables the panel.
      _name.setEnabled(false);
      // The listener is added after setDocument so that it attaches to the filtering document
      // rather than the discarded default one.
      _name.getDocument().addDocumentListener(this);
      p.add(_name);
      add(p, BorderLayout.NORTH);

      JPanel buttonPanel= new JPanel();

      if(apply)
      {
         buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

         // For a new folder the button reads Cancel; both labels call refresh, and synchronize
         // renames it to Undo once the folder exists.
         _undoButton= new MVPButton(_folder.startsWith("NewFolder") ? "Cancel" : "Undo");
         _undoButton.setEnabled(false);
         _undoButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               refresh();
            }
         });
         buttonPanel.add(_undoButton);

         _applyButton= new MVPButton("Apply");
         _applyButton.setEnabled(false);
         _applyButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               synchronize();
            }
         });
         _applyButton.setMnemonic('Y');
         buttonPanel.add(_applyButton);
      }

      // The root folder gets an explanatory label in place of the tabs, and the buttons sit below
      // that label inside the same titled panel.
      if(_folder.equals(ROOT_FOLDER))
      {
         JPanel devicesPanel= new JPanel();
         TitledBorder devicesTB= new TitledBorder(
            BorderFactory.createEmptyBorder(10,0,10,0),
            _labels.getString("Devices"));
         devicesTB.setTitleFont(FontFactory.getInstance().deriveFont(devicesTB.getTitleFont(), Font.BOLD));
         devicesPanel.setBorder(devicesTB);
         devicesPanel.setLayout(new GridBagLayout());
         GridBagConstraints gbc= new GridBagConstraints();
         gbc.fill= GridBagConstraints.HORIZONTAL;
         gbc.anchor= GridBagConstraints.NORTH;
         gbc.gridx= 0;
         gbc.weightx= 1.0;
         gbc.gridy= 0;
         gbc.weighty= 0.0;
         gbc.insets= new Insets(0,0,0,5);
         JLabel rootLabel= new JLabel(_labels.getString("ConfigureRootFolder"));
         rootLabel.setOpaque(true);
         rootLabel.setBackground(Color.white);
         rootLabel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
         devicesPanel.add(rootLabel, gbc);
         gbc.gridy++;
         // Giving the button row all the vertical weight keeps the label at the top and the spare
         // space below it.
         gbc.weighty= 1.0;
         gbc.insets= new Insets(5,0,0,0);
         devicesPanel.add(buttonPanel, gbc);
         add(devicesPanel, BorderLayout.CENTER);
      }
      else
      {
         TitledBorder tb= new TitledBorder(
            BorderFactory.createEmptyBorder(0,0,0,0),
            _labels.getString("Devices"));
         tb.setTitleFont(FontFactory.getInstance().deriveFont(tb.getTitleFont(), Font.BOLD));
         _tabbedPane= new JTabbedPane(JTabbedPane.TOP);
         _tabbedPane.setBorder(tb);
         _tabbedPane.addChangeListener(new ChangeListener()
         {
            public void stateChanged(ChangeEvent e) 
            {
               // Adding the first tab selects it and fires this listener, so each array slot must
               // be filled before its addTab call, which the loop below does.
               _folderPopulation[_tabbedPane.getSelectedIndex()].activate();
            }
         });
         _tabbedPane.getAccessibleContext().setAccessibleName("FolderPopulationTabbedPane");
         _folderPopulation= new FolderPopulation[TAB_PROXY.length];
         for(int i= 0; i < TAB_PROXY.length; i++)
         {
            // Each population panel is requested from the conduit by its proxy name and bound to
            // the same target folder; it reports edits back through EVENT_DIRTY to eventOccurred.
            _folderPopulation[i]= (FolderPopulation)_conduit.requestVisualProxy(TAB_PROXY[i], _folder);
            _folderPopulation[i].registerForEvent(MVEventListener.EVENT_DIRTY, this);
            _tabbedPane.addTab(TAB_TITLE[i], TAB_ICON[i], _folderPopulation[i]);
         }
         add(_tabbedPane, BorderLayout.CENTER);
         add(buttonPanel, BorderLayout.SOUTH);
      }
   }

   /** the following are required to implement DocumentListener **/

   public void changedUpdate(DocumentEvent e)
   {
      // Every kind of text edit is reported as EVENT_DIRTY, and eventOccurred then decides whether
      // Apply is enabled.
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
   }

   public void insertUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   public void removeUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   /**
    * This method handles the proper events triggered by the observed notifications.
    *
    * @param element the notifier the data element has come from
    * @param notification the name of the notification
    * @param data the data element which has been passed
    **/
   public void event(String element, final String notification, final Element data)
   {
      // Called by the conduit for the observed notifications and also called directly by
      // initialize to load the current values.
      if(notification.equals("folderNameChanged"))
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               String name= data.stringValue();
               // An empty server name is shown as the AllDevices label.
               if(name.length() == 0)
                  name= _labels.getString("AllDevices");

               // The listener is detached while the text is set so that loading a name is not
               // reported as an edit; OriginalName is what synchronize compares against to decide
               // whether a rename is needed.
               _name.getDocument().removeDocumentListener(ConfigureFolder.this);
               _name.setText(name);
               _name.putClientProperty("OriginalName", name);
               _name.getDocument().addDocumentListener(ConfigureFolder.this);
            }
         });
      }
      else if(notification.equals("filterChanged"))
      {
         // One combined filter list is shared by all panels: each setFilter call returns the index
         // the next panel starts reading from, and after the second panel onward one is added to
         // step past the "OR" token that synchronize appends after that panel's tokens.
         int startCount= 0;
         for(int i= 0; i < _folderPopulation.length; i++)
         {
            startCount= _folderPopulation[i].setFilter((ListElem)data, startCount);
            if( i > 0)
               startCount++;  // Add 1 for "OR" between filters
         }
      }
      else if(notification.equals("newFolder"))
      {
         // Only acted on after this panel has created a folder; the observer is removed first so
         // that later notifications are ignored, and the new folder id carried in data is sent out
         // as EVENT_OPEN.
         if(_newFolder)
         {
            _conduit.removeObserver(element, "newFolder", this, new RemoveObserverAdapter());
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  ConfigureFolder.this.eventOccurred(ConfigureFolder.this, data.stringValue(), MVEventListener.EVENT_OPEN);
               }
            });
         }
      }
      else // folderBeingRemoved
      {
         // "folderBeingRemoved" is the only other notification this panel registers for.
         shutDown();
      }
   }

   /**
    * Dirty events are forwarded as EVENT_DIRTY only when they are complete: every population panel
    * must report isComplete and the trimmed name must be non-empty. Otherwise they go out as
    * EVENT_CLEAN. For example, a name of three spaces trims to length 0, Apply stays disabled and
    * the event is forwarded as clean. Undo is enabled either way, and other event types pass
    * through unchanged.
    */
   public boolean eventOccurred(Object source, Object data, int eventType)
   {
      if(eventType == MVEventListener.EVENT_DIRTY && !alreadyHandled(data, eventType))
      {
         boolean sync= true;
         if(!_folder.equals(ROOT_FOLDER))
         {
            // The loop stops at the first incomplete panel because sync can no longer become true.
            for(int i= 0; i < _folderPopulation.length && sync; i++)
            {
               sync&= _folderPopulation[i].isComplete();
            }
         }

         sync&= (_name.getText().trim().length() > 0);

         if(_applyButton != null)
         {
            _undoButton.setEnabled(true);
            _applyButton.setEnabled(sync);
         }
         return super.eventOccurred(source, data, sync ? MVEventListener.EVENT_DIRTY : MVEventListener.EVENT_CLEAN);
      }

      return super.eventOccurred(source, data, eventType);
   }

   /**
    * @return the title of the UI panel
    **/
   public String getTitle()
   {
      return _labels.getString("FolderConfiguration");
   }

   /**
    * Retrieve data from the server and initialize the UI
    **/
   public void initialize()
   {
      try
      {
         if(!_initialized)
         {
            // A new folder has no server object yet, so its name can't be observed; only the
            // parent's "newFolder" notification is watched.
            if(!_folder.startsWith("NewFolder"))
            {
               _conduit.addObserver(_folder, "folderNameChanged", this);
            }
            if( !_folder.equals(ROOT_FOLDER) )
               if( !_folder.startsWith("NewFolder") )
               {
                  _conduit.addObserver(_folder, "filterChanged", this);
                  _conduit.addObserver(_folder, "folderBeingRemoved", this);
               }
               else
               {
                  _conduit.addObserver(_folder.substring("NewFolder".length()), "newFolder", this);
               }
         }

         // A new folder gets a generated unused name and a filter list holding only false, both
         // routed through event just as server notifications would be.
         if(_folder.startsWith("NewFolder"))
         {
            event(_folder, "folderNameChanged", new StringElem(getUniqueName()));
            event(_folder, "filterChanged", new ListElem().add(false));
         }
         else
         {
            // An existing folder's name and filter are fetched from the server and fed through the
            // same event paths as live notifications.
            Element name= _conduit.callMethod(_folder, "getName");
            event(_folder, "folderNameChanged", name);

            if( !_folder.equals(ROOT_FOLDER) )
            {
               Element populationType= _conduit.callMethod(_folder, "getFilter");
               event(_folder, "filterChanged", populationType);

               if(!_initialized)
               {
                  // On first load the selected tab is the first panel whose filter's first child
                  // is not "false"; if every panel reports "false", tab 0 stays selected.
                  int initialTab= 0;
                  for(int i= 0; i < _folderPopulation.length; i++)
                  {
                     if(_folderPopulation[i].getFilter().getChild(0).stringValue().equals("false"))
                        continue;

                     initialTab= i;
                     break;
                  }

                  final int finalInitialTab= initialTab;
                  // The selection is made on the Swing event thread because initialize may be
                  // running on the conduit's thread.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        _tabbedPane.setSelectedIndex(finalInitialTab);
                     }
                  });
               }
            }
         }

         _initialized= true;

         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // For a new folder, changedUpdate(null) runs the completeness check so Apply
               // reflects the generated name, and EVENT_COMPLETE is then sent; selectAll lets
               // typing replace the shown name.
               ConfigureFolder.this.setEnabled(true);
               if(_folder.startsWith("NewFolder"))
               {
                  ConfigureFolder.this.changedUpdate(null);
                  ConfigureFolder.this.eventOccurred(ConfigureFolder.this, new String(), MVEventListener.EVENT_COMPLETE);
               }
               _name.selectAll();
            }
         });
      }
      catch(OutputConduitException oce)
      {
         // A conduit failure replaces the whole panel with a single error label.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               removeAll();
               ConfigureFolder.this.add(new JLabel(_labels.getString("Error")), BorderLayout.NORTH);
               revalidate();
               repaint();
            }
         });
      }
   }

   /**
    * Clears any unsaved changes
    **/
   public void refresh()
   {
      // Marks the panel clean, then disables it until reloading finishes: a new folder sends
      // EVENT_OPEN, while an existing folder re-runs initialize on the conduit, and that call
      // enables the panel again.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);

      setEnabled(false);
      if(_folder.startsWith("NewFolder"))
         eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
      else
         _conduit.post(new Runnable() { public void run() { initialize(); }});
   }

   /**
    * Enables/disables components on this panel according to the specified state
    **/
   public void setEnabled(boolean enabled)
   {
      // Both buttons are disabled whatever the value of enabled; only a later dirty event through
      // eventOccurred turns them back on.
      super.setEnabled(enabled);
      _name.setEnabled(enabled);
      if( !_folder.equals(ROOT_FOLDER) )
      {
         _tabbedPane.setEnabled(enabled);
         for(int i= 0; i < _folderPopulation.length; i++)
            _folderPopulation[i].setEnabled(enabled);
      }
      if(_applyButton != null)
      {
         _undoButton.setEnabled(false);
         _applyButton.setEnabled(false);
      }
   }

   /**
    * Called whenever this display component must shut down.  Unregisters this
    * panel with the folder object and shuts down the population panels.
    **/
   public void shutDown()
   {
      super.shutDown();

      RemoveObserverAdapter roa= new RemoveObserverAdapter();
      // The observers removed here match the registrations: the three folder observers for an
      // existing or just-created folder (and none but the name observer for the root), or the
      // parent's "newFolder" observer for a folder not yet created.
      if( !_folder.startsWith("NewFolder") )
      {
         _conduit.removeObserver(_folder, "folderNameChanged", this, roa);
         if( !_folder.equals(ROOT_FOLDER) )
         {
            _conduit.removeObserver(_folder, "filterChanged", this, roa);
            _conduit.removeObserver(_folder, "folderBeingRemoved", this, roa);

            for(int i= 0; i < _folderPopulation.length; i++)
            {   
               _folderPopulation[i].shutDown();
            }   
         }
      }
      else
      {
         _conduit.removeObserver(_folder.substring("NewFolder".length()), "newFolder", this, roa);

         for(int i= 0; i < _folderPopulation.length; i++)
         {
            _folderPopulation[i].shutDown();
         }
      }
   }

   /**
    * Synchronizes edits to the server
    **/
   public void synchronize(SynchronizationListener sl)
   {
      // The name is captured now for the monitor's messages and read again when the posted task
      // runs, so the status text and the applied name can differ.
      final String displayName= _name.getText().trim();
      final SynchronizationMonitor monitor= new SynchronizationMonitor(
         this,
         sl,
         _labels.getString("ApplyingFolderChanges") + ": " + displayName,
         _labels.getString("FinishedApplyingFolderChanges") + ": " + displayName,
         _labels.getString("ErrorApplyingFolderChanges") + ": " + displayName);

      _conduit.post(new Runnable()
      {
         public void run()
         {
            String finalDisplayName= _name.getText().trim();
         
            // The name step runs only when creating a folder or when the trimmed name differs from
            // OriginalName; the filter step below runs either way for non-root folders.
            if(_folder.startsWith("NewFolder") || !finalDisplayName.equals(_name.getClientProperty("OriginalName")))
            {
               monitor.incrementCalls();
               try
               {
                  if(!_folder.equals(ROOT_FOLDER))
                  {
                     // Sibling names are collected from the parent's getFolders list, skipping
                     // this folder's own id so that keeping a name unchanged is not treated as a
                     // clash.
                     java.util.LinkedList nameList= new java.util.LinkedList();
                     String target= _folder.startsWith("NewFolder") ? _folder.substring("NewFolder".length()) : _conduit.callMethod(_folder, "getParentFolder").stringValue();
                     ElementIterator it= _conduit.callMethod(target, "getFolders").iterator();
                     while(it.hasNext())
                     {
                        String folderID= it.next().stringValue();
                        String folderName= null;
                        if(!folderID.equals(_folder))
                        {
                           folderName= _conduit.callMethod(folderID, "getName").stringValue();
                           nameList.add(folderName); 
                        }
                     }
                     
                     // A clashing name gets a numeric suffix, starting at 2. For example, with
                     // siblings "Lab" and "Lab (2)", the name "Lab" becomes "Lab (3)".
                     if(nameList.contains(finalDisplayName))
                     {
                        String searchName= finalDisplayName;
                        int appendNumber= 2;
                        while(nameList.contains(finalDisplayName))
                        {
                           finalDisplayName= searchName + " (" + appendNumber + ")"; 
                           appendNumber++;
                        }
                     }
                  }
 
                  if(_folder.startsWith("NewFolder"))
                  {
                     _newFolder= true;
                     // addFolder on the parent id returns the new folder's id, which replaces
                     // _folder; from here on every prefix test takes the existing-folder branch.
                     _folder= _conduit.callMethod(_folder.substring("NewFolder".length()), "addFolder", new ListElem().add(finalDisplayName)).stringValue();
                     
                     final String finalNewName= finalDisplayName;

                     // Updates the field on the Swing thread without firing the document listener,
                     // and records the possibly suffixed name as the new OriginalName.
                     SwingUtilities.invokeLater(new Runnable()
                     {
                        public void run()
                        {
                           if(_undoButton != null)
                              _undoButton.setText("Undo");
                           _name.getDocument().removeDocumentListener(ConfigureFolder.this);
                           _name.setText(finalNewName);
                           _name.putClientProperty("OriginalName", finalNewName);
                           _name.getDocument().addDocumentListener(ConfigureFolder.this);
                        }
                     });

                     try
                     {
                        // The new id needs the same observers an existing folder gets in
                        // initialize, and every population panel is retargeted with setFolder; if
                        // registration fails the panel is disabled.
                        _conduit.addObserver(_folder, "folderNameChanged", ConfigureFolder.this);
                        _conduit.addObserver(_folder, "filterChanged", ConfigureFolder.this);
                        _conduit.addObserver(_folder, "folderBeingRemoved", ConfigureFolder.this);
                        for(int i= 0; i < _folderPopulation.length; i++)
                        {
                           _folderPopulation[i].setFolder(_folder);
                        }
                     }
                     catch(OutputConduitException oce)
                     {
                        SwingUtilities.invokeLater(new Runnable()
                        {
                           public void run()
                           {
                              ConfigureFolder.this.setEnabled(false);
                           }
                        });
                     }

                     // Creation has already finished synchronously here, so success is reported to
                     // the monitor directly, whereas setName below passes the monitor to the call.
                     monitor.methodSucceeded(null, null, null, null);
                  }
                  else
                  {
                     _conduit.callMethod(_folder, "setName", new ListElem().add(finalDisplayName), monitor);
                  }
               }
               catch(MethodException me)
               {
                  monitor.methodFailed(me);
               }
            }

            if(!_folder.equals(ROOT_FOLDER))
            {
               ListElem filter= new ListElem();

               // Each panel's filter tokens are appended in tab order, with "OR" added after the
               // second and later panels, which is the layout filterChanged splits with
               // startCount.
               for(int i= 0; i < _folderPopulation.length; i++)
               {
                  ElementIterator it= _folderPopulation[i].getFilter().iterator();

                  while(it.hasNext())
                  {
                     filter.add(it.next());
                  }

                  if( i > 0)
                     filter.add("OR");  // Add OR between filters
               }

               // Each server call is counted on the monitor before it is made; finalCall then
               // signals that no more calls will be added.
               monitor.incrementCalls();
               _conduit.callMethod(_folder, "setFilter", new ListElem().add(filter), monitor);
            }

            monitor.finalCall();
         }
      });

      // The panel is marked clean as soon as the work is posted, before the server calls have
      // finished.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }

   /**
    * Returns the first formatted FolderX name, trying 1, 2, 3 and so on, that no child of the
    * parent already uses. For example, if the names formatted with 1 and 2 are taken, the name
    * formatted with 3 is returned. The parent's children are fetched by id and then each is asked
    * for its name.
    */
   private String getUniqueName() throws MethodException
   {
      Vector v= new Vector(10, 10);
      ElementIterator it= _conduit.callMethod(_folder.substring("NewFolder".length()), "getFolders").iterator();
      while(it.hasNext())
      {
         v.addElement(_conduit.callMethod(it.next().stringValue(), "getName").stringValue());
      }

      String unique, format= _labels.getString("FolderX");
      for(int startWith= 1;; startWith++)
      {
         unique= java.text.MessageFormat.format(format, String.valueOf(startWith));
         if(!v.contains(unique))
            break;
      }
      return unique;
   }
}
