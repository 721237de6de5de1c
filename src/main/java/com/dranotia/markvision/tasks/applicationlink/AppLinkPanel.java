/*
 * Builds a Swing editor for one application link, which is either an application path with
 * command-line parameters or a URL, together with how several devices are launched, and keeps it
 * in step with server-side persistent data reached through the output conduit. initialize looks up
 * the user and global data objects, registers this panel as an observer and passes the stored
 * link, or defaults for a new link or copy, to event. event fills the fields on the event thread
 * with document listeners detached, so loading is not reported as an edit. Edits reach
 * actionPerformed through the action and document listeners, which gates Apply and reports dirty
 * or clean. Apply leads to synchronize, which gives a new link a reference, and then onSynchronize
 * writes the link and the frequent-task list. Placeholders are stored as $(key) but shown as
 * $(display text), and a custom document, caret and keymap treat each shown token as one unit.
 */
package com.dranotia.markvision.tasks.applicationlink;

import com.dranotia.clientui.AddObserverException;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;

/**
 * The panel is its own action listener for the radio buttons and check boxes, its own document
 * listener for the name, location, parameter, URL and separator fields, and its own conduit
 * observer for both the frequent-task list and the link's stored data.
 */
public class AppLinkPanel
   extends MVPanel
   implements EventListener, ActionListener, DocumentListener
{
   /**
    * Name returned by the GetPersistentData rule for "user"; it stays null until initialize runs,
    * and event compares incoming targets against it to tell frequent-task updates from link
    * updates.
    */
   String _userData;
   /**
    * Name returned by the GetPersistentData rule for "global"; link entries are read and written
    * under it as MarkVision.ApplicationLinks.<reference>.
    */
   String _persistentData;
   /**
    * Reference of the edited link. It is "NewLink" until synchronize allocates a real reference,
    * and for a copy it holds the reference of the link being copied.
    */
   String _link;

   JTextField _name = new JTextField(20);

   MVPRadioButton _appType = new MVPRadioButton("Application");
   JTextField _location = new JTextField(30);
   MVPButton _browseButton = new MVPButton("Browse...");

   /**
    * Maps each placeholder key to its display text and is shared by every panel.
    * Hashtable.contains tests values, so the caret and document checks match the displayed names,
    * not the keys.
    */
   static Hashtable _insertedData = new Hashtable(10);

   static ConfigResource _res = ConfigResourceManager.getConfigResource("MarkVision");

   /**
    * Fills the placeholder table once per class load: each entry listed under AppLinkPanel yields
    * a key, and its display text is looked up through _labels.
    */
   static
   {
      Enumeration e = _core.getKeys("AppLinkPanel");
      while (e.hasMoreElements())
      {
         String key = _core.getValue("AppLinkPanel." + e.nextElement());
         _insertedData.put(key, _labels.getString(_charac.getValue(key)));
      }
   }

   JTextField _cmdParam = new JTextField(30);
   MVPLabel _cmdParamLabel = new MVPLabel("CommandLineParameters", _cmdParam);

   MVPButton _appInsertButton = new MVPButton("Insert");

   MVPRadioButton _urlType = new MVPRadioButton("URL");
   JTextField _url = new JTextField(30);

   MVPButton _urlInsertButton = new MVPButton("Insert");

   MVPRadioButton _launchSeparately = new MVPRadioButton("LaunchNewProcessForEachDevice");
   MVPRadioButton _launchTogether = new MVPRadioButton("LaunchOneProcess");
   /**
    * Two columns wide, sized for a short separator string placed between device values when one
    * process is launched.
    */
   JTextField _separator = new JTextField(2);
   MVPLabel _separatorLabel = new MVPLabel("SeparatorForMultipleDevices", _separator);
   MVPCheckBox _missParam = new MVPCheckBox("DonotLaunchOnMissingData");

   MVPButton _undoButton;
   MVPButton _applyButton = new MVPButton("Apply");

   MVPCheckBox _setOnFrequent;
   /**
    * Cached copy of the frequent-task list of link references, rebuilt whenever event receives
    * that list and rewritten in full by onSynchronize.
    */
   Vector _frequentTasks = new Vector(10, 2);

   /**
    * True while the link has never been saved: a fresh link or a copy. synchronize clears it once
    * a reference is allocated.
    */
   boolean _newLink;

   /**
    * Opens the link whose reference is under the "Target" property; that value may also be
    * "NewLink" or "CopyOf" followed by a reference.
    */
   public AppLinkPanel(OutputConduit conduit, Hashtable props)
   {
      this(conduit, (String) props.get("Target"));
   }

   /**
    * Opens an editor for a link that does not exist yet.
    */
   public AppLinkPanel(OutputConduit conduit)
   {
      this(conduit, "NewLink");
   }

   /**
    * Example: "CopyOfApplicationLink3" gives _newLink true and _link "ApplicationLink3", so
    * initialize reads link 3 as the template while saving later allocates a new reference.
    */
   private AppLinkPanel(OutputConduit conduit, String link)
   {
      super(conduit);

      _link = link;
      // The prefix test must run before the prefix is stripped; otherwise a copy would be treated
      // as an edit of the original.
      _newLink = _link.equals("NewLink") || _link.startsWith("CopyOf");
      if (_link.startsWith("CopyOf"))
         _link = _link.substring("CopyOf".length());

      setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      setLayout(new BorderLayout());

      // Configure panel with name and frequent task checkbox.
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridx = 0;
      c.weightx = 0;
      c.gridy = 0;
      c.weighty = 0;
      c.insets = new Insets(0, 3, 5, 2);
      panel.add(new MVPLabel("Name", _name), c);

      c.gridx = 1;
      c.weightx = 1;

      // Every control starts disabled; the setEnabled(true) call at the end of a successful load
      // in event enables them.
      _name.setEnabled(false);
      _name.getDocument().addDocumentListener(this);
      c.gridx = 2;
      panel.add(_name, c);

      c.gridx = 3;
      c.weightx = 2;
      c.anchor = GridBagConstraints.EAST;
      _setOnFrequent = new MVPCheckBox("FrequentTask");
      _setOnFrequent.addActionListener(this);
      panel.add(_setOnFrequent, c);

      add(panel, BorderLayout.NORTH);

      // Configure main space of panel with type and launch options.
      JPanel typePanel = new JPanel(new GridBagLayout());
      typePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      typePanel.setBackground(Color.white);
      c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      c.anchor = GridBagConstraints.NORTH;
      c.insets = new Insets(0, 0, 10, 0);
      c.gridx = 0;
      c.weightx = 1;

      panel = new JPanel(new GridBagLayout());
      panel.setBackground(Color.white);
      panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
         BorderFactory.createEmptyBorder(), _labels.getString("ApplicationLinkType")), BorderFactory
         .createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(5, 5, 5, 5))));
      MVPRadioButtonGroup typeGroup = new MVPRadioButtonGroup();

      GridBagConstraints c2 = new GridBagConstraints();
      c2.anchor = GridBagConstraints.WEST;
      c2.insets = new Insets(0, 0, 0, 5);
      c2.gridx = 0;

      // Configure radio button for application link type, label, and location.
      c2.gridy = 0;
      c2.weightx = 1;
      c2.weighty = 0;
      _appType.setBackground(Color.white);
      _appType.setEnabled(false);
      // This listener switches which input group is usable. The panel's own listener added next
      // recomputes the Apply state for the newly selected type.
      _appType.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            _location.setEnabled(true);
            _location.requestFocus();
            _browseButton.setEnabled(true);
            _cmdParamLabel.setEnabled(true);
            _cmdParam.setEnabled(true);
            _appInsertButton.setEnabled(true);
            _url.setEnabled(false);
            _urlInsertButton.setEnabled(false);
         }
      });
      _appType.addActionListener(this);
      typeGroup.add(_appType);
      panel.add(_appType, c2);

      // Sets accessible information on the location field, whose visible label is the radio button
      // above it.
      AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("ApplicationPath", false, _location);
      _location.setEnabled(false);
      _location.getDocument().addDocumentListener(this);
      c2.gridy++;
      c2.fill = GridBagConstraints.HORIZONTAL;
      panel.add(_location, c2);

      _browseButton.setEnabled(false);
      _browseButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onBrowse();
         }
      });
      c2.gridx = 1;
      c2.weightx = 0;
      c2.fill = GridBagConstraints.NONE;
      panel.add(_browseButton, c2);

      // Configure elements for command line parameters.
      c2.gridy = 2;
      c2.insets = new Insets(5, 0, 0, 0);
      c2.gridx = 0;
      _cmdParamLabel.setEnabled(false);
      panel.add(_cmdParamLabel, c2);

      c2.gridy = 3;
      c2.insets = new Insets(0, 0, 0, 5);
      c2.weightx = 1;
      c2.fill = GridBagConstraints.HORIZONTAL;
      _cmdParam.setEnabled(false);
      // The caret and keymap keep the cursor out of inserted $(...) tokens, and the document
      // deletes such tokens whole; see those inner classes.
      _cmdParam.setCaret(new CommandLineCaret());
      // The keymap wraps the field's existing keymap, so it must be built before any other keymap
      // is installed on this field.
      _cmdParam.setKeymap(new CommandLineKeymap(_cmdParam));
      _cmdParam.setDocument(new CommandLineDocument());
      // The listener is added after setDocument because a listener on the replaced document would
      // no longer see edits.
      _cmdParam.getDocument().addDocumentListener(this);
      panel.add(_cmdParam, c2);

      _appInsertButton.setEnabled(false);
      _appInsertButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onInsert(_cmdParam);
         }
      });
      c2.gridx = 1;
      c2.weightx = 0;
      c2.fill = GridBagConstraints.NONE;
      panel.add(_appInsertButton, c2);

      c2.gridx = 2;
      c2.weightx = 1;
      MVPHelpButton help = new MVPHelpButton(_appInsertButton, "AppsInsert");
      help.setBackground(Color.white);
      panel.add(help, c2);

      // Configure radio button for url type, label, and location.
      c2.gridx = 0;
      c2.gridy = 4;
      c2.insets = new Insets(10, 0, 0, 0);
      c2.weightx = 1;
      _urlType.setBackground(Color.white);
      _urlType.setEnabled(false);
      // Selecting URL disables the whole application group and moves focus to the URL field.
      _urlType.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            _location.setEnabled(false);
            _browseButton.setEnabled(false);
            _cmdParamLabel.setEnabled(false);
            _cmdParam.setEnabled(false);
            _appInsertButton.setEnabled(false);
            _url.setEnabled(true);
            _url.requestFocus();
            _urlInsertButton.setEnabled(true);
         }
      });
      _urlType.addActionListener(this);
      typeGroup.add(_urlType);
      panel.add(_urlType, c2);

      c2.gridy = 5;
      c2.insets = new Insets(0, 0, 0, 5);
      c2.weighty = 1;
      c2.fill = GridBagConstraints.HORIZONTAL;
      AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("ApplicationURL", false, _url);
      _url.setEnabled(false);
      // The URL field gets the same token-aware caret, keymap and document as the parameter field,
      // and its listener is likewise added after the document swap.
      _url.setCaret(new CommandLineCaret());
      _url.setKeymap(new CommandLineKeymap(_url));
      _url.setDocument(new CommandLineDocument());
      _url.getDocument().addDocumentListener(this);
      panel.add(_url, c2);

      _urlInsertButton.setEnabled(false);
      _urlInsertButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onInsert(_url);
         }
      });
      c2.gridx = 1;
      c2.weightx = 0;
      c2.fill = GridBagConstraints.NONE;
      panel.add(_urlInsertButton, c2);

      c.gridy = 0;
      c.weighty = 0;
      typePanel.add(panel, c);

      panel = new JPanel(new GridBagLayout());
      panel.setBackground(Color.white);
      panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
         BorderFactory.createEmptyBorder(), _labels.getString("WhenMultipleDevicesAreProvided")), BorderFactory
         .createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(5, 5, 5, 5))));
      MVPRadioButtonGroup launchGroup = new MVPRadioButtonGroup();

      c2 = new GridBagConstraints();
      c2.anchor = GridBagConstraints.WEST;
      c2.gridx = 0;

      c2.gridy = 0;
      c2.weightx = 1;
      JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      pan.setBackground(Color.white);
      _launchSeparately.setBackground(Color.white);
      _launchSeparately.setEnabled(false);
      // The separator matters only when one process receives all devices, so it is disabled for
      // separate launches.
      _launchSeparately.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            _separatorLabel.setEnabled(false);
            _separator.setEnabled(false);
         }
      });
      _launchSeparately.addActionListener(this);
      launchGroup.add(_launchSeparately);
      pan.add(_launchSeparately);
      help = new MVPHelpButton(_launchSeparately, "AppsLaunchMultiple");
      help.setBackground(Color.white);
      pan.add(help);

      panel.add(pan, c2);

      c2.gridy = 1;
      c2.gridx = 0;
      _launchTogether.setBackground(Color.white);
      _launchTogether.setEnabled(false);
      _launchTogether.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            _separatorLabel.setEnabled(true);
            _separator.setEnabled(true);
         }
      });
      _launchTogether.addActionListener(this);
      launchGroup.add(_launchTogether);
      panel.add(_launchTogether, c2);

      c2.gridy = 2;
      c2.gridx = 0;
      c2.weighty = 1;
      c2.insets = new Insets(0, 12, 0, 0);
      pan = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      pan.setBackground(Color.white);
      pan.add(_separatorLabel);
      _separator.setEnabled(false);
      _separator.getDocument().addDocumentListener(this);
      pan.add(_separator);
      help = new MVPHelpButton(_separator, "AppsSeparator");
      help.setBackground(Color.white);
      pan.add(help);
      panel.add(pan, c2);

      c.gridy++;
      typePanel.add(panel, c);

      // Configure checkbox for quitting on missing parameter.
      pan = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
      pan.setBackground(Color.white);
      _missParam.setBackground(Color.white);
      _missParam.setEnabled(false);
      _missParam.addActionListener(this);
      pan.add(_missParam);
      help = new MVPHelpButton(_missParam, "AppsMissingData");
      help.setBackground(Color.white);
      pan.add(help);

      c.gridy++;
      c.weighty = 1;
      typePanel.add(pan, c);

      add(typePanel, BorderLayout.CENTER);

      // Configure buttons for bottom of panel for undo and apply.
      JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

      // An unsaved link has nothing to revert to, so the button cancels instead; synchronize
      // relabels it Undo once the link is first saved.
      _undoButton = new MVPButton(_newLink ? "Cancel" : "Undo");
      _undoButton.setEnabled(false);
      _undoButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Undo reloads the stored link; Cancel on a new link reports EVENT_OPEN and does no
            // reload; see refresh.
            refresh();
         }
      });
      bottomPanel.add(_undoButton);

      _applyButton.setEnabled(false);
      _applyButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            synchronize();
         }
      });
      bottomPanel.add(_applyButton);

      add(bottomPanel, BorderLayout.SOUTH);
   }

   /**
    * Shared handler for every edit. Document changes call it with a null event, so it must not
    * read the event. It also enables Undo on every edit, even when Apply stays off.
    */
   public void actionPerformed(ActionEvent e)
   {
      boolean b;

      // Apply is enabled only when a name and the location or URL of the selected type are given.
      b = (((_name.getText().trim().length() > 0) && ((_appType.isSelected() && (_location.getText().trim().length() > 0)) || (_urlType
         .isSelected()) && (_url.getText().trim().length() > 0))));
      // Example: name "Ping", Application selected, location blank gives false, so Apply stays
      // disabled and the panel reports clean although Undo is enabled.
      _applyButton.setEnabled(b);
      _undoButton.setEnabled(true);
      // An empty string is passed as the target; the listener receives dirty only when the current
      // entries could be applied.
      eventOccurred(this, new String(), b ? MVEventListener.EVENT_DIRTY : MVEventListener.EVENT_CLEAN);
   }

   /**
    * insertUpdate and removeUpdate both land here, so any text change in a watched field
    * recomputes the Apply state.
    */
   public void changedUpdate(DocumentEvent event)
   {
      actionPerformed(null);
   }

   /**
    * Conduit callback, also called directly by initialize. A _userData target carries the
    * frequent-task list; any other target is treated as the link's data, where a NullElem means
    * the link was removed. The name argument is not read.
    */
   public void event(String target, String name, Element data)
   {
      if (target.equals(_userData))
      {
         _frequentTasks.removeAllElements();
         // Each element of the list is a link reference; the vector is replaced wholesale rather
         // than merged.
         ElementIterator it = data.iterator();
         while (it.hasNext())
            _frequentTasks.addElement(it.next().stringValue());
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // The check box is set with the panel detached as its listener, so the load is not
               // passed through actionPerformed.
               _setOnFrequent.removeActionListener(AppLinkPanel.this);
               _setOnFrequent.setSelected(_frequentTasks.contains(_link));
               _setOnFrequent.addActionListener(AppLinkPanel.this);
            }
         });
      }
      else
      {
         // If data is null, target was removed.
         if (data instanceof NullElem)
            shutDown();
         else
         {
            // Widgets are filled on the event thread. Because invokeLater runs tasks in order, a
            // load queued here completes before the Apply check that initialize queues after it.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  // Each programmatic setText is bracketed by removing and re-adding this document
                  // listener; otherwise every load would fire actionPerformed and mark the panel
                  // dirty and undoable.
                  _name.getDocument().removeDocumentListener(AppLinkPanel.this);
                  _name.setText(data.getChild("name").stringValue());
                  _name.getDocument().addDocumentListener(AppLinkPanel.this);

                  // URL links keep their address in commandLine; application links split it into
                  // location plus commandLine parameters. Fields of the unselected type keep their
                  // previous text.
                  if (data.getChild("url").booleanValue())
                  {
                     _urlType.removeActionListener(AppLinkPanel.this);
                     _urlType.setSelected(true);
                     _urlType.addActionListener(AppLinkPanel.this);
                     _url.getDocument().removeDocumentListener(AppLinkPanel.this);
                     // Stored command lines hold $(key) tokens; they are shown with display text
                     // so the caret and document logic can recognise them.
                     _url.setText(convertFromCommandLine(data.getChild("commandLine").stringValue()));
                     _url.getDocument().addDocumentListener(AppLinkPanel.this);
                  }
                  else
                  {
                     _appType.removeActionListener(AppLinkPanel.this);
                     _appType.setSelected(true);
                     _appType.addActionListener(AppLinkPanel.this);
                     _location.getDocument().removeDocumentListener(AppLinkPanel.this);
                     _location.setText(data.getChild("location").stringValue());
                     _location.getDocument().addDocumentListener(AppLinkPanel.this);
                     _cmdParam.getDocument().removeDocumentListener(AppLinkPanel.this);
                     _cmdParam.setText(convertFromCommandLine(data.getChild("commandLine").stringValue()));
                     _cmdParam.getDocument().addDocumentListener(AppLinkPanel.this);
                  }

                  // The separator is read only for links that launch one process; with separate
                  // launches the field keeps whatever it held.
                  if (data.getChild("launchSeparately").booleanValue())
                  {
                     _launchSeparately.removeActionListener(AppLinkPanel.this);
                     _launchSeparately.setSelected(true);
                     _launchSeparately.addActionListener(AppLinkPanel.this);
                  }
                  else
                  {
                     _launchTogether.removeActionListener(AppLinkPanel.this);
                     _launchTogether.setSelected(true);
                     _launchTogether.addActionListener(AppLinkPanel.this);
                     _separator.getDocument().removeDocumentListener(AppLinkPanel.this);
                     _separator.setText(data.getChild("separator").stringValue());
                     _separator.getDocument().addDocumentListener(AppLinkPanel.this);
                  }

                  _missParam.removeActionListener(AppLinkPanel.this);
                  _missParam.setSelected(data.getChild("quitOnMissingParam").booleanValue());
                  _missParam.addActionListener(AppLinkPanel.this);
                  // Enables each control according to the selected radio buttons and turns off
                  // Undo and Apply, since the fields now match the stored data.
                  setEnabled(true);
               }
            });
         }
      }
   }

   /**
    * Looks up both persistent data objects on first call only, so later calls from refresh reload
    * the link without registering observers again.
    */
   public void initialize()
   {
      try
      {
         if (_userData == null)
         {
            // Looks up the name of the user's persistent data object, then watches its
            // MarkVision.FrequentTasks entry.
            _userData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
            _conduit.addObserver(_userData, "MarkVision.FrequentTasks", this);
            try
            {
               // Reads the current frequent-task list once so the check box is right without
               // waiting for a change notification. A MethodException is ignored, leaving the list
               // empty.
               event(_userData, "MarkVision.FrequentTasks", _conduit.callMethod(_userData, "getData", new ListElem()
                  .add("MarkVision").add("FrequentTasks")));
            }
            catch (MethodException e)
            {
            }
         }
         if (_persistentData == null)
         {
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
            // An unsaved link has no stored entry to watch; synchronize adds this observer once a
            // reference exists.
            if (!_newLink)
            {
               _conduit.addObserver(_persistentData, "MarkVision.ApplicationLinks." + _link, this);
            }
         }
         if (_newLink)
         {
            // A fresh link starts as an application that launches separately, with a unique
            // default name and empty location and command line. No separator is set.
            if (_link.equals("NewLink"))
            {
               MapElem data = new MapElem();
               data.addChild("name", new StringElem(getUniqueName()));
               data.addChild("url", BooleanElem.FALSE);
               data.addChild("location", new StringElem(""));
               data.addChild("commandLine", new StringElem(""));
               data.addChild("launchSeparately", BooleanElem.TRUE);
               data.addChild("quitOnMissingParam", BooleanElem.FALSE);
               // event is called directly with the defaults; since the target is not _userData,
               // they fill the fields just as stored data would.
               event(_persistentData, null, data);
            }
            else
            {
               Element d = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add(
                  "ApplicationLinks." + _link));
               // The copy is renamed through the CopyOfX label so it can be told apart from its
               // source; onSynchronize still makes the name unique when saving.
               d.setChild("name", new StringElem(MessageFormat.format(_labels.getString("CopyOfX"), d.getChild("name")
                  .stringValue())));
               event(_persistentData, "MarkVision.ApplicationLinks." + _link, d);
            }

            // Queued after event's own fill task, so actionPerformed sees the loaded fields. A
            // copy may therefore start with Apply enabled, while a fresh link with an empty
            // location does not.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  actionPerformed(null);
                  eventOccurred(
                     AppLinkPanel.this,
                     new String(),
                     MVEventListener.EVENT_COMPLETE);
               }
            });
         }
         else
            event(_persistentData, "MarkVision.ApplicationLinks." + _link, _conduit.callMethod(_persistentData,
               "getData", new ListElem().add("MarkVision").add("ApplicationLinks." + _link)));
      }
      catch (OutputConduitException e)
      {
         // If the conduit cannot be reached, the panel stays unusable; setEnabled(false) also
         // keeps Undo and Apply off.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setEnabled(false);
            }
         });
      }
   }

   /**
    * Typing and pasting take the same path as attribute changes.
    */
   public void insertUpdate(DocumentEvent event)
   {
      changedUpdate(event);
   }

   /**
    * Handles both Undo and Cancel: it reports clean and disables input before reloading, so no
    * edits are accepted in between.
    */
   public void refresh()
   {
      // Set apply and cancel disabled.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
      setEnabled(false);
      if (_newLink)
      {
         // Link data was not saved in the first place.
         eventOccurred(this, new String(), MVEventListener.EVENT_OPEN);
      }
      else
      {
         // For a saved link the reload is queued through the conduit, so the fields refresh once
         // initialize's loading task reaches the event thread.
         _conduit.post(
            new Runnable()
            {
               public void run()
               {
                  initialize();
               }
            });
         // The check box is reset at once from the cached list; setSelected does not fire
         // ActionEvents, so this does not count as an edit.
         _setOnFrequent.setSelected(_frequentTasks.contains(_link));
      }
   }

   /**
    * Deletions, including whole-token deletions widened by CommandLineDocument, also refresh the
    * Apply state.
    */
   public void removeUpdate(DocumentEvent event)
   {
      changedUpdate(event);
   }

   /**
    * Overrides the panel's enable so that each dependent control follows both the flag and its
    * radio button.
    */
   public void setEnabled(boolean b)
   {
      super.setEnabled(b);

      _name.setEnabled(b);
      _appType.setEnabled(b);
      // Example: with URL selected, setEnabled(true) leaves location, Browse, parameters and their
      // Insert button disabled and enables the URL field and its Insert button.
      _location.setEnabled(b && _appType.isSelected());
      _browseButton.setEnabled(b && _appType.isSelected());
      _cmdParam.setEnabled(b && _appType.isSelected());
      _cmdParamLabel.setEnabled(b && _appType.isSelected());
      _appInsertButton.setEnabled(b && _appType.isSelected());
      _urlType.setEnabled(b);
      _url.setEnabled(b && _urlType.isSelected());
      _urlInsertButton.setEnabled(b && _urlType.isSelected());
      _launchSeparately.setEnabled(b);
      _launchTogether.setEnabled(b);
      _separatorLabel.setEnabled(b && _launchTogether.isSelected());
      _separator.setEnabled(b && _launchTogether.isSelected());
      _missParam.setEnabled(b);
      // Undo and Apply are always left off, so enabling or disabling the panel also clears any
      // pending-edit state on the buttons.
      _undoButton.setEnabled(false);
      _applyButton.setEnabled(false);
   }

   /**
    * Unregisters both observers. A new link never registered one for link data, so only the
    * frequent-task observer is removed for it.
    */
   public void shutDown()
   {
      super.shutDown();

      RemoveObserverAdapter removeObserver = new RemoveObserverAdapter();
      if (!_newLink)
      {
         try
         {
            // A NullPointerException from either removal is swallowed, so the second removal still
            // runs.
            _conduit.removeObserver(_persistentData, "MarkVision.ApplicationLinks." + _link, this, removeObserver);
         }
         catch (NullPointerException e)
         {
         }
      }
      try
      {
         _conduit.removeObserver(_userData, "MarkVision.FrequentTasks", this, removeObserver);
      }
      catch (NullPointerException e)
      {
      }
   }

   // Saves the link; the listener is notified when synchronizing is done.
   public void synchronize(SynchronizationListener listener)
   {
      // The progress, finish and error messages all carry the name as it reads when Apply is
      // pressed.
      final SynchronizationMonitor monitor = new SynchronizationMonitor(this,
            listener,
            _labels.getString("ApplyingApplicationLinkChanges") + ": " + _name.getText(),
            _labels.getString("FinishedApplyingApplicationLinkChanges") + ": " + _name.getText(),
            _labels.getString("ErrorApplyingApplicationLinkChanges") + ": " + _name.getText());

      // The work is queued through the conduit; the EVENT_CLEAN report at the end of this method
      // is sent before the queued save has run.
      _conduit.post(new Runnable()
      {
         public void run()
         {
            if (_newLink)
            {
               try
               {
                  monitor.incrementCalls();
                  // A reference is allocated first and _newLink is cleared right after, so a later
                  // Apply edits this entry instead of creating another.
                  _link = getUniqueReference();
                  _newLink = false;
                  try
                  {
                     // The panel now observes the stored entry, as initialize does for existing
                     // links. If this fails the panel is disabled, but the save still proceeds.
                     _conduit.addObserver(_persistentData, "MarkVision.ApplicationLinks." + _link, AppLinkPanel.this);
                  }
                  catch (AddObserverException e1)
                  {
                     SwingUtilities.invokeLater(new Runnable()
                     {
                        public void run()
                        {
                           setEnabled(false);
                        }
                     });
                  }
                  // Add user to associated privileges.
                  try
                  {
                     // Grants the current user a privilege named by the new reference with an
                     // empty option map. If the current-user rule fails, the save continues.
                     _conduit.callMethod(_conduit.callRule("GetCurrentUser").stringValue(), "addPrivilege",
                        new ListElem().add(_link).add(new MapElem()));
                  }
                  catch (RuleException e1)
                  {
                     // Privilege could not be added; continue.
                  }
                  // On the event thread the button is relabelled and EVENT_OPEN is raised with the
                  // new reference before onSynchronize is queued back through the conduit.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        _undoButton.setText("Undo");
                        eventOccurred(AppLinkPanel.this, _link, MVEventListener.EVENT_OPEN);
                        _conduit.post(new Runnable()
                        {
                           public void run()
                           {
                              onSynchronize(monitor);
                           }
                        });
                     }
                  });
               }
               catch (MethodException e)
               {
                  // Reached when allocating the reference or adding the privilege fails; the
                  // failure is reported to the monitor and the monitor is closed, so no data is
                  // written.
                  monitor.methodFailed(e);
                  monitor.finalCall();
               }
            }
            else
            {
               // An existing link is written directly without allocating a reference.
               monitor.incrementCalls();
               onSynchronize(monitor);
            }
         }
      });

      // Disable apply until further changes are made.
      eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
   }

   /**
    * Replaces each $(key) with $(display text) for showing. Example: with key "A" mapped to
    * "Alpha", "run $(A) now" has i=4, so substring(0,6) "run $(" plus "Alpha" plus the tail from
    * index 7 ") now" gives "run $(Alpha) now". The search restarts from the beginning after each
    * replacement.
    */
   protected String convertFromCommandLine(String s)
   {
      for (Enumeration e = _insertedData.keys(); e.hasMoreElements();)
      {
         String c = (String) e.nextElement();
         String r = (String) _insertedData.get(c);
         for (int i = s.indexOf("$(" + c + ")"); i != -1; i = s.indexOf("$(" + c + ")"))
            s = s.substring(0, i + 2) + r + s.substring(i + c.length() + 2, s.length());
      }

      return s;
   }

   /**
    * Inverse of convertFromCommandLine, used before saving: each $(display text) becomes $(key).
    * Example: "run $(Alpha) now" becomes "run $(A) now".
    */
   protected String convertToCommandLine(String s)
   {
      for (Enumeration e = _insertedData.keys(); e.hasMoreElements();)
      {
         String c = (String) e.nextElement();
         String r = (String) _insertedData.get(c);
         for (int i = s.indexOf("$(" + r + ")"); i != -1; i = s.indexOf("$(" + r + ")"))
            s = s.substring(0, i + 2) + c + s.substring(i + r.length() + 2, s.length());
      }

      return s;
   }

   /**
    * Wraps the field's original keymap and changes only unmodified Left and Right, so shifted or
    * other arrow keys keep their usual actions.
    */
   class CommandLineKeymap
      implements Keymap
   {
      Keymap _defaultKeymap;

      /**
       * Both arrow actions read the target field from the event source, so one keymap instance
       * only acts on the component that fired.
       */
      Action _leftArrowAction = new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            onArrow((JTextComponent) e.getSource(), SwingConstants.WEST);
         }
      };
      Action _rightArrowAction = new AbstractAction()
      {
         public void actionPerformed(ActionEvent e)
         {
            onArrow((JTextComponent) e.getSource(), SwingConstants.EAST);
         }
      };

      protected CommandLineKeymap(JTextComponent component)
      {
         _defaultKeymap = component.getKeymap();
      }

      public void addActionForKeyStroke(KeyStroke key, Action action)
      {
         _defaultKeymap.addActionForKeyStroke(key, action);
      }

      /**
       * Plain Left and Right return the token-aware actions; any other key stroke goes to the
       * wrapped keymap.
       */
      public Action getAction(KeyStroke key)
      {
         if (key.equals(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0)))
            return _rightArrowAction;
         else if (key.equals(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0)))
            return _leftArrowAction;
         else
            return _defaultKeymap.getAction(key);
      }

      /**
       * Keeps the reported bound actions consistent with getAction by putting the custom arrow
       * actions in place of the default ones.
       */
      public Action[] getBoundActions()
      {
         Action[] actions = _defaultKeymap.getBoundActions();
         Action rightArrow = _defaultKeymap.getAction(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
         Action leftArrow = _defaultKeymap.getAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));

         for (int i = 0; i < actions.length; ++i)
            if (actions[i].equals(rightArrow))
               actions[i] = _rightArrowAction;
            else if (actions[i].equals(leftArrow))
               actions[i] = _leftArrowAction;

         return actions;
      }

      public KeyStroke[] getBoundKeyStrokes()
      {
         return _defaultKeymap.getBoundKeyStrokes();
      }

      public Action getDefaultAction()
      {
         return _defaultKeymap.getDefaultAction();
      }

      /**
       * Maps the custom actions back to their single key strokes; anything else is answered by the
       * wrapped keymap.
       */
      public KeyStroke[] getKeyStrokesForAction(Action a)
      {
         if (a.equals(_rightArrowAction))
            return new KeyStroke[]
            {
               KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0)
            };
         else if (a.equals(_leftArrowAction))
            return new KeyStroke[]
            {
               KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0)
            };
         else
            return _defaultKeymap.getKeyStrokesForAction(a);
      }

      public String getName()
      {
         return _defaultKeymap.getName();
      }

      public Keymap getResolveParent()
      {
         return _defaultKeymap.getResolveParent();
      }

      public boolean isLocallyDefined(KeyStroke key)
      {
         return _defaultKeymap.isLocallyDefined(key);
      }

      public void removeBindings()
      {
         _defaultKeymap.removeBindings();
      }

      public void removeKeyStrokeBinding(KeyStroke key)
      {
         _defaultKeymap.removeKeyStrokeBinding(key);
      }

      public void setDefaultAction(Action a)
      {
         _defaultKeymap.setDefaultAction(a);
      }

      public void setResolveParent(Keymap parent)
      {
         _defaultKeymap.setResolveParent(parent);
      }

      /**
       * Moves one visual position left or right from the dot and then calls setDot, which passes
       * through CommandLineCaret.adjustDotPosition. Example: in "a $(Alpha) b" with dot and mark
       * at 2, Right gives 3, which is inside the token, so the caret jumps to 10. Left from 10
       * gives 9, and since the mark is not below 9 the caret jumps to 2.
       */
      protected void onArrow(JTextComponent component, int direction)
      {
         try
         {
            Caret c = component.getCaret();
            c.setDot(component.getUI().getNextVisualPositionFrom(component, c.getDot(), Position.Bias.Forward,
               direction, new Position.Bias[1]));
            // Clears the remembered horizontal position used by vertical caret moves, so it does
            // not refer to a spot before the jump.
            c.setMagicCaretPosition(null);
         }
         catch (BadLocationException e)
         {
            // ignore.
         }
      }
   }

   /**
    * Caret that never rests inside a displayed $(...) token, whether moved by keys, by code or by
    * the mouse.
    */
   class CommandLineCaret
      extends DefaultCaret
   {

      public void moveDot(int position)
      {
         super.moveDot(adjustDotPosition(position));
      }

      /**
       * Both keyboard-style paths, plain moves and selection extension, are adjusted before the
       * superclass applies them.
       */
      public void setDot(int position)
      {
         super.setDot(adjustDotPosition(position));
      }

      /**
       * A mouse drag is turned into a model position, adjusted, and then replayed as a new
       * MouseEvent at the centre of the adjusted character cell, so the superclass lands on the
       * corrected position.
       */
      protected void moveCaret(MouseEvent event)
      {
         try
         {
            Rectangle dotRect = getComponent().getUI().modelToView(
               getComponent(),
               adjustDotPosition(getComponent().getUI().viewToModel(getComponent(), event.getPoint())));

            // The centre of the cell is used so that converting the point back to a model position
            // gives the adjusted offset and not the one beside it.
            Point pt = new Point(dotRect.x + (dotRect.width / 2), dotRect.y + (dotRect.height / 2));
            super.moveCaret(new MouseEvent(
               (Component) event.getSource(),
               event.getID(),
               event.getWhen(),
               event.getModifiers(),
               pt.x,
               pt.y,
               event.getClickCount(),
               event.isPopupTrigger()));
         }
         catch (BadLocationException e)
         {
            // Bad location, don't move caret.
         }
      }

      /**
       * Same conversion as moveCaret, applied to the click that sets the caret.
       */
      protected void positionCaret(MouseEvent event)
      {
         try
         {
            Rectangle dotRect = getComponent().getUI().modelToView(
               getComponent(),
               adjustDotPosition(getComponent().getUI().viewToModel(getComponent(), event.getPoint())));

            Point pt = new Point(dotRect.x + (dotRect.width / 2), dotRect.y + (dotRect.height / 2));
            super.positionCaret(new MouseEvent(
               (Component) event.getSource(),
               event.getID(),
               event.getWhen(),
               event.getModifiers(),
               pt.x,
               pt.y,
               event.getClickCount(),
               event.isPopupTrigger()));
         }
         catch (BadLocationException e)
         {
            // Bad location, don't move caret.
         }
      }

      /**
       * Scans every "$(" in the shown text. A position strictly after "$(" and up to the ")" of a
       * known display name is moved out of the token: to just past ")" when the mark is below it,
       * otherwise to the "$(". Example: in "a $(Alpha) b", p=5 becomes 10 with mark 0, or 2 with
       * mark 11.
       */
      private int adjustDotPosition(int p)
      {
         String text = getComponent().getText();

         for (int i = text.indexOf("$(", 0); i != -1; i = text.indexOf("$(", i + 1))
         {
            int j = text.indexOf(")", i);
            // When no ")" follows, j is -1 and the test fails, so unfinished tokens are not
            // treated as tokens.
            if (p > i && p <= j)
               if (_insertedData.contains(text.substring(i + 2, j)))
                  if (getMark() < p)
                     p = j + 1;
                  else
                     p = i;
         }
         return p;
      }
   }

   /**
    * Document that widens deletions touching a displayed $(...) token so the whole token goes at
    * once.
    */
   class CommandLineDocument
      extends PlainDocument
   {
      /**
       * Example on "a $(Alpha) b": Backspace at 10 removes offset 9, length 1; the token at 2..9
       * overlaps, so the range becomes offset 2, length 8. Delete at 2 gives offset 2, length 1,
       * widened by 9-3+1 to length 8. Both delete "$(Alpha)".
       */
      public void remove(int offset, int len)
         throws BadLocationException
      {
         try
         {
            String text = getText(0, getLength());

            int end = 0;
            for (int start = text.indexOf("$(", 0); start != -1 && start < offset + len; start = text.indexOf(
               "$(",
               start + 1))
            {
               end = text.indexOf(")", start);

               // Only tokens whose ")" is at or after the deletion start overlap the range;
               // earlier tokens are skipped.
               if (end >= offset)
                  if (_insertedData.contains(text.substring(start + 2, end)))
                  {
                     if (start < offset)
                     {
                        len += offset - start;
                        offset = start;
                     }
                     // Extends the end through the closing ")" of the token, since the range
                     // excludes the character at offset+len.
                     if (end > offset + len)
                        len += end - (offset + len) + 1;
                  }
            }
         }
         catch (BadLocationException e)
         {
            // Bad location; continue on.
         }
         // Removes the possibly widened range. If reading the text failed, the original range is
         // removed unchanged.
         super.remove(offset, len);
      }
   }

   /**
    * Lets the user pick the application file. The chooser opens in the last directory used, and
    * that directory is saved again after a pick.
    */
   protected void onBrowse()
   {
      JFileChooser chooser = new JFileChooser();
      try
      {
         // If no directory is stored, the GetDataException is ignored and the chooser opens in its
         // own default directory.
         chooser.setCurrentDirectory(new File(_conduit.getData("LocalSettings.AppLinkDirectory").stringValue()));
      }
      catch (GetDataException e)
      {
         // Ignore.
      }
      chooser.setDialogTitle(_labels.getString("Browse"));
      if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      {
         // Update app link directory.
         Hashtable hash = new Hashtable(1);
         // The chooser's current directory, not the file's parent, is saved; the write goes
         // through the conduit without waiting for a result.
         hash.put("LocalSettings.AppLinkDirectory", new StringElem(chooser.getCurrentDirectory().getPath()));
         _conduit.setData(hash, new SetDataAdapter());

         // Setting the text fires the document listener, so the Apply state reflects the new
         // location.
         _location.setText(chooser.getSelectedFile().getAbsolutePath());
      }
   }

   /**
    * Shows a menu of the placeholder display names next to the field; a choice inserts $(display
    * text) at the caret's mark.
    */
   protected void onInsert(JTextField field)
   {
      JPopupMenu menu = new JPopupMenu();

      // Hashtable enumeration order is unspecified, so the menu order does not follow the order in
      // which placeholders were listed.
      for (Enumeration e = _insertedData.elements(); e.hasMoreElements();)
      {
         JMenuItem item = new JMenuItem((String) e.nextElement());
         item.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
                        String t = field.getText();
                        // The mark, not the dot, gives the insert point; with no selection they
                        // are equal.
                        int p = field.getCaret().getMark();
                        // The whole text is replaced. CommandLineDocument's remove then clears all
                        // of it, and the listeners see one removal and one insertion.
                        field.setText(t.substring(0, p) + "$(" + item.getText() + ")" + t.substring(p));
               field.requestFocus();
            }
         });
         menu.add(item);
      }

                // The menu opens at the field's top right corner.
                menu.show(field, field.getSize().width, 0);
   }

   /**
    * Builds the stored form of the link and writes it with the frequent-task list; it runs from
    * the conduit after synchronize has set up the monitor and any new reference.
    */
   protected void onSynchronize(SynchronizationMonitor monitor)
   {
         String name = _name.getText().trim();
         try
         {
            Element e = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("ApplicationLinks"));
         String baseName = _name.getText().trim();
            boolean b = false;
            // Adds " (n)" until no other link has the name. Example: if "Ping" exists, the first
            // pass sets "Ping (2)", and if that exists too the next pass sets "Ping (3)", and so
            // on.
            for (int num = 2; !b; ++num)
            {
               b = true;
               for (Enumeration names = e.getChildNames(); names.hasMoreElements() && b;)
               {
                  String s = (String) names.nextElement();
                  // The link's own stored entry is skipped so that re-saving without a rename
                  // keeps its name. For a first save _newLink is already false, so only an entry
                  // under the new reference would be skipped.
                  if (!_newLink && s.equals(_link))
                     continue;
                  b = !name.equals(e.getChild(s).getChild("name").stringValue());
               }
               if (!b)
                  name = baseName + " (" + num + ")";
            }
         }
         catch (MethodException e)
         {
            // No application links have been defined yet.
         }

         // Only the fields for the selected type and launch mode are written, so values of the
         // other type are not stored.
         MapElem data = new MapElem();
         data.addChild("name", new StringElem(name));
         data.addChild("url", BooleanElem.valueOf(_urlType.isSelected()));
         if (_urlType.isSelected())
            data.addChild("commandLine", new StringElem(convertToCommandLine(_url.getText())));
         else
         {
            data.addChild("location", new StringElem(_location.getText()));
            data.addChild("commandLine", new StringElem(convertToCommandLine(_cmdParam.getText())));
         }
         data.addChild("launchSeparately", BooleanElem.valueOf(_launchSeparately.isSelected()));
         if (_launchTogether.isSelected())
            data.addChild("separator", new StringElem(_separator.getText()));
         data.addChild("quitOnMissingParam", BooleanElem.valueOf(_missParam.isSelected()));

         monitor.incrementCalls();
         // Both writes report to the monitor, and finalCall follows once both have been issued.
         _conduit.callMethod(
            _persistentData,
            "putData",
            new ListElem().add("MarkVision").add("ApplicationLinks." + _link).add(data),
            monitor);

         ListElem newTaskData = new ListElem();
         // The list is changed only when the check box disagrees with it, so a link is never added
         // twice; the whole list is then written back.
         if (_setOnFrequent.isSelected() && !_frequentTasks.contains(_link))
            _frequentTasks.addElement(_link);
         else if (!_setOnFrequent.isSelected() && _frequentTasks.contains(_link))
            _frequentTasks.removeElement(_link);
         for (Enumeration e = _frequentTasks.elements(); e.hasMoreElements();)
            newTaskData.add(e.nextElement());
         _conduit.callMethod(
            _userData,
            "putData",
            new ListElem().add("MarkVision").add("FrequentTasks").add(newTaskData),
            monitor);

         monitor.finalCall();
   }

   /**
    * Proposes the default name for a fresh link: the ApplicationLinkX label formatted with the
    * lowest number, counting from 1, that no stored link already uses.
    */
   private String getUniqueName()
   {
      String baseName = _labels.getString("ApplicationLinkX");
      try
      {      
         Element e = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("ApplicationLinks"));
         for (int num = 1; true; ++num)
         {
            // The number is passed as a String, so MessageFormat inserts it verbatim instead of
            // applying number formatting.
            String name = MessageFormat.format(baseName, String.valueOf(num));
            boolean b = true;
            for (Enumeration names = e.getChildNames(); names.hasMoreElements() && b;)
               b = !name.equals(e.getChild((String) names.nextElement()).getChild("name").stringValue());
            if (b)
               return name;
         }
      }
      catch (MethodException e)
      {
         // There are no persistent application links definitions on the server yet.
         return MessageFormat.format(baseName, String.valueOf(1));
      }
   }

   /**
    * Takes the stored NextApplicationLinkIndex as the new reference number and stores the next
    * one. Example: a stored 4 returns "ApplicationLink4" and stores 5.
    */
   private String getUniqueReference()
      throws MethodException
   {
      // Get next ID.
      int num;
      try
      {
         num = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add(
            "NextApplicationLinkIndex")).intValue();
      }
      catch (MethodException e)
      {
         // When no index is stored yet, numbering starts at 1.
         num = 1;
      }

      // The incremented index is written before returning; a failure here propagates to
      // synchronize, which reports it and saves nothing.
      _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("NextApplicationLinkIndex")
         .add(num + 1));

      return "ApplicationLink" + num;
   }
}
