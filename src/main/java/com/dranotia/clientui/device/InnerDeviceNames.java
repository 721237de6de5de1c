/*
 * Shows one editable name field per device target, labelled with the target's default name and
 * category icon, loads each field with the target's current user name, and sends the edited names
 * back. The target string holds one id or several separated by ';'; the multi-target form adds a
 * ClearAll button and keeps a count of non-empty fields to enable it. refresh queues initialize on
 * the conduit, and initialize builds the rows once and then reloads the user names on every call.
 * Edits mark a field's document as "Changed", and synchronize sends setName for those fields only.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * This class implements the interface for names using the custom name.
 * 
 *
 */
public class InnerDeviceNames
   extends MVPanel
   implements DocumentListener
{
   /**
    * Category icons keyed by the key names under "DeviceNode", loaded once when the class loads;
    * an IOException stops the loop and keeps any icons already put.
    */
   static Hashtable _icons = new Hashtable(5);
   static
   {
      try
      {
         for (Enumeration e = _core.getKeys("DeviceNode"); e.hasMoreElements(); )
         {
            String s = (String)e.nextElement();
            _icons.put(s, new ImageIcon(ImageLoader.getImage(_core.getValue("DeviceNode." + s))));
         }
      }
      catch (IOException e)
      {
         System.err.println("Error loading InnerDeviceNames icons: " + e.getMessage());
      }
   }
   /**
    * Either a single target id or several ids separated by ';'; whether it contains ';' selects
    * the multi-target mode in the constructor, initialize and changedUpdate alike.
    */
   String _target;
   /**
    * Maps each target id to its JTextField; it stays null until the first initialize, which uses
    * that null as its build-once test.
    */
   HashMap _names = null;
   MVPButton _clearAllButton;
   /**
    * Number of fields that currently hold text, kept only in multi-target mode, where it drives
    * whether ClearAll is enabled.
    */
   int _numberOfNames = 0;

   /**
    * Constructs a mvp gui component for the method specified by the data in <code>source</code>.
    * The method will be accessed using the <code>conduit</code>.
    */
   public InnerDeviceNames(OutputConduit conduit, Hashtable source)
   {
      super(conduit, true, false);
      _target = (String)source.get("Target");

      setLayout(new BorderLayout());

      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      // Only the multi-target mode gets ClearAll; the single mode leaves the button null, and
      // every later null check then skips the empty-field counting.
      if (_target.indexOf(';') != -1)
      {
         _clearAllButton = new MVPButton("ClearAll"); // NOTRANS
         _clearAllButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               onClearAll();
            }
         });
         _clearAllButton.setEnabled(false);
         buttonPanel.add(_clearAllButton);
      }
      else
      {
         _clearAllButton = null;
      }
      add(buttonPanel, BorderLayout.SOUTH);
   }

   /**
    * Marks the document as "Changed" so synchronize will send it, then reports the panel dirty. In
    * multi-target mode the "Empty" property detects length crossing zero: typing the first
    * character into an empty field sets Empty false and adds one to the count, deleting its last
    * character sets Empty true and subtracts one, and ClearAll turns off at zero. Edits that keep
    * the length above zero leave the count unchanged.
    */
   public void changedUpdate(DocumentEvent e)
   {
      Document doc = e.getDocument();
      doc.putProperty("Changed", new Boolean(true));
      if (_clearAllButton != null)
      {
         // "Empty" is set by initialize's reload before the field is enabled, so a user edit
         // always finds it present.
         if (doc.getLength() > 0 && ((Boolean)doc.getProperty("Empty")).booleanValue())
         {
            ++_numberOfNames;
            _clearAllButton.setEnabled(true);
            doc.putProperty("Empty", new Boolean(false));
         }
         else if (doc.getLength() == 0 && !((Boolean)doc.getProperty("Empty")).booleanValue())
         {
            --_numberOfNames;
            _clearAllButton.setEnabled(_numberOfNames > 0);
            doc.putProperty("Empty", new Boolean(true));
         }
      }
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
   }

   /**
    * True only when the parent is a JViewport whose height is less than this panel's preferred
    * height.
    */
   public boolean getScrollableTracksViewportHeight()
   {
      return (getParent() instanceof JViewport)
         && (((JViewport)getParent()).getHeight() < getPreferredSize().height);
   }

   /**
    * Conduit data requests happen here directly, while every change to Swing components is
    * deferred to the event thread through invokeLater.
    */
   public void initialize()
   {
      try
      {
         if (_names == null)
         {
            final JPanel panel = new JPanel();
            panel.setBackground(Color.white);
            panel.setLayout(new GridBagLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = new Insets(5, 0, 0, 10);
            if (_target.indexOf(';') != -1)
            {
               // One getData request fetches the default name and category of every target; for
               // "a;b" it asks for a.getDefaultName, a.category, b.getDefaultName and b.category.
               StringTokenizer tok = new StringTokenizer(_target, ";");
               Vector v = new Vector(tok.countTokens() * 2, 1);
               while (tok.hasMoreTokens())
               {
                  String s = tok.nextToken();
                  v.addElement(s + ".getDefaultName");
                  v.addElement(s + ".category");
               }
               Hashtable dataHash = _conduit.getData(v);

               // Rows follow the order in which SortedLinkedList yields the default names. Each
               // name is matched to the first remaining target with that name, and the match is
               // then removed, so a repeated name reaches a different target on its next pass.
               SortedLinkedList names = new SortedLinkedList();
               tok = new StringTokenizer(_target, ";");
               HashMap namesHash = new HashMap(tok.countTokens());
               while (tok.hasMoreTokens())
               {
                  String s = tok.nextToken();
                  String name = ((Element)dataHash.get(s + ".getDefaultName")).stringValue();
                  names.add(name);
                  namesHash.put(s, name);
               }

               _names = new HashMap(names.size());
               Iterator i = names.iterator();
               for (int k=0; i.hasNext(); ++k)
               {
                  String name = (String)i.next();

                  for (Iterator j = namesHash.keySet().iterator(); j.hasNext(); )
                  {
                     String s = (String)j.next();
                     if (name.equals(namesHash.get(s)))
                     {
                        JTextField field = new JTextField(20);
                        field.getDocument().addDocumentListener(this);
                        // Fields stay disabled until the reload below has filled them.
                        field.setEnabled(false);
                        _names.put(s, field);

                        c.gridy = k;
                        // Only the last row gets vertical weight, so spare height collects below
                        // the rows and keeps them at the top.
                        c.weighty = i.hasNext() ? 0 : 1;
                        c.weightx = 0;
                        c.gridx = 0;
                        MVPLabel label = new MVPLabel();
                        label.setTextLiteral(name);
                        label.setLabelFor(field);
                        label.setIcon((ImageIcon)_icons.get(((Element)dataHash.get(s + ".category")).stringValue()));
                        panel.add(label, c);

                        c.weightx = 1;
                        c.gridx = 1;
                        panel.add(field, c);

                        namesHash.remove(s);
                        break;
                     }
                  }
               }
            }
            else
            {
               // Single target: one row, labelled through MVPLabel with the "name" key.
               JTextField field = new JTextField(20);
               field.getDocument().addDocumentListener(this);
               field.setEnabled(false);
               _names = new HashMap(1);
               _names.put(_target, field);

               c.gridy = 0;
               c.weighty = 1;
               c.weightx = 0;
               c.gridx = 0;
               panel.add(new MVPLabel("name", field), c);

               c.weightx = 1;
               c.gridx = 1;
               panel.add(field, c);
            }
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  InnerScrollPane scroll = new InnerScrollPane(panel);
                  scroll.setBorder(BorderFactory.createEmptyBorder());
                  add(scroll, BorderLayout.CENTER);
                  revalidate();
                  repaint();
               }
            });
         }

         // The count restarts because the reload below counts the non-empty names again.
         _numberOfNames = 0;

         // Also covers the single mode, where the tokenizer yields the whole target as one token.
         StringTokenizer tok = new StringTokenizer(_target, ";");
         Vector v = new Vector(tok.countTokens(), 1);
         while (tok.hasMoreTokens())
         {
            v.addElement(tok.nextToken() + ".getUserName");
         }
         final Hashtable userNames = _conduit.getData(v);
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               String name = null;
               for (Iterator i = _names.keySet().iterator(); i.hasNext(); )
               {
                  name = (String)i.next();
                  String userName = ((Element)userNames.get(name + ".getUserName")).stringValue();
                  JTextField field = (JTextField)_names.get(name);
                  Document doc = field.getDocument();
                  // Clears any unsent edit mark, and the listener is detached during setText so
                  // loading the name neither marks the field Changed nor fires a dirty event.
                  doc.putProperty("Changed", null);
                  doc.removeDocumentListener(InnerDeviceNames.this);
                  field.setText(userName);
                  field.setEnabled(true);
                  doc.addDocumentListener(InnerDeviceNames.this);
                  if (_clearAllButton != null)
                  {
                     // Sets the empty baseline that changedUpdate compares against.
                     doc.putProperty("Empty", new Boolean(userName.length() == 0));
                     if (userName.length() > 0)
                     {
                        ++_numberOfNames;
                        _clearAllButton.setEnabled(true);
                     }
                  }
               }
            }
         });
      }
      catch (OutputConduitException e)
      {
         // Any conduit failure disables the whole component.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
            }
         });
      }
   }

   public void insertUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   /**
    * Refreshes the data.
    */
   public void refresh()
   {
      // ClearAll stays off until the queued initialize has reloaded the names and counted them
      // again.
      if (_clearAllButton != null)
      {
         _clearAllButton.setEnabled(false);
      }

      _conduit.post(new Runnable()
      {
         public void run()
         {
            initialize();
         }
      });

      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }

   public void removeUpdate(DocumentEvent e)
   {
      changedUpdate(e);
   }

   /**
    * Allows this component to tell it's superior that it is participating in a chain of data calls that must be
    * synchronized with other actions. The <code>listener</code> is the obect that owns the chain.
    */
   public void synchronize(SynchronizationListener listener)
   {
      SynchronizationMonitor mon = new SynchronizationMonitor(this, listener,
                                                              _labels.getString("ApplyingDeviceNameChanges"),
                                                              _labels.getString("FinishedApplyingDeviceNameChanges"),
                                                              _labels.getString("ErrorApplyingDeviceNameChanges"));
      for (Iterator i = _names.keySet().iterator(); i.hasNext(); )
      {
         String name = (String)i.next();
         JTextField field = (JTextField)_names.get(name);
         Document doc = field.getDocument();
         // Only fields edited since the last load or sync are sent, with their text trimmed. The
         // monitor is incremented before each call, and finalCall follows once all calls are
         // issued.
         if (doc.getProperty("Changed") != null)
         {
            doc.putProperty("Changed", null);
            mon.incrementCalls();
            _conduit.callMethod(name, "setName", new ListElem().add(field.getText().trim()), mon);
         }
      }

      mon.finalCall();
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }

   /**
    * Each setText fires document events, so cleared fields become Changed and are counted as
    * empty; the next synchronize sends them as empty names.
    */
   protected void onClearAll()
   {
      for (Iterator it = _names.values().iterator(); it.hasNext(); )
      {
         ((JTextField)it.next()).setText("");
      }
   }
}
