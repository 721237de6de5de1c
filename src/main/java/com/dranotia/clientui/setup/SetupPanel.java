/*
 * Base class for a setup-wizard page: a column of check boxes built from the configuration keys
 * under the panel's "choices" prefix, a description pane, and optional introduction and "use task
 * later" text. The constructor resolves the panel name through the subclass and loads the labels,
 * then buildPanel creates every widget disabled. initialize() ticks each box from configured
 * defaults or from what already exists on the server, stores each choice's sample parameters, and
 * enables the panel. Ticking boxes keeps _selectedChoices current. synchronize() compares that set
 * with fresh server data through the subclass's isSameItem and calls createObject or removeObject
 * to close the gap.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPCheckBox;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public abstract class SetupPanel extends MVPanel implements ItemListener
{
   /**
    * Shared by all panels and read only by getIcon, which uses it to turn a task name into an icon
    * path.
    */
   static ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");
   static final String PANEL_KEY_PREFIX = "SetupWizard.Panels.";

   // Namespace variables.
   protected String _globalData;
   /**
    * Check boxes in the order buildPanel read their configuration keys; initialize, setEnabled and
    * shutDown all walk this vector.
    */
   protected Vector _choiceCheckBoxVector = new Vector(4, 2);
   /**
    * One Hashtable of sample parameters per check box, filled by initialize. synchronize walks
    * these tables rather than the boxes.
    */
   protected Vector _sampleParameters = new Vector(2, 2);
   /**
    * Keys of the currently ticked choices. Being a set, it never holds a key twice.
    */
   protected SortedSet _selectedChoices = new TreeSet();
   /**
    * Last result of getServerData. isCreated iterates it, so it must be loaded before any
    * isCreated call.
    */
   protected Element _serverData = null;
   protected JTextPane _descriptionTP;
   protected JPanel _descrTextPanel;
   protected String _createdItemText;
   protected String _removedItemText;
   /**
    * Replaced by the constructor argument; buildPanel reads its "font", "notEnoughWidth" and
    * "descriptionColor" entries.
    */
   protected Hashtable _hashInfo = new Hashtable();
   protected String _introduction = "";
   /**
    * Last dot-separated segment of the panel name, e.g. "TablesViews.CustomTables" gives
    * "CustomTables". It is used in the status label keys and in the synchronize error message.
    */
   protected String _items = null;
   protected ImageIcon _icon = null;
   protected String _description = "";
   protected JPanel _mainPanel;
   protected String _operation = "";
   protected String _object = "";
   protected String _task = "";
   protected String _title = "";
   /**
    * True means the boxes start from configured defaults; false means they mirror server state.
    * getDefaultViewed sets it.
    */
   protected boolean _bDefault = true;
   protected boolean _hasIntro = false;
   protected boolean _hasUseTaskLater = false;
   protected String _panelName;
   protected String _panelKey = "";
   /**
    * Incremented by subclasses on each successful create or remove, and reported by synchronize
    * when above zero.
    */
   protected int _createdItems = 0;
   protected int _removedItems = 0;

   // Check if the panel has been selected during the wizard 
   // session before
   boolean _viewed = false;

   private JPanel _choiceListPanel;

   /**
    * The steps run in a fixed order: setPanelName must run before _panelKey is built, every
    * getString call depends on _panelKey, and buildPanel comes last because it reads all the
    * strings and flags set here.
    */
   public SetupPanel(OutputConduit conduit, Hashtable hash)
   {
      super(conduit);
      _hashInfo = hash;

      // This runs inside the superclass constructor, so an override runs before any field
      // initializers of its own class.
      setPanelName();

      _panelKey = PANEL_KEY_PREFIX + _panelName;

      // These three lookups are not caught, so a MissingResourceException from any of them escapes
      // the constructor.
      _title = getString("title");
      _description = getString("description", true);
      _operation = getString("operation", true);

      // Only the last token survives the loop.
      StringTokenizer st = new StringTokenizer(_panelName, ".");
      while (st.hasMoreTokens())
         _items = st.nextToken();

      _createdItemText = _labels.getString("Setup.Created" + _items);
      _removedItemText = _labels.getString("Setup.Removed" + _items);

      // The introduction is optional; if it is missing, _hasIntro stays false and no intro area is
      // built.
      try
      {
         _introduction = getString("introduction", true);
         _hasIntro = true;
      }
      catch (MissingResourceException e)
      {
      }

      // All-or-nothing for the "use task later" sentence: if object, task or the icon lookup is
      // missing, _hasUseTaskLater stays false even though _object may already be set.
      try
      {
         _object = getString("object");
         _task = getString("task");
         _icon = getIcon();
         _hasUseTaskLater = true;
      }
      catch (MissingResourceException e)
      {
      }

      buildPanel();
   }

   public boolean eventOccurred(Object source, Object data, int eventType)
   {

      switch (eventType)
      {

         // On the first type-0 event naming this panel, a type-10 event is sent once and
         // returned instead of forwarding the original. Later events for this panel go straight to
         // the superclass.
         case MVEventListener.EVENT_SELECTION:
         {
            // First time this panel is viewed
            if (data instanceof String && data.equals(getPanelName()) && !_viewed)
            {
               _viewed = true;
               // The outgoing event names this panel as the source and carries a copy of the panel
               // name.
               return super.eventOccurred(this, new String(getPanelName()), MVEventListener.EVENT_COMPLETE);
            }
         }
         break;

         default:
            break;

      }
      return super.eventOccurred(source, data, eventType);
   }

   /**
    * Allows Wizard to select panels by name.
    */
   public String getPanelName()
   {
      return _panelName;
   }

   public String getTitle()
   {
      return _title;
   }

   /**
    * Loads the panel's state. getDefaultViewed must run first because it decides _bDefault, and
    * server data is fetched only when isCreated will need it.
    */
   public void initialize()
   {
      getDefaultViewed();

      Iterator itr = _choiceCheckBoxVector.iterator();

      try
      {

         if (!_bDefault)
            _serverData = getServerData();

         int i = 0;
         // Per-choice default keys look like "<panelKey>.choices.<key>.default". Boolean.valueOf
         // treats anything other than "true" (any case) as false.
         String q = _panelKey + ".choices.";
         while (itr.hasNext())
         {
            MVPCheckBox cb = (MVPCheckBox)itr.next();
            String key = cb.getLabelLookUpId();
            Hashtable info = getSampleData(key);
            boolean selected;
            if (_bDefault)
            {
               String v = _core.getValue(q + key + ".default");
               selected = Boolean.valueOf(v).booleanValue();
            }
            else
            {
               selected = isCreated(info);
            }

            // The table is also kept in _sampleParameters, so subclasses can read or add entries
            // when they create or remove.
            info.put("selected", selected);
            _sampleParameters.add(info);
            cb.setSelected(selected);
            // The listener is attached after setSelected, so this initial tick does not fire
            // itemStateChanged and overwrite the description.
            cb.addItemListener(this);
            addSelectedChoices(key, selected);

         }

         // The panel is enabled only after every box holds its initial state.
         setEnabled(true);

      }
      catch (OutputConduitException e)
      {
         // On a server error the whole panel is replaced, on the event thread, by a single error
         // label.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               removeAll();
               add(new JLabel(_labels.getString("Error")), BorderLayout.NORTH);
               revalidate();
               repaint();
            }
         });
      }
   }

   // On check boxes selection changes
   public void itemStateChanged(ItemEvent event)
   {
      // Called for every tick or untick; it shows the clicked choice's description either way and
      // updates the selection set.
      MVPCheckBox cb = (MVPCheckBox)event.getItemSelectable();
      String item = cb.getLabelLookUpId();
      boolean bSel = cb.isSelected();
      Document doc = _descriptionTP.getDocument();

      try
      {
         // The whole document is cleared first, so only one description is ever shown.
         doc.remove(0, doc.getLength());
         doc.insertString(doc.getLength(),
                          _labels.getString("SetupDescr." + item), _descriptionTP.getStyle("regular"));
      }
      catch (BadLocationException e)
      {

         System.err.println("Couldn't insert initial text.");
      }
      addSelectedChoices(item, bSel);

      // Deferred so the repaint and the scroll back to the top happen after the document change on
      // the event thread.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            _descrTextPanel.repaint();
            _descriptionTP.setCaretPosition(0);
         }
      });
   }

   /**
    * Passes the state to the check boxes only when it actually changes.
    */
   public void setEnabled(boolean v)
   {
      if (isEnabled() != v)
      {
         super.setEnabled(v);

         Enumeration e = _choiceCheckBoxVector.elements();
         while (e.hasMoreElements())
         {
            MVPCheckBox cb = (MVPCheckBox)e.nextElement();
            cb.setEnabled(v);
         }
      }
   }

   /**
    * Detaches this panel from every check box so later toggles no longer reach itemStateChanged.
    */
   public void shutDown()
   {
      super.shutDown();
      Enumeration e = _choiceCheckBoxVector.elements();
      while (e.hasMoreElements())
      {
         MVPCheckBox cb = (MVPCheckBox)e.nextElement();
         cb.removeItemListener(this);
      }
   }

   /**
    * Applies the ticked choices to the server. The panel is disabled through the event queue,
    * then, for viewed panels only, each sample is compared with freshly loaded server data. A
    * sample that is ticked but absent is created; one that exists but is unticked is removed.
    * Other samples are left alone. Example: samples A and B, A ticked and absent, B unticked and
    * present, gives one createObject(A) and one removeObject(B).
    */
   public void synchronize(SynchronizationListener synchronizationListener)
   {
      try
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
            }
         });
         // Only synchronize the panels that have been viewed by the user.
         if (_viewed)
         {
            _serverData = getServerData();
            Iterator itr = _sampleParameters.iterator();
            while (itr.hasNext())
            {
               Hashtable params = (Hashtable)itr.next();
               // "sampleID" is the key each subclass's getSampleData stores; it is the same key
               // _selectedChoices holds.
               String key = (String)params.get("sampleID");
               boolean selected = _selectedChoices.contains(key);
               // isCreated runs before removeObject, so a subclass's isSameItem can record server
               // identifiers in params for removeObject to use.
               boolean b = isCreated(params);
               if (!b && selected)
                  createObject(params, synchronizationListener);

               if (b && !selected)
                  removeObject(params, synchronizationListener);
            }

            // The count fills the label's format argument, e.g. 2 created items turn "{0}" into
            // "2".
            if (_createdItems > 0 )
               eventOccurred(this, MessageFormat.format(_createdItemText,
                             new String(new Integer(_createdItems).toString())), MVEventListener.EVENT_STATUSMESSAGE);
            if (_removedItems > 0)
               eventOccurred(this, MessageFormat.format(_removedItemText,
                             new String(new Integer(_removedItems).toString())), MVEventListener.EVENT_STATUSMESSAGE);

            // Set flag if default value has been viewed.
            if (_bDefault)
            {
               try
               {
                  setDefaultViewed();
               }
               catch (MissingResourceException e)
               {
                  System.err.println("SetupPanel.java: Fail to set a flag when default value has been viewed on server: " + e);
               }
            }
         }
      }
      catch (OutputConduitException e)
      {
         // Any conduit failure during the pass ends it here with one error event prefixed by
         // _items.
         System.err.println("SetupPanel.java: error during synchronization: " + e);
         eventOccurred(this, _items + ": " + _labels.getString("ChangesFailed"), MVEventListener.EVENT_ERRORMESSAGE);
      }

   }

   /**
    * Adds or removes one key; it can be called repeatedly with the same arguments without harm.
    */
   protected void addSelectedChoices(String key, boolean selected)
   {
      if (selected)
      {
         if (!_selectedChoices.contains(key))
            _selectedChoices.add(key);
      }
      else
      {
         if (_selectedChoices.contains(key))
            _selectedChoices.remove(key);
      }
   }

   /**
    * Layout: the introduction (with the icon on its west side) goes north, a scroll pane goes in
    * the centre with the check boxes west and the description to their right, and the task
    * sentence goes south.
    */
   protected void buildPanel()
   {
      Font font = (Font)_hashInfo.get("font");
      boolean b = ((Boolean)_hashInfo.get("notEnoughWidth")).booleanValue();
      // A narrower description box is used when the wizard reports too little width.
      Dimension descDim = (b ? new Dimension(200, 45) : new Dimension(300, 47));
      Color descrColor = (Color)_hashInfo.get("descriptionColor");

      // build the overall panel
      setLayout(new BorderLayout());
      setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5));

      if (_hasIntro)
      {
         // build introduction text
         JPanel introTop = new JPanel(new BorderLayout());
         JPanel intro = new JPanel(new BorderLayout());
         intro.setBorder(BorderFactory.createEmptyBorder(3, 10, 0, 20));

         JTextArea introduction = new JTextArea();
         introduction.setWrapStyleWord(true);
         introduction.setLineWrap(true);
         introduction.setEditable(false);
         introduction.setFont(font);
         introduction.setText(_introduction);
         introduction.setBackground(introTop.getBackground());
         intro.add(introduction, BorderLayout.CENTER);

         introTop.add(intro, BorderLayout.CENTER);

         if (_icon != null)
         {
            JPanel iconPnl = new JPanel();
            iconPnl.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 7));
            iconPnl.add(new JLabel(_icon, SwingConstants.LEFT));
            introTop.add(iconPnl, BorderLayout.WEST);
         }
         add(introTop, BorderLayout.NORTH);
      }

      // List of selectable checkbox
      _choiceListPanel = new JPanel(new GridBagLayout());
      GridBagConstraints cst = new GridBagConstraints();
      cst.anchor = GridBagConstraints.NORTHWEST;
      cst.fill = GridBagConstraints.NONE;
      cst.insets = new Insets(0, 15, 0, 0);
      cst.weightx = 1.0;
      cst.weighty = 0.0;
      cst.gridx = 0;
      cst.gridy = 0;

      String q = _panelKey + ".choices";
      // Each configuration key under "<panelKey>.choices" becomes one unticked check box, in the
      // order the enumeration returns them.
      Enumeration enumeration = _core.getKeys(q);
      while (enumeration.hasMoreElements())
      {
         String key = (String)enumeration.nextElement();
         MVPCheckBox cb = new MVPCheckBox(key, false);
         cb.setFont(font);
         _choiceCheckBoxVector.add(cb);
         // gridy is advanced before each add, so the first box sits in row 1.
         cst.gridy++;
         cst.weightx = 0.0;
         _choiceListPanel.add(cb, cst);
      }

      // empty label to occupy the rest of vertical space
      cst.gridy++;
      cst.weighty = 1.0;
      _choiceListPanel.add(new JLabel(""), cst);

      // set up the description panel
      _descriptionTP = new JTextPane();
      _descriptionTP.setCaretPosition(0);
      _descriptionTP.setBackground(descrColor);
      _descriptionTP.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
      _descriptionTP.setEditable(false);

      //Making a copy of default style
      final Style def =
         StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

      // itemStateChanged looks this style up by the name "regular".
      Style regular = _descriptionTP.addStyle("regular", def);
      StyleConstants.setFontSize(regular, font.getSize());
      StyleConstants.setFontFamily(regular, font.getFamily());
      StyleConstants.setBackground(regular, descrColor);

      JScrollPane descriptionSP = new JScrollPane(_descriptionTP);
      descriptionSP.setBorder(BorderFactory.createEmptyBorder());
      descriptionSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      descriptionSP.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

      _descrTextPanel = new JPanel(new BorderLayout());
      _descrTextPanel.setBackground(descrColor);
      _descrTextPanel.setBorder(BorderFactory.createLineBorder(java.awt.Color.gray));
      // Fixed preferred and maximum size, so long descriptions scroll instead of growing the pane.
      _descrTextPanel.setPreferredSize(descDim);
      _descrTextPanel.setMaximumSize(descDim);
      _descrTextPanel.add(descriptionSP, BorderLayout.CENTER);

      JPanel descPnl = new JPanel(new BorderLayout());
      TitledBorder tb = BorderFactory.createTitledBorder(
                           BorderFactory.createEmptyBorder(0, 5, 0, 0), _description);
      tb.setTitleFont(font);
      descPnl.setBorder(tb);
      descPnl.add(_descrTextPanel, BorderLayout.CENTER);

      JPanel rightList = new JPanel(new GridBagLayout());
      cst = new GridBagConstraints();
      cst.anchor = GridBagConstraints.NORTHWEST;
      cst.fill = GridBagConstraints.NONE;
      cst.insets = new Insets(0, 5, 0, 0);
      cst.weightx = 1.0;
      cst.weighty = 0.0;
      cst.gridx = 0;
      cst.gridy = 0;
      rightList.add(descPnl, cst);

      cst.gridy++;
      cst.weighty = 1.0;

      rightList.add(new JLabel(""), cst);

      _mainPanel = new JPanel(new BorderLayout());
      _mainPanel.setBorder(BorderFactory.createEmptyBorder());
      _mainPanel.add(_choiceListPanel, BorderLayout.WEST);
      _mainPanel.add(rightList, BorderLayout.CENTER);

      JScrollPane sp = new JScrollPane(_mainPanel);
      sp.setBorder(BorderFactory.createEmptyBorder());
      sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      JPanel pnl = new JPanel(new BorderLayout());
      tb = BorderFactory.createTitledBorder(
              BorderFactory.createEmptyBorder(5, 45, 0, 0), _operation);
      tb.setTitleFont(font);
      pnl.setBorder(tb);
      pnl.add(sp, BorderLayout.CENTER);
      add(pnl, BorderLayout.CENTER);

      if (_hasUseTaskLater)
      {
         String sentence1 = "   " + MessageFormat.format(
                               _labels.getString("Setup.UseTaskLater"), _object, _task);
         JPanel pnlSouth = new JPanel(new BorderLayout());
         pnlSouth.setBorder(BorderFactory.createEmptyBorder(0, 55, 3, 20));

         JTextArea sentence1Area = new JTextArea();
         sentence1Area.setWrapStyleWord(true);
         sentence1Area.setLineWrap(true);
         sentence1Area.setEditable(false);
         sentence1Area.setFont(font);
         sentence1Area.setText(sentence1);
         sentence1Area.setBackground(pnlSouth.getBackground());

         pnlSouth.add(sentence1Area, BorderLayout.CENTER);
         add(pnlSouth, BorderLayout.SOUTH);
      }

      // The panel starts disabled; initialize enables it once the boxes hold their states.
      setEnabled(false);

   }

   /**
    * Reads from configuration the flag key naming the "MarkVision" entry in global persistent
    * data; a stored true means defaults were already applied. Any conduit or missing-resource
    * error falls back to showing defaults.
    */
   protected void getDefaultViewed()
   {
      try
      {
         String key = _core.getValue(_panelKey + ".flag");
         _globalData = _conduit.callRule("GetPersistentData",
                                         new ListElem().add("global")).stringValue();
         _bDefault = !(_conduit.callMethod(_globalData, "getData",
                                           new ListElem().add("MarkVision").add(key)).booleanValue());
      }
      catch (OutputConduitException e)
      {
         _bDefault = true;
      }
      catch (MissingResourceException e)
      {
         _bDefault = true;
      }
   }

   /**
    * The result is iterated by isCreated; the exceptions propagate out of initialize and
    * synchronize.
    */
   protected abstract Element getServerData() throws MethodException, RuleException;

   /**
    * The returned table must contain "sampleID", which synchronize reads.
    */
   protected abstract Hashtable getSampleData(String key);

   protected abstract boolean isSameItem(Hashtable setupData, Element data);

   /**
    * True when name2 equals name1, or equals name1 plus " (n)" where n is a positive integer
    * without a leading zero. For name1 "Sales": "Sales (3)" matches, but "Sales (0)", "Sales (03)"
    * and "Sales (x)" do not.
    */
   protected boolean isSameName(String name1, String name2)
   {
      boolean same = false;

      if (name2.equals(name1))
      {
         same = true;
      }
      else if (name2.startsWith(name1 + " (") && name2.endsWith(")"))
      {
         String suffix = name2.substring(
                            name1.length() + 2, name2.length() - 1);

         Pattern pattern = Pattern.compile("[1-9]{1}[0-9]{0,}");
         Matcher match = pattern.matcher(suffix);

         if (match.matches())
         {
            same = true;
         }
      }
      return same;
   }

   /**
    * A linear scan of _serverData that stops at the first element isSameItem accepts.
    */
   protected boolean isCreated(Hashtable setupData)
   {
      boolean match = false;
      ElementIterator iter = _serverData.iterator();

      while (iter.hasNext())
      {
         Element curData = iter.next();
         if (isSameItem(setupData, curData))
         {
            match = true;
            break;
         }
      }

      return match;
   }

   protected abstract void removeObject(Hashtable setupData,
                                        SynchronizationListener synchronizationListener);

   protected abstract void createObject(Hashtable setupData,
                                        SynchronizationListener synchronizationListener);

   /**
    * Must set _panelName; it is called from the constructor before anything else reads the name.
    */
   protected abstract void setPanelName();

   /**
    * Writes true under the same flag key that getDefaultViewed reads.
    */
   protected void setDefaultViewed() throws MethodException, RuleException,
      MissingResourceException
   {
      String key = _core.getValue(_panelKey + ".flag");
      String globalData = _conduit.callRule("GetPersistentData",
                                            new ListElem().add("global")).stringValue();
      _conduit.callMethod(globalData, "putData",
                          new ListElem().add("MarkVision").add(key).add(true));
   }

   /**
    * Two-step lookup: the configuration value at "<panelKey>.<key>" is itself a label key. With
    * option set, that key is prefixed with "SetupDescr.".
    */
   private String getString(String key, boolean option) throws MissingResourceException
   {
      String q = _panelKey + "." + key;
      String value = _core.getValue(q);
      String ret;
      if (option)
         ret = _labels.getString("SetupDescr." + value);
      else
         ret = _labels.getString(value);
      return ret;
   }

   private String getString(String key) throws MissingResourceException
   {
      return getString(key, false);
   }

   /**
    * Chains two lookups: the panel's task name, then "Tasks.<task>.icon" in _mv, which gives the
    * image path. An IOException gives a null icon, and buildPanel then skips the icon.
    */
   private ImageIcon getIcon() throws MissingResourceException
   {
      String q = _panelKey + ".task";
      String value = _core.getValue(q);
      q = "Tasks." + value + ".icon";
      value = _mv.getValue(q);
      ImageIcon icon = null;
      try
      {
         icon = new ImageIcon(ImageLoader.getImage(value));
      }
      catch (IOException ioe)
      {
      }
      return icon;
   }
}
