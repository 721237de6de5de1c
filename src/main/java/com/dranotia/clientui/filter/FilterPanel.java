/*
 * Edits one stored filter through a name field, a nested multiple-filter visual proxy for its
 * settings, and optional Undo/Cancel and Apply buttons. initialize finds the persistent data
 * reference and loads the filter, or builds a fresh or copied one, then hands it to event, which
 * fills the name field and the proxy. Saved filters also register as observers, so later store
 * changes reach event. eventOccurred tracks the proxy's settings and completeness, and
 * changedUpdate turns these and the name into button state and a dirty or clean event. synchronize
 * makes the name unique, splits the settings into a list and writes it with putData, first
 * allocating a key for unsaved filters.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Serves as the proxy's event listener and as the name field's document listener, so typing a name
 * and changing the nested settings both lead to changedUpdate.
 */
public class FilterPanel extends MVPanel implements EventListener, DocumentListener
{
   JTextField _name = new JTextField(15);
   VisualProxy _proxy;
   MVPButton _undoButton;
   MVPButton _applyButton;
   /**
    * Reference to the global persistent data object, fetched once by initialize and used as the
    * target of every getData, putData and observer call.
    */
   String _persistentData;
   /**
    * Storage key of the filter under Filters; for a copy it holds the source key until synchronize
    * allocates a new one.
    */
   String _filter;
   /**
    * Settings as one string with each entry followed by a newline; the initial value matches the
    * single false entry given to a brand new filter.
    */
   String _settings = "false\n";
   /**
    * Cleared by an incomplete event from the proxy; while false, changedUpdate keeps Apply and
    * Undo disabled.
    */
   boolean _filterComplete = true;
   /**
    * True for filters not yet saved (new ones and copies); synchronize clears it once a key is
    * allocated.
    */
   boolean _newFilter;
   boolean _applyStatus = false;

   public FilterPanel (OutputConduit conduit, Hashtable dataMap)
   {
      // Target names the filter to open; Apply defaults to true when absent and must be a Boolean
      // when present.
      this (conduit, (String) dataMap.get("Target"), 
             dataMap.containsKey("Apply") ? ((Boolean) dataMap.get("Apply")).booleanValue() : true);
   }
   
   public FilterPanel (OutputConduit conduit)
   {
      this (conduit, "NewFilter", true);
   }

   private FilterPanel (OutputConduit conduit, String filterName, boolean displayApply)
   {
      super (conduit);
      _filter = filterName;
      // A CopyOf prefix marks a copy: CopyOfFilter3 leaves _filter as Filter3, the source that
      // initialize reads, and the panel counts as unsaved.
      _newFilter = _filter.equals ("NewFilter") || _filter.startsWith ("CopyOf");
      if (_filter.startsWith ("CopyOf"))
      {
         _filter = _filter.substring ("CopyOf".length());
      }
      setBorder (BorderFactory.createEmptyBorder (10, 10, 10, 10));
      setLayout (new BorderLayout());
      JPanel hold = new JPanel();
      hold.setLayout (new BoxLayout (hold, BoxLayout.X_AXIS));
      hold.add (new MVPLabel ("Name", _name));
      hold.add (new JLabel (" "));
      _name.getDocument().addDocumentListener (this);
      // The name field starts disabled; event enables the panel once data has been loaded.
      _name.setEnabled (false);
      _name.setMinimumSize (new Dimension (40, 20));
      _name.setPreferredSize (new Dimension (40, 20));
      JPanel holder = new JPanel (new FlowLayout (FlowLayout.LEFT));
      holder.add (_name);
      hold.add (holder);
      add (hold, BorderLayout.NORTH);     
      Hashtable data = new Hashtable (1);
      data.put ("Settings", "");
      // The proxy edits the settings, and its selection, complete, incomplete and dirty events
      // come back to eventOccurred.
      _proxy = _conduit.requestVisualProxy ("clientui.filter.MultipleFilterPanel", data);  
      _proxy.registerForEvent (MVEventListener.EVENT_SELECTION, this);      
      _proxy.registerForEvent (MVEventListener.EVENT_COMPLETE, this);      
      _proxy.registerForEvent (MVEventListener.EVENT_INCOMPLETE, this);      
      _proxy.registerForEvent (MVEventListener.EVENT_DIRTY, this);      
      add ((JComponent) _proxy, BorderLayout.CENTER);

      if (displayApply)
      {
         JPanel buttonPanel = new JPanel();
         buttonPanel.setLayout (new FlowLayout (FlowLayout.RIGHT));
                  
         // For an unsaved filter, undoing means discarding it, hence Cancel; synchronize relabels
         // the button Undo after the first save.
         String undoText = _newFilter ? "Cancel" : "Undo";
         _undoButton = new MVPButton (undoText);
         _undoButton.setEnabled (false);
         _undoButton.addActionListener (new ActionListener()
         {
            public void actionPerformed (ActionEvent event)
            {
               refresh();
               _applyStatus = false;
            }
         });  
         
         buttonPanel.add (_undoButton);
         
         
         _applyButton = new MVPButton ("Apply");
         _applyButton.setEnabled (false);
         _applyButton.addActionListener (new ActionListener()
         {
            public void actionPerformed (ActionEvent event)
            {
               synchronize();
               _applyStatus = false;
            }
         });                      
         _applyButton.setMnemonic ('Y');
         buttonPanel.add (_applyButton);
         
         add (buttonPanel, BorderLayout.SOUTH);
      }
   }

   /**
    * Also called with null after proxy events. The buttons are enabled only when the trimmed name
    * is non-empty and the proxy reports a complete filter, so a name of two spaces gives false.
    * Both buttons are created together, so one null check covers both. The dirty or clean event
    * has this panel as source, so eventOccurred passes it to the superclass.
    */
   public void changedUpdate (DocumentEvent e)
   {  
      boolean enabled = (_name.getText().trim().length() > 0) && _filterComplete;
      if (_applyButton != null)
      {
         _applyButton.setEnabled (enabled);
         _undoButton.setEnabled (enabled);
      }
      eventOccurred (this, new String(), enabled ?
                     MVEventListener.EVENT_DIRTY : MVEventListener.EVENT_CLEAN);
   }

   /**
    * Observer callback and loading path. A NullElem means the stored filter is gone, so the panel
    * shuts down. Otherwise each settings child becomes one line of _settings, so a list holding
    * false gives false followed by a newline. The name and proxy are updated later on the Swing
    * thread.
    */
   public void event (String rule, String model, Element data)
   {
      if (data instanceof NullElem)
      {
         shutDown();
      }
      else
      {
         _settings = "";
         ElementIterator i = data.getChild ("settings").iterator();
         while (i.hasNext())
         {
            _settings += i.next().stringValue () + "\n";
         }
         SwingUtilities.invokeLater (new Runnable()
         {
            public void run()
            {
               // The listener is detached while the text is set, so loading a name does not fire
               // changedUpdate and mark the filter dirty.
               _name.getDocument().removeDocumentListener (FilterPanel.this);
               _name.setText (data.getChild ("name").stringValue());
               _name.getDocument().addDocumentListener (FilterPanel.this);
               _proxy.refresh (_settings);
               // setEnabled also turns off Apply and Undo, so freshly loaded data starts clean.
               setEnabled (true);
            }
         });  
      }
   }

   /**
    * Returns false only when alreadyHandled reports the event as seen. Events from this panel, and
    * unlisted kinds from others, go to the superclass; the rest come from the proxy and update
    * state before changedUpdate recomputes the buttons.
    */
   public boolean eventOccurred (Object source, Object data, int event)
   {
      if (!alreadyHandled (data, event))
      {
         if (source != this)
         {
            switch (event)
            {
               case MVEventListener.EVENT_SELECTION: 
                  // Only a changed settings string counts; re-sending the same selection leaves
                  // the buttons as they are.
                  if (!_settings.equals (data))
                  {
                     _settings = (String) data;
                     _applyStatus = true;
                     changedUpdate (null);
                  }
                  break;
               case MVEventListener.EVENT_INCOMPLETE:
                  _filterComplete = false;
                  _applyStatus = true;
                  changedUpdate (null);
                  break;
               case MVEventListener.EVENT_COMPLETE:
                  _filterComplete = true;
                  _settings = "false\n";
                  _applyStatus = false;
                  changedUpdate (null);
                  break;
               case MVEventListener.EVENT_DIRTY:
                  _applyStatus = true;
                  changedUpdate (null);
                  break;
               default:
                  _applyStatus = false;
                  super.eventOccurred (source, data, event);
                  break;
            }
         }
         else
         {
            _applyStatus = false;
            super.eventOccurred (source, data, event);
         }
         return (true);
      }
      return (false);
   }

   public String getTitle()
   {
      return (_labels.getString ("Filters"));
   }

   /**
    * Also run from jobs posted by refresh. The persistent reference is fetched only on the first
    * call, and only saved filters observe their key, since unsaved ones have no key of their own
    * yet.
    */
   public void initialize()
   {
      try
      {
         if (_persistentData == null)
         {
            _persistentData = _conduit.callRule ("GetPersistentData", 
                                          new ListElem().add("global")).stringValue();
            if (!_newFilter)
            {
               _conduit.addObserver (_persistentData, "MarkVision.Filters." + _filter, this);
            }
         }
         if (_newFilter)
         {
            if (_filter.equals ("NewFilter"))
            {
               // A brand new filter gets a generated name and one false setting, passed through
               // event as if it had been loaded.
               MapElem fakeFilter = new MapElem();
               fakeFilter.addChild ("name", new StringElem (getUniqueName()));
               fakeFilter.addChild ("settings", new ListElem().add (false));
               event (_persistentData, null, fakeFilter);
            }
            else
            {
               Element filter = _conduit.callMethod (_persistentData, "getData",
                                                    new ListElem().add ("MarkVision").add ("Filters." + _filter));
               // The copy keeps the source's settings, but its name is wrapped in the CopyOfX
               // label.
               filter.setChild ("name", new StringElem (MessageFormat.format (_labels.getString ("CopyOfX"), filter.getChild ("name").stringValue())));
               event (_persistentData, "MarkVision.Filters." + _filter, filter);
            }
            SwingUtilities.invokeLater (new Runnable()
            {
               public void run()
               {  
                  // Queued after event's own Swing update, so the name is already set when
                  // changedUpdate checks it; an unsaved filter thus starts dirty and can be
                  // applied at once.
                  changedUpdate (null);
                  // Sent with this panel as source, so it goes to the superclass and not to the
                  // proxy branch that resets _settings.
                  eventOccurred (FilterPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
               }
            });
         }
         else
         {
            event (_persistentData, "MarkVision.Filters." + _filter, 
                   _conduit.callMethod (_persistentData, "getData",
                                        new ListElem().add ("MarkVision").add ("Filters." + _filter)));
         }
      }
      catch (OutputConduitException oce)
      {
         // Any conduit failure leaves the panel disabled.
         SwingUtilities.invokeLater (new Runnable ()
         {
            public void run()
            {
               setEnabled (false);
            }
         });
      }
   }

   public void insertUpdate (DocumentEvent e)
   {
      changedUpdate (e);
   }

   /**
    * Undo and Cancel path.
    */
   public void refresh()
   {
      if (_newFilter)
      {
         // An unsaved filter has nothing stored to reload, so it only reports clean and open.
         eventOccurred (this, new String(), MVEventListener.EVENT_CLEAN);
         eventOccurred (this, new String(), MVEventListener.EVENT_OPEN);
      }
      else
      {
         // The panel stays disabled until the posted initialize reloads the data and event
         // re-enables it.
         setEnabled (false);
         if (_applyButton != null)
         {
            _applyButton.setEnabled (false);
            _undoButton.setEnabled (false);
         }
         _conduit.post (new Runnable ()
         {
            public void run ()
            {
               initialize ();
            }
         });
         eventOccurred (this, new String(), MVEventListener.EVENT_CLEAN);
      }
   }

   public void removeUpdate (DocumentEvent e)
   {
      changedUpdate (e);
   }

   /**
    * Apply and Undo are turned off whatever the argument; only changedUpdate turns them on again.
    */
   public void setEnabled (boolean enabled)
   {
      super.setEnabled (enabled);
      _name.setEnabled (enabled);
      ((JComponent) _proxy).setEnabled (enabled);
      if (_applyButton != null)
      {
         _undoButton.setEnabled (false);
         _applyButton.setEnabled (false);
      }
   }

   public void shutDown()
   {
      super.shutDown();   
      // Only saved filters registered an observer in initialize or synchronize, so only they
      // remove it.
      if (!_newFilter)
      {
         try
         {
            _conduit.removeObserver (_persistentData, 
                                     "MarkVision.Filters." + _filter, this, 
                                     new RemoveObserverAdapter());
         }
         catch (NullPointerException npe) {}
      }
   }

   /**
    * The progress, done and error messages use the name as it is when called. The store work runs
    * in a job posted to the conduit, and the clean event is sent right after posting without
    * waiting for the save.
    */
   public void synchronize (SynchronizationListener userListener)
   {
      final SynchronizationMonitor monitor = new SynchronizationMonitor (this, userListener, _labels.getString ("ApplyingFilterChanges") + ": " + _name.getText(),
                                                                         _labels.getString ("FinishedApplyingFilterChanges") + ": " + _name.getText(),
                                                                         _labels.getString ("ErrorApplyingFilterChanges") + ": " + _name.getText());
      _conduit.post (new Runnable ()
      {
         public void run()
         {
            String finalNameString = _name.getText();
            try
            {
               Element filter = _conduit.callMethod (_persistentData, "getData",
                                                     new ListElem().add ("MarkVision").add ("Filters"));
               String nameString = _name.getText();
               // Tries the typed name, then name (2), name (3) and so on: if Ink and Ink (2)
               // belong to other filters, the result is Ink (3). A saved filter skips its own key,
               // so keeping its name is no clash. If the read fails, the typed name is kept.
               int count = 2;
               boolean unique = false;
               // Append " (n)" until no other stored filter has the same name
               for (; !unique ; ++count)
               {
                  unique = true;
                  Enumeration e = filter.getChildNames();
                  for (; e.hasMoreElements() && unique == true;)
                  {
                     String key = (String) e.nextElement();
                     if (_newFilter || !key.equals (_filter))
                     {
                        unique = !finalNameString.equals (filter.getChild (key).getChild ("name").stringValue());
                     }
                  }
                  if (!unique)
                  {
                     finalNameString = nameString + " (" + count + ")";
                  }
               }
            }
            catch (MethodException me) {}
            MapElem outData = new MapElem();
            outData.addChild ("name", new StringElem (finalNameString));
            ListElem list  = new ListElem();
            // Newlines come back as tokens so that empty entries survive: a, newline, newline, b,
            // newline gives the list a, empty, b. Text after the last newline is not added.
            StringTokenizer st = new StringTokenizer (_settings, "\n", true);
            String settings = "";
            while (st.hasMoreTokens())
            {
               String token = st.nextToken();
               if (token.equals ("\n"))
               {
                  list.add (settings);
                  settings = "";
               }
               else
               {
                  settings = token;
               }
            }
            outData.addChild ("settings", list);
            if (_newFilter)
            {
               // An unsaved filter gets a new key here and from now on observes it like a saved
               // one.
               _filter = getUniqueReference();
               _newFilter = false;
               try
               {
                  _conduit.addObserver (_persistentData, 
                                        "MarkVision.Filters." + _filter, 
                                        FilterPanel.this);
               }
               catch (AddObserverException aoe)
               {
                  SwingUtilities.invokeLater (new Runnable()
                  {
                     public void run()
                     {
                        setEnabled (false);
                     }
                  });  
               }
               final String displayName = finalNameString;
               SwingUtilities.invokeLater (new Runnable()
               {
                  public void run()
                  {
                     // Announces the new key with an open event, then shows the final, possibly
                     // suffixed name without marking the panel dirty.
                     eventOccurred (this, _filter, MVEventListener.EVENT_OPEN);
                     if (_undoButton != null)
                     {
                        _undoButton.setText ("Undo");
                     }
                     _name.getDocument().removeDocumentListener (FilterPanel.this);
                     _name.setText (displayName);
                     _name.getDocument().addDocumentListener (FilterPanel.this);
                     // The write goes back to the conduit after the Swing updates; the monitor
                     // counts the call before it and learns after it that no further calls follow.
                     _conduit.post (new Runnable()
                     {
                        public void run()
                        {
                           monitor.incrementCalls();
                           _conduit.callMethod (_persistentData, "putData", new ListElem().add ("MarkVision").add ("Filters." + _filter).add (outData), monitor);
                           monitor.finalCall();
                        }
                     });
                  }
               });  
            }
            else
            {
               // A saved filter is written at once under its existing key, with the same monitor
               // steps.
               monitor.incrementCalls();
               _conduit.callMethod (_persistentData, "putData", new ListElem().add ("MarkVision").add ("Filters." + _filter).add (outData), monitor);
               monitor.finalCall();
            }
         }
      });
      eventOccurred (this, new String(), MVEventListener.EVENT_CLEAN);
   }

   /**
    * Formats the FilterX label with 1, 2, 3 and so on, and returns the first result that no stored
    * filter uses as its name; if the names for 1 and 2 are taken, the one for 3 is returned. If
    * the filters cannot be read, the name for 1 is used.
    */
   private String getUniqueName()
   {
      String nameString = _labels.getString ("FilterX");
      try
      {
         Element filters = _conduit.callMethod (_persistentData, "getData",
                                                    new ListElem().add ("MarkVision").add ("Filters"));
         for (int count = 1;;++count)
         {
            String integerName = MessageFormat.format (nameString, new Object[] {String.valueOf (count)});
            boolean unique = true;
            Enumeration e = filters.getChildNames();
            for (; e.hasMoreElements() && unique;)
            {
               String key = (String) e.nextElement();
               unique = !integerName.equals ((filters.getChild (key)).getChild ("name").stringValue());
            }
            if (unique)
            {
               return (integerName);
            }
         }  
      }
      catch (MethodException me)
      {
         nameString = MessageFormat.format (nameString, new Object[] {String.valueOf (1)});
      }
      return (nameString);
   }

   /**
    * Takes the highest number after the Filter prefix among the stored keys and adds one, so keys
    * Filter1 and Filter4 give Filter5. With no keys, or when the read fails, the result is
    * Filter1. Each key must be Filter followed by an integer, or parseInt throws
    * NumberFormatException.
    */
   private String getUniqueReference()
   {
      String filter = "Filter";
      int count = 0;
      int current = count;
      try
      {
         Element filters = _conduit.callMethod (_persistentData, "getData",
                                                    new ListElem().add ("MarkVision").add ("Filters"));
         Enumeration e = filters.getChildNames();
         for (; e.hasMoreElements();)
         {
            String currentFilterString = (String) e.nextElement();
            current = Integer.parseInt (currentFilterString.substring (filter.length()));
            count = current > count ? current : count;
         }
      }
      catch (MethodException me)
      {
      }
      return (filter + (count + 1));
   }

}
