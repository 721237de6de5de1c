/*
 * Hosts the client's main window content: a menu bar, a toolbar and a central device container,
 * with events wired among them and back to this panel. The constructor builds and links the three
 * parts and registers the panel as the global task launcher. initialize() must follow to subscribe
 * to plugin-change notifications and publish the static instance. Plugin notifications become a
 * dialog, and install or upgrade events can reload property resources from the plugin's client
 * jar. The inner container tracks the selected device or folder and builds, per task, the
 * configuration table that picks the child page. shutDown() undoes the subscriptions and shuts the
 * parts down.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MVSDIContainer;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.Throbber;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.taskprovision.TaskLauncher;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.markvision.taskprovision.TaskProvider;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPClassLoader;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The main panel of the Mark Vision MVP. Manages three objects on screen; the menu, the toolbar and the main display panel. This class also
 * listens to plugin manager notifications about installed, removed and upgraded plugins.
 */
public class MarkVisionPanel extends MVPanel implements TaskListener, TaskLauncher, EventListener
{
   /**
    * Shared configuration holding the "Tasks.<id>.*" keys (provider, capability, type, proxy,
    * foldertarget and others) read throughout this file; loadClientResources adds plugin property
    * files to it.
    */
   static ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");

   /**
    * Maps a task id to the Window its provider opened. Entries are added in launchTask and removed
    * by that window's close listener; killAllProviderTasks disposes every window still stored.
    */
   static Hashtable _providerTaskList = new Hashtable();

   /**
    * Null until initialize() runs setMarkVisionPanel(this).
    */
   static MarkVisionPanel _markVisionPanel;

   JFrame _frame;

   MarkVisionMenu _menu;

   MarkVisionToolbar _toolbar;

   DeviceMVSDIContainer _mainPanel;

   TaskEnumerator _enumerator;

   /**
    * Id of the task last shown in the main container. It is set only when a task has no provider
    * entry, and it is reused for resource refreshes and for the EVENT_OPEN broadcast in
    * launchTask.
    */
   String _currentTask;

   /**
    * Component returned by the most recent provider activation, or null. It parents the plugin
    * dialog and is cleared when that window closes.
    */
   Component _currentTaskWindow = null;

   /**
    * Sets the conduit, frame and task launcher, then proceeds with setting up the layout. Also adds this object as a listener to the
    * enumerator so that it receives task changes.
    *
    * @param conduit
    *           the output conduit used by the panel
    * @param frame
    *           the frame that receives the menu bar
    */
   public MarkVisionPanel(OutputConduit conduit, JFrame frame)
   {
      super(conduit);
      _frame = frame;
      // From here on, task launches requested through TaskLaunchManager are routed to this panel's
      // launchTask.
      TaskLaunchManager.setTaskLauncher(this);

      setLayout(new BorderLayout());
      // The enumerator is needed before the task loop at the end of the constructor and by every
      // later launchTask call.
      _enumerator = TaskEnumerator.getInstance(_conduit);

      // Set up menu bar
      _menu = new MarkVisionMenu(_conduit);
      // Open and refresh requests from the menu come back to this panel; the panel in turn
      // forwards its own EVENT_OPEN notifications to the menu.
      _menu.registerForEvent(MVEventListener.EVENT_OPEN, this);
      _menu.registerForEvent(MVEventListener.EVENT_REFRESH_RESOURCES, this);
      registerForEvent(MVEventListener.EVENT_OPEN, _menu);
      _frame.setJMenuBar(_menu);

      // Set up toolbar
      _toolbar = new MarkVisionToolbar(_conduit);
      _toolbar.registerForEvent(MVEventListener.EVENT_OPEN, this);
      _toolbar.registerForEvent(MVEventListener.EVENT_SELECTION, this);
      _toolbar.registerForEvent(MVEventListener.EVENT_REFRESH_RESOURCES, this);
      _toolbar.registerForEvent(MVEventListener.EVENT_CUSTOM, this);

      // The panel also listens to its own EVENT_REFRESH_RESOURCES, so a refresh broadcast through
      // the superclass reaches eventOccurred here and relaunches the current task.
      registerForEvent(MVEventListener.EVENT_REFRESH_RESOURCES, this);
      registerForEvent(MVEventListener.EVENT_OPEN, _toolbar);
      add(_toolbar, BorderLayout.NORTH);

      _mainPanel = new DeviceMVSDIContainer(_conduit);
      // Every message event from FIRST_MESSAGE through LAST_MESSAGE, plus busy and not-busy, is
      // raised by the container and handled by this panel.
      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
         _mainPanel.registerForEvent(i, this);
      _mainPanel.registerForEvent(MVEventListener.EVENT_BUSY, this);
      _mainPanel.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
      // Selections in the container go to the toolbar, and the toolbar's custom events go to the
      // container, so each side hears the other without passing through this panel.
      _mainPanel.registerForEvent(MVEventListener.EVENT_SELECTION, _toolbar);
      _toolbar.registerForEvent(MVEventListener.EVENT_CUSTOM, _mainPanel);
      add(_mainPanel, BorderLayout.CENTER);

      // The listener is added before the existing tasks are replayed, because addTask removes it
      // as soon as HomeTask turns up, which may already happen inside this loop.
      _enumerator.addListener(this);
      Enumeration enumeration = _enumerator.getTasks().elements();
      while (enumeration.hasMoreElements())
         addTask((Task) enumeration.nextElement());
   }

   /**
    * Called after construction. It subscribes to "pluginChanged" on "pluginManager" so event() is
    * called; a failed subscription is only printed, and the static instance is set either way.
    */
   public void initialize()
   {
      try
      {
         _conduit.addObserver("pluginManager", "pluginChanged", this);
      }

      catch (OutputConduitException e)
      {
         e.printStackTrace();
      }

      setMarkVisionPanel(this);
   }

   //***************************************
   // Implementation of EventListener
   //***************************************

   public void event(String observedPropertyName, String conduitPropertyName, Element e)
   {
      // Handles only "pluginChanged". Installed, removed and upgraded children are each tried in
      // turn, and a missing child throws NoSuchElementException, which skips that block. message
      // therefore keeps the text from the last block that completed.
      if (conduitPropertyName.equals("pluginChanged"))
      {
         String message = null;
         MapElem pluginEvent = null;
         // Set only by the install and upgrade blocks, so a removal alone never reloads client
         // resources.
         boolean loadClientResources = false;

         try
         {
            pluginEvent = (MapElem) e.getChild("pluginInstalled");

            String displayName = pluginEvent.getChild("displayName").stringValue();

            Locale locale = Locale.getDefault();

            // Translation is looked up only when the default language is not English. For fr_FR
            // the "fr" child is used. For zh_TW the "zh" child is read first and then replaced by
            // "zh_TW"; if "zh_TW" is missing, the earlier "zh" name survives the caught exception.
            if (!locale.getLanguage().equals((new Locale("en", "", "")).getLanguage()))
            {
               String translatedDisplayName = null;

               try
               {
                  MapElem translatedPlugInNameList = (MapElem) pluginEvent.getChild("translatedDisplayNameList");

                  translatedDisplayName = translatedPlugInNameList.getChild(locale.getLanguage()).stringValue();

                  if (locale.toString().equalsIgnoreCase("zh_HK") || locale.toString().equalsIgnoreCase("zh_TW"))
                     translatedDisplayName = translatedPlugInNameList.getChild(locale.toString()).stringValue();
               }

               catch (NoSuchElementException ex)
               {
                  System.out.println("ERROR: No such element exception found");
               }

               if (translatedDisplayName != null)
                  displayName = translatedDisplayName;
            }

            // "date" is a string of epoch milliseconds. A non-numeric value throws
            // NumberFormatException, which this block does not catch, so it leaves event().
            Long longObj = new Long(pluginEvent.getChild("date").stringValue());
            long lVal = longObj.longValue();
            Date eventDate = new java.util.Date(lVal);
            DateFormat df = DateFormat.getDateTimeInstance();
            String dS = df.format(eventDate);
            // Pattern arguments: {0} is the quoted display name, {1} the user id and {2} the
            // locale-formatted date and time.
            message = java.text.MessageFormat.format(_labels.getString("PluginInstalled"), "\"" + displayName + "\"",
                  pluginEvent.getChild("userId").stringValue(), dS);
            loadClientResources = true;
         }

         catch (NoSuchElementException ex)
         {
            System.out.println("ERROR FOUND[Install Plugin]: " + ex);
         }

         // Same steps as the install block, using the "PluginRemoved" label, but
         // loadClientResources is left unchanged.
         try
         {
            pluginEvent = (MapElem) e.getChild("pluginRemoved");
            String displayName = pluginEvent.getChild("displayName").stringValue();
            Locale locale = Locale.getDefault();

            if (!locale.getLanguage().equals((new Locale("en", "", "")).getLanguage()))
            {
               String translatedDisplayName = null;

               try
               {
                  MapElem translatedPlugInNameList = (MapElem) pluginEvent.getChild("translatedDisplayNameList");

                  translatedDisplayName = translatedPlugInNameList.getChild(locale.getLanguage()).stringValue();

                  if (locale.toString().equalsIgnoreCase("zh_HK") || locale.toString().equalsIgnoreCase("zh_TW"))
                     translatedDisplayName = translatedPlugInNameList.getChild(locale.toString()).stringValue();
               }

               catch (NoSuchElementException ex)
               {
                  System.out.println("ERROR: No such element exception found");
               }

               if (translatedDisplayName != null)
                  displayName = translatedDisplayName;
            }

            Long longObj = new Long(pluginEvent.getChild("date").stringValue());
            long lVal = longObj.longValue();
            Date eventDate = new java.util.Date(lVal);
            DateFormat df = DateFormat.getDateTimeInstance();
            String dS = df.format(eventDate);
            message = java.text.MessageFormat.format(_labels.getString("PluginRemoved"), "\"" + displayName + "\"",
                  pluginEvent.getChild("userId").stringValue(), dS);
         }

         catch (NoSuchElementException ex)
         {
            System.out.println("ERROR FOUND[Install Plugin]: " + ex);
         }

         // Same steps again for upgrades, using the "PluginUpgraded" label; an absent child is
         // ignored silently.
         try
         {
            pluginEvent = (MapElem) e.getChild("pluginUpgraded");
            String displayName = pluginEvent.getChild("displayName").stringValue();
            Locale locale = Locale.getDefault();

            if (!locale.getLanguage().equals((new Locale("en", "", "")).getLanguage()))
            {
               String translatedDisplayName = null;

               try
               {
                  MapElem translatedPlugInNameList = (MapElem) pluginEvent.getChild("translatedDisplayNameList");

                  translatedDisplayName = translatedPlugInNameList.getChild(locale.getLanguage()).stringValue();

                  if (locale.toString().equalsIgnoreCase("zh_HK") || locale.toString().equalsIgnoreCase("zh_TW"))
                     translatedDisplayName = translatedPlugInNameList.getChild(locale.toString()).stringValue();
               }

               catch (NoSuchElementException ex)
               {
                  System.out.println("ERROR: No such element exception found");
               }
               if (translatedDisplayName != null)
                  displayName = translatedDisplayName;
            }

            Long longObj = new Long(pluginEvent.getChild("date").stringValue());
            long lVal = longObj.longValue();
            Date eventDate = new java.util.Date(lVal);
            DateFormat df = DateFormat.getDateTimeInstance();
            String dS = df.format(eventDate);
            message = java.text.MessageFormat.format(_labels.getString("PluginUpgraded"), "\"" + displayName + "\"",
                  pluginEvent.getChild("userId").stringValue(), dS);
            loadClientResources = true;
         }

         catch (NoSuchElementException ex)
         {}

         if (message != null)
         {
            final String f_message;

            // Both flags stay false when the plugin event omits them.
            boolean serverRestartRequired = false, clientRestartRequired = false;

            try
            {
               clientRestartRequired = pluginEvent.getChild("clientRestartNeeded").booleanValue();
            }

            catch (NoSuchElementException ex)
            {}

            try
            {
               serverRestartRequired = pluginEvent.getChild("serverRestartNeeded").booleanValue();
            }

            catch (NoSuchElementException ex)
            {}

            // A server restart takes precedence, so at most one restart note is appended.
            if (serverRestartRequired)
               message += "\n" + _labels.getString("PluginServerRestartRequired");

            else if (clientRestartRequired)
               message += "\n" + _labels.getString("PluginClientRestartRequired");

            // The anonymous Runnable below needs a final copy of the message.
            f_message = message;

            // The dialog is handed to _conduit.post rather than shown inline. Its parent is the
            // open task window when there is one, so the message appears over it.
            _conduit.post(new Runnable()
            {
               public void run()
               {
                  JOptionPane
                        .showMessageDialog(_currentTaskWindow != null ? _currentTaskWindow : MarkVisionPanel.this, f_message, _labels
                              .getString("Warning"), JOptionPane.ERROR_MESSAGE, UIManager.getIcon("OptionPane.informationIcon"));
               }
            });

            // A reload is attempted only for an install or upgrade that needs no restart.
            // "referenceID" names the plugin's directory in the jar URL.
            if (!serverRestartRequired && !clientRestartRequired && loadClientResources)
            {
               final String f_refId = pluginEvent.getChild("referenceID").stringValue();

               _conduit.post(new Runnable()
               {
                  public void run()
                  {
                     loadClientResources(f_refId);
                  }
               });
            }
         }
      }
   }

   /**
    * Throbbers are placed on the toolbar.
    */
   public void addThrobber(Throbber t)
   {
      _toolbar.add(t);
   }

   /**
    * Builds a class loader from the plugin's client jar followed by this class's loader URLs, and
    * collects the jar's "prop/" entries. Each recognised properties file is then registered with
    * the matching resource set. The cast assumes this class was loaded by a URLClassLoader.
    */
   public void loadClientResources(String refId)
   {
      URLClassLoader defaultLoader = (URLClassLoader) getClass().getClassLoader();
      URL[] urlArray = defaultLoader.getURLs();

      Vector urlVector = new Vector(Arrays.asList(urlArray));

      Vector resourceVector = new Vector();

      try
      {
         URL pluginURL = new URL("http://" + _conduit.getConduitHost() + ":9180" + "/~plugins/" + refId + "/mvp_client.jar");

         URL newURL = new URL("jar:" + pluginURL.toString() + "!/");

         // The plugin jar is placed first in the URL list handed to the new loader.
         urlVector.add(0, newURL);

         JarURLConnection jarConnection = (JarURLConnection) newURL.openConnection();
         JarFile jarFile = jarConnection.getJarFile();

         for (Enumeration e = jarFile.entries(); e.hasMoreElements();)
         {
            JarEntry je = (JarEntry) e.nextElement();

            String entryName = je.getName();

            if (entryName.startsWith("prop/") && !entryName.equals("prop/"))
               resourceVector.add(entryName.substring(entryName.indexOf("/") + 1));
         }
      }

      catch (Exception e)
      {
         // Any failure here, such as the jar not being reachable, is only printed. The loader is
         // still built, and the loop below runs over whatever entries were collected, possibly
         // none.
         e.printStackTrace();
      }

      // Built with the collected URLs and a null parent argument.
      MVPClassLoader newClassLoader = new MVPClassLoader((URL[]) urlVector.toArray(new URL[0]), null);

      boolean updatedResources = false;

      String tempString;

      for (Enumeration e = resourceVector.elements(); e.hasMoreElements();)
      {
         String resourceName = (String) e.nextElement();
         tempString = resourceName.substring(resourceName.lastIndexOf("/") + 1);

         try
         {
            // Prefixes are tested in order, and the first match wins. Core goes to _core; Charac
            // or Product goes to _charac; MarkVision goes to _mv. Label goes to
            // LabelResourceManager only with no underscore in the name, so "Label.properties" is
            // added but "Label_fr.properties" is not. Names matching none of these are ignored.
            if (tempString.startsWith("Core"))
            {
               _core.addResource(tempString, newClassLoader);
               updatedResources = true;
            }

            else if (tempString.startsWith("Charac") || tempString.startsWith("Product"))
            {
               _charac.addResource(tempString, newClassLoader);
               updatedResources = true;
            }

            else if (tempString.startsWith("MarkVision"))
            {
               _mv.addResource(tempString, newClassLoader);
               updatedResources = true;
            }

            else if (tempString.startsWith("Label") && tempString.indexOf("_") == -1)
            {
               LabelResourceManager.addResource(tempString, newClassLoader);
               updatedResources = true;
            }
         }

         catch (IOException exc)
         {
            System.out.println("Exception loading plugin resource: " + exc.toString());
         }
      }

      // /////////To reflect the newly installed plug-in's client resources/////
      if (updatedResources)
      {
         // the tasks that the new resources add, for the menus to place
         try
         {
            // Runs only if at least one resource was added; a MethodException is printed and the
            // refresh below still happens.
            _enumerator.createConfiguredTasks();
         }

         catch (MethodException e)
         {
            e.printStackTrace();
         }

         // The menu and the container are told directly, with this panel as the source, to rebuild
         // from the updated resources.
         _menu.eventOccurred(this, new String(""), MVEventListener.EVENT_REFRESH_RESOURCES);
         _mainPanel.eventOccurred(this, new String(""), MVEventListener.EVENT_REFRESH_RESOURCES);
      }
   }

   /**
    * Reacts only to HomeTask. Its launch and the "NoTarget" open are deferred to the Swing event
    * thread, and the enumerator listener is dropped at once, so later task additions are not seen
    * here.
    */
   public void addTask(Task task)
   {
      if (task.getId().equals("HomeTask"))
      {
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               try
               {
                  launchTask("HomeTask");
                  _mainPanel.eventOccurred(MarkVisionPanel.this, "NoTarget", MVEventListener.EVENT_OPEN);
               }

               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
         });

         _enumerator.removeListener(this);
      }
   }

   /**
    * Instantiates the provider class named by "Tasks.<id>.provider" inside the taskprovision
    * package and activates it. When that key is missing, the task is instead shown in the main
    * container and becomes _currentTask. Other failures are only logged. In every case the current
    * task id is broadcast as EVENT_OPEN, and the result of that broadcast is returned.
    */
   public boolean launchTask(String taskId)
   {
      Task task = _enumerator.getTask(taskId);

      // Cleared first, so a failed or non-window activation leaves no earlier window as the dialog
      // parent.
      _currentTaskWindow = null;

      try
      {
         TaskProvider provider = (TaskProvider) Class.forName(
               "com.dranotia.markvision.taskprovision." + _mv.getValue("Tasks." + taskId + ".provider")).newInstance();
         _currentTaskWindow = provider.activateTask(_conduit, _enumerator.getTask(taskId), _frame, this);

         // Only Window results are tracked; any other component is kept just as the dialog parent.
         if (_currentTaskWindow != null && _currentTaskWindow instanceof Window)
         {
            // Hashtable.put replaces any earlier window stored under the same task id.
            _providerTaskList.put(task.getId(), _currentTaskWindow);

            ((Window) _currentTaskWindow).addWindowListener(new WindowAdapter()
            {
               // Removal uses the task id when the window is a TaskProvider. Otherwise it uses the
               // simple class name, so "class a.b.FooTask" becomes key "FooTask", and it also
               // removes one mapping whose value is this window.
               public void windowClosed(WindowEvent e)
               {
                  if (_currentTaskWindow == e.getWindow())
                     _currentTaskWindow = null;

                  if (e.getWindow() instanceof TaskProvider)
                     _providerTaskList.remove(((TaskProvider) e.getWindow()).getTask().getId());

                  else
                  {
                     String className = e.getSource().getClass().toString();
                     _providerTaskList.remove(className.substring(className.lastIndexOf(".") + 1));
                     _providerTaskList.values().remove(e.getWindow());
                  }
               }
            });
         }
      }

      catch (MissingResourceException e)
      {
         // A task with no provider entry is drawn in the main container instead of its own window.
         _currentTask = taskId;
         _mainPanel.refresh(taskId);
      }

      catch (Exception e)
      {
         System.err.println("Error loading TaskProvider for: " + taskId + "\n" + e.getClass().getName() + " - " + e.getMessage());
      }

      return super.eventOccurred(this, new String(_currentTask), MVEventListener.EVENT_OPEN);
   }

   /**
    * Dispatch order: a resource refresh relaunches the current task, and an open from another
    * source that is not already handled launches the named task. Everything else goes to the
    * superclass, and a handled selection also moves the container's target.
    */
   public boolean eventOccurred(Object source, Object arg, int event)
   {
      if (event == MVEventListener.EVENT_REFRESH_RESOURCES)
         return launchTask(_currentTask);

      else if (event == MVEventListener.EVENT_OPEN && !alreadyHandled(arg, event) & source != this)
         return launchTask((String) arg);

      else if (super.eventOccurred(source, arg, event))
      {
         if (event == MVEventListener.EVENT_SELECTION)
            _mainPanel.setTarget((String) arg);

         return true;
      }

      return false;
   }

   /**
    * Removals and updates from the enumerator are ignored.
    */
   public void removeTask(Task task)
   {}

   /**
    * The superclass shuts down first. A NullPointerException from removing the plugin observer is
    * ignored so the container, menu and toolbar still shut down.
    */
   public void shutDown()
   {
      super.shutDown();

      try
      {
         RemoveObserverAdapter roa = new RemoveObserverAdapter();
         _conduit.removeObserver("pluginManager", "pluginChanged", this, roa);
      }

      catch (NullPointerException nullEx)
      {}

      _mainPanel.shutDown();
      _menu.shutDown();
      _toolbar.shutDown();
   }

   public void updateTask(Task task)
   {}

   public static void setMarkVisionPanel(MarkVisionPanel mvPanel)
   {
      _markVisionPanel = mvPanel;
   }

   public static MarkVisionPanel getMarkVisionPanel()
   {
      return _markVisionPanel;
   }

   /**
    * Disposes each tracked provider window; the null check guards the static field.
    */
   public static void killAllProviderTasks()
   {
      if (_providerTaskList != null)
      {
         Enumeration e = _providerTaskList.elements();

         while (e.hasMoreElements())
            ((Window) e.nextElement()).dispose();
      }
   }

   //*****************************************************
   //* Main display container. Keeps track of the selected device and folder
   //* targets and builds the child page for the current task, including
   //* custom views, custom tables and application links.
   //*****************************************************
   class DeviceMVSDIContainer extends MVSDIContainer implements EventListener
   {
      /**
       * Home page proxy requested once and reused by createChild whenever HomeTask is shown.
       */
      VisualProxy _homeTask;

      /**
       * Recomputed on each refresh from "Tasks.<id>.foldertarget", and false when that key is
       * absent; it decides whether the folder or the device target drives the child page.
       */
      boolean _useFolderTarget = false;

      /**
       * Both folder fields are filled by setTarget from "rootFolder..." or "NoFolder" strings.
       */
      String _folderTarget = "NoFolder";

      String _filteredFolder = "";

      String _deviceTarget = "NoTarget";

      /**
       * View name to capability text, rebuilt in event() from the conduit job and read in
       * refresh(); both access it while holding its lock.
       */
      HashMap _customViewCapabilities;

      String _persistentData;

      /**
       * Random value from 0 to 9, passed with the startup job to _conduit.post.
       */
      int _threadId;

      /**
       * Separate from the outer panel's field of the same name; it holds the task this container
       * last refreshed to.
       */
      String _currentTask;

      protected DeviceMVSDIContainer(OutputConduit conduit)
      {
         super(conduit, "clientui.device.find.TargetSelectionPanel", "markvision.tasks.home.HomeTask");

         _customViewCapabilities = new HashMap(10);
         _persistentData = null;
         _threadId = new Random(System.currentTimeMillis()).nextInt(10);
         _currentTask = "";

         // Open requests from the home page go to the outer panel, while its message and busy
         // events come to this container.
         _homeTask = _conduit.requestVisualProxy("markvision.tasks.home.HomeTask");

         _homeTask.registerForEvent(MVEventListener.EVENT_OPEN, MarkVisionPanel.this);

         for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
            _homeTask.registerForEvent(i, this);

         _homeTask.registerForEvent(MVEventListener.EVENT_BUSY, this);
         _homeTask.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);

         // The startup job gets the global persistent-data id, observes its
         // "MarkVision.CustomViews" property and replays the current value through event(), so
         // capabilities exist before any change notice. A conduit failure disables the container
         // on the event thread, and a MethodException leaves the map empty.
         _conduit.post(_threadId, new Runnable()
         {
            public void run()
            {
               try
               {
                  // Capabilities for custom view tasks.
                  _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
                  _conduit.addObserver(_persistentData, "MarkVision.CustomViews", DeviceMVSDIContainer.this);

                  // Load the settings for the custom views so that we know which capabilities to register
                  // for when a target is selected in the home view.
                  try
                  {
                     event(_persistentData, "MarkVision.CustomViews", _conduit.callMethod(_persistentData, "getData", new ListElem().add(
                           "MarkVision").add("CustomViews")));
                  }

                  catch (MethodException ex)
                  {}
               }

               catch (OutputConduitException ex)
               {
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        setEnabled(false);
                     }
                  });
               }
            }
         });
      }

      //////////////////////////////////////////////////////////////////////
      ////////////////////Implementation of EventListener//////////////////
      /////////////////////////////////////////////////////////////////////

      public void event(String observedPropertyName, String conduitPropertyName, Element e)
      {
         // Worked example: for view tasks A with capability "c1;c2" and B with "c3", pass one
         // gives "c1\nc2\n". Pass two appends "c3", a newline and "OR\n", so the result is
         // "c1\nc2\nc3\nOR\n". "OR" follows each task after the first.
         synchronized (_customViewCapabilities)
         {
            _customViewCapabilities.clear();

            String tempView, tempCap;

            // For each "view", get the names of all the tasks and convert them to their
            // capabilities and add them to a string that holds all the capabilities for
            // all tasks in the view.  For each of these tasks and capabilities key-value
            // pairs, add it to a hashmap for easy retrieval later.
            for (Enumeration views = e.getChildNames(); views.hasMoreElements();)
            {
               tempView = (String) views.nextElement();
               tempCap = "";
               int count = 0;

               for (ElementIterator i = e.getChild(tempView).getChild("tasks").iterator(); i.hasNext(); count++)
               {
                  tempCap += _mv.getValue("Tasks." + (i.next()).getChild("task").stringValue() + ".capability").replace(';', '\n');
                  tempCap += (tempCap.endsWith("\n") ? "" : "\n") + (count > 0 ? "OR\n" : "");
               }

               _customViewCapabilities.put(tempView, tempCap);

               // Refresh the current view when its settings change.
               if (_currentTask.equals(tempView))
               {
                  // When the changed view is the one on screen, it is redrawn later on the Swing
                  // event thread.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        refresh(_currentTask);
                     }
                  });
               }
            }
         }
      }

      //////////////////////////////////////////////////////////////////////
      ////////////////Implementation of VisualProxy///////////////////////
      /////////////////////////////////////////////////////////////////////

      public boolean eventOccurred(Object source, Object arg, int event)
      {
         // Handles selections and opens from others. A folder string updates the folder target
         // and, in folder mode, either redraws when the folder changed or sends the new filter to
         // the first child. A device string updates the device target and goes to the first child
         // in folder mode, or to the superclass otherwise.
         if ((event == MVEventListener.EVENT_SELECTION || event == MVEventListener.EVENT_OPEN) && source != this && !alreadyHandled(arg, event))
         {
            if (((String) arg).startsWith("rootFolder") || ((String) arg).equals("NoFolder"))
            {
               String oldone = _folderTarget;
               setTarget((String) arg);

               if (_useFolderTarget)
               {
                  if (!oldone.equals(_folderTarget))
                     refresh(_currentTask);

                  else if (_children.size() > 0)
                  {
                     Hashtable hash = new Hashtable(1);
                     hash.put("FilteredFolder", _filteredFolder);
                     _children.firstElement().refresh(hash);
                  }
               }
            }

            else
            {
               setTarget((String) arg);

               if (_useFolderTarget)
               {
                  if (_children.size() > 0)
                     _children.firstElement().eventOccurred(source, arg, event);
               }

               else
                  super.eventOccurred(source, arg, event);
            }

            return true;
         }

         else
            return super.eventOccurred(source, arg, event);
      }

      //Over-written so that the capabilities can be set properly and so the proper child panel can be added
      public void refresh(Object arg)
      {
         // Builds the table handed to MVSDIContainer.refresh: "Child" names the page class,
         // "ParentParams" holds its capability filter and "ChildParams" holds the proxy and its
         // parameters. The branches are folder mode, custom view, custom table, application link,
         // home and any other configured task.
         _currentTask = ((String) arg);

         Hashtable childTable = new Hashtable(4);

         String temp1, temp2;

         // Custom View tasks require special data in the childTable, so instead of using
         // the properties file to get our capabilities (like when getting the capabilities 
         // for the main view), we use the hashmap that we made to store the tasks capabilities
         // and use them instead.
         
         try
         {
            // new Boolean(String) is true only for "true" in any letter case; a missing key also
            // means device mode.
            _useFolderTarget = new Boolean(_mv.getValue("Tasks." + _currentTask + ".foldertarget")).booleanValue();
         }
         
         catch(MissingResourceException mre)
         {
            _useFolderTarget = false;
         }
         
         if (_useFolderTarget)
         {
            // In folder mode the folder target is the parameter, and every item passes the parent
            // filter.
            _param = _folderTarget;

            // Parent Table
            Hashtable parentTable = new Hashtable(2);
            parentTable.put("Capability", "true\n");
            childTable.put("ParentParams", parentTable);

            // Child
            childTable.put("Child", (_mv.getValue("Tasks." + _currentTask + ".type").equals("Single") ? "clientui.folder.MultiFolderSingleProxyPage"
                  : "clientui.folder.MultiFolderMultiProxyPage"));

            // Child Table
            Hashtable childChildTable = new Hashtable(2);
            Hashtable childChild2Table = new Hashtable(2);
            childChildTable.put("Proxy", _mv.getValue("Tasks." + _currentTask + ".proxy"));
            // "NoTarget" is passed to the child as an empty string.
            childChild2Table.put("DeviceTarget", _deviceTarget.equals("NoTarget") ? "" : _deviceTarget);
            childChild2Table.put("FilteredFolder", _filteredFolder);
            childChildTable.put("Params", childChild2Table);
            childTable.put("ChildParams", childChildTable);
         }

         else
         {
            _param = _deviceTarget;

            if (_currentTask.startsWith("CustomView"))
            {
               // Child
               childTable.put("Child", "clientui.device.MultiDeviceMultiProxyPage");

               // Parent Table
               Hashtable parentTable = new Hashtable(2);
               synchronized (_customViewCapabilities)
               {
                  // Falls back to "true\n", accepting every device, when the view's settings have
                  // not been loaded yet.
                  parentTable.put("Capability", (_customViewCapabilities.containsKey(_currentTask) ? (String) _customViewCapabilities
                        .get(_currentTask) : "true\n"));
               }
               childTable.put("ParentParams", parentTable);

               // Child Table
               Hashtable childChild2Table = new Hashtable(4);
               Hashtable childChildTable = new Hashtable(3);
               childChildTable.put("View", _currentTask);
               childChildTable.put("PropertyFile", "MarkVision");
               childChild2Table.put("Params", childChildTable);
               childChild2Table.put("Proxy", "markvision.tasks.customview.CustomView");
               childChild2Table.put("Capability", "true\n");
               childChild2Table.put("ObserveBidi", new Boolean(false));
               childTable.put("ChildParams", childChild2Table);
            }

            else if (_currentTask.startsWith("CustomTable"))
            {
               // Child
               childTable.put("Child", "clientui.device.MultiDeviceSingleProxyPage");

               // Parent Table
               Hashtable parentTable = new Hashtable(2);
               parentTable.put("Capability", "true\n");
               childTable.put("ParentParams", parentTable);

               // Child Table
               Hashtable childChild2Table = new Hashtable(4);
               Hashtable childChildTable = new Hashtable(3);
               childChildTable.put("Table", _currentTask);
               childChildTable.put("PropertyFile", "MarkVision");
               childChild2Table.put("Params", childChildTable);
               childChild2Table.put("Proxy", "markvision.tasks.customtable.CustomTable");
               childChild2Table.put("Capability", "true\n");
               childChild2Table.put("ObserveBidi", new Boolean(false));
               childTable.put("ChildParams", childChild2Table);
            }

            else if (_currentTask.startsWith("ApplicationLink"))
            {
               // Child
               childTable.put("Child", "clientui.device.MultiDeviceSingleProxyPage");

               // Parent Table
               Hashtable parentTable = new Hashtable(2);
               parentTable.put("Capability", "true\n");
               childTable.put("ParentParams", parentTable);

               // Child Table
               Hashtable childChild2Table = new Hashtable(3);
               Hashtable childChildTable = new Hashtable(3);
               childChildTable.put("Link", _currentTask);
               childChild2Table.put("Params", childChildTable);
               childChild2Table.put("Proxy", "markvision.tasks.applicationlink.LaunchPanel");
               childChild2Table.put("Capability", "true\n");
               childTable.put("ChildParams", childChild2Table);
            }

            else if (_currentTask.equals("HomeTask"))
            {
               // Parent Table
               Hashtable parentTable = new Hashtable(2);
               parentTable.put("Capability", "true\n");
               childTable.put("ParentParams", parentTable);

               // Child
               childTable.put("Child", "markvision.tasks.home.HomeTask");
            }

            else
            {
               // Parent Table
               Hashtable parentTable = new Hashtable(2);

               // ';' separators become newlines, and a trailing newline is ensured: "a;b" becomes
               // "a\nb\n", while "a\n" stays as it is.
               temp2 = _mv.getValue("Tasks." + _currentTask + ".capability").replace(';', '\n');
               temp1 = temp2 + (temp2.endsWith("\n") ? "" : "\n");
               parentTable.put("Capability", temp1);
               childTable.put("ParentParams", parentTable);

               childTable.put("Child", (_mv.getValue("Tasks." + _currentTask + ".type").equals("Single") ? "clientui.device.MultiDeviceSingleProxyPage"
                     : "clientui.device.MultiDeviceMultiProxyPage"));

               // Child Table
               Hashtable childChild2Table = new Hashtable(2);
               temp2 = _mv.getValue("Tasks." + _currentTask + ".proxy");
               childChild2Table.put("Proxy", temp2);
               childChild2Table.put("DeviceType", _mv.getValue("Tasks." + _currentTask + ".devicetype"));
               childChild2Table.put("Capability", temp1);

               try
               {
                  // Added only when the key exists; a missing key leaves "ObserveBidi" out of the
                  // table.
                  childChild2Table.put("ObserveBidi", new Boolean(_mv.getValue("Tasks." + _currentTask + ".observeBidi")));
               }

               catch (MissingResourceException e)
               {}

               // The two settings pages also receive the "Tasks.<id>.settings" value as their
               // parameters.
               if (temp2.equals("clientui.device.settings.SettingsPage") || temp2.equals("clientui.device.settings.TabbedPage"))
               {
                  Hashtable tempTable = new Hashtable(1);
                  tempTable.put("Settings", _mv.getValue("Tasks." + _currentTask + ".settings"));
                  childChild2Table.put("Params", tempTable);
               }

               childTable.put("ChildParams", childChild2Table);
            }
         }

         super.refresh(childTable);
      }

      /**
       * Shuts down the superclass and the home page, then stops observing custom-view changes; a
       * NullPointerException from that removal is ignored.
       */
      public void shutDown()
      {
         super.shutDown();
         _homeTask.shutDown();

         try
         {
            _conduit.removeObserver(_persistentData, "MarkVision.CustomViews", this, new RemoveObserverAdapter());
         }

         catch (NullPointerException nullEx)
         {}
      }

      //////////////////////////////////////////////////////////////////////
      ////////////////Overridden MVSDIContainer methods///////////////////
      /////////////////////////////////////////////////////////////////////

      protected void createChild(String target)
      {
         // The home proxy is installed only if it is not already the right-hand component of the
         // split. For other tasks a "NoTarget" or "NoFolder" target removes the child. In folder
         // mode the new child's selections also come back to this container, reaching
         // eventOccurred.
         if (_childProxyName.equals("markvision.tasks.home.HomeTask"))
         {
            if (_split.getRightComponent() != _homeTask)
            {
               onChildCreated(_homeTask);
            }
         }

         else
         {
            if (target.equals("NoTarget") || target.equals("NoFolder"))
               onChildRemoved(null);

            else
            {
               super.createChild(target);

               if (_useFolderTarget)
                  _children.firstElement().registerForEvent(MVEventListener.EVENT_SELECTION, this);
            }
         }
      }

      protected JComponent getNoSelectionPanel()
      {
         JPanel noTarget = (JPanel) super.getNoSelectionPanel();
         noTarget.setLayout(new FlowLayout(FlowLayout.LEFT));
         noTarget.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

         // The prompt asks for a folder in folder mode and for devices otherwise.
         JLabel selectorLabel = new JLabel(_labels.getString((_useFolderTarget ? "SelectAFolderOrFindDevices" : "SelectOneOrMoreDevices")));
         selectorLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.darkGray), BorderFactory
               .createEmptyBorder(10, 10, 10, 10)));
         selectorLabel.setOpaque(true);
         selectorLabel.setBackground(Color.white);

         noTarget.add(selectorLabel);

         return noTarget;
      }

      //////////////////////////////////////////////////////////////////////
      ////////////////Methods for state management/////////////////////////
      /////////////////////////////////////////////////////////////////////

      protected void setTarget(String target)
      {
         // "rootFolder/A;B" gives folder "rootFolder/A" and filter "B"; without ';' the filter is
         // cleared. Device strings set the device target, an empty one becoming "NoTarget", and
         // the raw string is reported to _parent as a selection.
         if (target.startsWith("rootFolder") || target.equals("NoFolder"))
         {
            if (target.indexOf(';') != -1)
            {
               _folderTarget = target.substring(0, target.indexOf(';'));
               _filteredFolder = target.substring(target.indexOf(';') + 1, target.length());
            }

            else
            {
               _folderTarget = target;
               _filteredFolder = "";
            }
         }

         else
         {
            _deviceTarget = target.length() > 0 ? target : "NoTarget";
            _parent.eventOccurred(this, target, MVEventListener.EVENT_SELECTION);
         }
      }
   }
}
