/*
 * Builds sample user accounts, each with task privileges and one root folder, and embeds an
 * administrator account panel when the server has no users yet. initialize() copies the current
 * task ids and registers as a task listener. addTask() and removeTask() then keep the task sets
 * current, and updateParam() recomputes each sample's privileges through getPrivileges().
 * addAdminPanel() shows or hides the administrator proxy whenever the selection changes.
 * synchronize() applies administrator changes before handing the rest to SetupPanel.
 * createObject(), isSameItem() and removeObject() work on one sample's Hashtable, and they share
 * _serverData and _globalData, which getServerData() fills.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.account.AdministratorPanel;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Setup panel for creating user accounts.
 */
public class AccountSetupPanel extends SetupPanel implements TaskListener
{
   /**
    * Folder path given to every sample by getSampleData(); createObject() adds it to the new user,
    * and isSameItem() compares it against an existing user's folders.
    */
   static final String ROOT_FOLDER = "rootFolder._folders.folders:0";

   /**
    * Reset to false at the start of each synchronize() pass and set only by the monitor's success
    * callback; it decides whether super.synchronize() runs after the administrator panel has been
    * applied.
    */
   private boolean _adminSynchronized = false;

   /**
    * Sorted set of known task ids, used for fast membership checks; it must hold the same ids as
    * _taskIds, so addTask() and removeTask() always change both.
    */
   private SortedSet _allTasks = new TreeSet();

   /**
    * Last Finish-button state reported by the administrator panel; addAdminPanel() reads it when
    * it shows the panel again, to decide whether to report the page as incomplete.
    */
   private boolean _bComplete;

   /**
    * Used only while initialize() copies the enumerator's current tasks.
    */
   private Enumeration _enumAllTask;

   private TaskEnumerator _enumerator;

   /**
    * List form of the same task ids, passed to the server's getPrivileges call in isSameItem().
    */
   private ListElem _taskIds = new ListElem();

   /**
    * Created once, lazily, in addAdminPanel(), and later only re-added or removed, so its state
    * survives hiding and showing.
    */
   protected VisualProxy _adminProxy;

   /**
    * Wrapper that adds a left inset around the proxy; it is the component added to and removed
    * from _mainPanel.
    */
   protected JPanel _adminPanel;

   /** Specifies if the admin panel is visible. */
   protected boolean _visible = false;

   public AccountSetupPanel(OutputConduit conduit, Hashtable params)
   {
      super(conduit, params);
   }

   /**
    * A duplicate id leaves both task sets unchanged, but updateParam() still runs, so sample
    * privileges are always recomputed.
    */
   public void addTask(Task task)
   {
      String id = task.getId();

      if (!_allTasks.contains(id))
      {
         _allTasks.add(id);
         _taskIds.add(id);
      }
      updateParam();
   }

   /**
    * Handles EVENT_OPEN from any other source whose data is a Map. It reads the Boolean "Finish"
    * entry of its "buttonState" map and reports EVENT_COMPLETE when it is true and
    * EVENT_INCOMPLETE when it is false, with this panel as the source. Every other event goes
    * straight to SetupPanel.
    */
   public boolean eventOccurred(Object source, Object data, int eventId)
   {
      boolean handled = false;

      if (source != this)
      {
         if (eventId == MVEventListener.EVENT_OPEN && data instanceof Map)
         {
            Map buttonState = (Map) ((Map) data).get("buttonState");

            if ((Boolean) buttonState.get("Finish"))
            {
               _bComplete = true;
               super.eventOccurred(this, new String(getPanelName()), MVEventListener.EVENT_COMPLETE);
            }
            else
            {
               _bComplete = false;
               super.eventOccurred(this, new String(getPanelName()), MVEventListener.EVENT_INCOMPLETE);
            }
            handled = true;
         }
      }

      // We want SetupPanel to handle all other events.
      if (!handled)
      {
         return super.eventOccurred(source, data, eventId);
      }

      return true;
   }

   /**
    * Initializes the setup panel.
    */
   public void initialize()
   {
      // The listener is registered before the snapshot is taken; a task reported both ways is
      // added only once, because addTask() checks _allTasks first.
      _enumerator = TaskEnumerator.getInstance(_conduit);
      _enumerator.addListener(this);
      _enumAllTask = _enumerator.getTasks().elements();

      while (_enumAllTask.hasMoreElements())
      {
         Task task = (Task) _enumAllTask.nextElement();

         _allTasks.add(task.getId());
         _taskIds.add(task.getId());
      }

      super.initialize();
      // addAdminPanel() reads _selectedChoices, so it runs after SetupPanel's own initialization.
      addAdminPanel();
   }

   public void itemStateChanged(ItemEvent e)
   {
      super.itemStateChanged(e);
      // Any change in the selection re-evaluates whether the administrator panel should be shown.
      addAdminPanel();
   }

   /**
    * Only the shown ListElem API is used here, so the list is rebuilt without the id: for example
    * [a, b, c] with b removed becomes a new list [a, c], which replaces _taskIds.
    */
   public void removeTask(Task task)
   {
      ListElem tempTaskIds;
      String id = task.getId();

      if (_allTasks.contains(id))
      {
         _allTasks.remove(id);
         Enumeration keys = _taskIds.getChildren();
         tempTaskIds = new ListElem();
         while (keys.hasMoreElements())
         {
            StringElem elem = (StringElem) keys.nextElement();

            if (!elem.stringValue().equals(id))
            {
               tempTaskIds.add(elem);
            }
         }
         _taskIds = tempTaskIds;
      }
      updateParam();
   }

   /**
    * Acts only on a real change of state and passes it on to the administrator wrapper when that
    * exists.
    */
   public void setEnabled(boolean flag)
   {
      if (isEnabled() != flag)
      {
         super.setEnabled(flag);

         if (_adminPanel != null)
         {
            _adminPanel.setEnabled(flag);
         }
      }
   }

   public void setPanelName()
   {
      _panelName = "UserAccountsGroups.Accounts";
   }

   public void shutDown()
   {
      if (_adminProxy != null)
      {
         _adminProxy.shutDown();
      }
      // _enumerator is set in initialize(), so shutDown() expects initialize() to have run first.
      _enumerator.removeListener(this);
      super.shutDown();
   }

   /**
    * Synchronizes the items selected in this setup panel
    */
   public void synchronize(SynchronizationListener listener)
   {
      // Runs only if the panel was viewed and choices exist. When the administrator panel is
      // showing, its changes are applied through a monitor, and SetupPanel synchronizes afterwards
      // only if the success callback has already set _adminSynchronized by the time of the check.
      // Otherwise SetupPanel synchronizes directly.
      if (_viewed)
      {
         _adminSynchronized = false;
         boolean doSuper = false;

         if (_selectedChoices != null)
         {

            if (_adminProxy != null && _visible)
            {
               SynchronizationMonitor monitor = new SynchronizationMonitor(this, new SynchronizationListener()
               {
                  public void synchronizationFailed(VisualProxy proxy)
                  {
                  }

                  public void synchronizationSucceeded(VisualProxy proxy)
                  {
                     _adminSynchronized = true;
                  }
               }, _labels.getString("ApplyingAdministratorAccountChanges"), _labels
                     .getString("FinishedApplyingAdministratorAccountChanges"), _labels
                     .getString("ErrorApplyingAdministratorAccountChanges"));

               // Both failure kinds are reported to the monitor, and finalCall() is reached on
               // success or failure alike.
               try
               {
                  ((AdministratorPanel) _adminProxy).onSynchronize(monitor);
               }
               catch (MethodException me)
               {
                  monitor.methodFailed(me);
               }
               catch (RuleException re)
               {
                  monitor.ruleFailed(re);
               }
               monitor.finalCall();
            }
            else
            {
               doSuper = true;
            }
         }

         if (_adminSynchronized || doSuper)
         {
            super.synchronize(listener);
         }
      }
   }

   public void updateTask(Task task)
   {
   }

   /**
    * Three cases. With no choices selected, the administrator panel is taken off and the page is
    * reported complete. With choices selected and no users on the server, the proxy is either
    * created the first time or re-added if it is hidden. When users already exist, nothing
    * changes.
    */
   protected void addAdminPanel()
   {
      try
      {
         if (_selectedChoices.isEmpty())
         {
            if (_adminProxy != null)
            {
               // Removal and relayout run on the Swing event thread, so _visible becomes false
               // only when this runnable runs.
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     _mainPanel.remove(_adminPanel);
                     invalidate();
                     revalidate();
                     repaint();
                     _visible = false;
                  }
               });
            }

            eventOccurred(this, new String(getPanelName()), MVEventListener.EVENT_COMPLETE);
            // An empty string with EVENT_CLEAN is sent here, while the branches that show the
            // panel send "hasAdminPanel".
            eventOccurred(this, new String(""), MVEventListener.EVENT_CLEAN);
         }
         else
         {

            if (_serverData == null)
            {
               // Fetched once and cached; getServerData() also sets _globalData as a side effect.
               _serverData = getServerData();
            }

            if (_serverData.getNumChildren() == 0)
            {

               if (_adminProxy == null)
               {
                  // The proxy receives the accounts object id and a false LDAP flag.
                  String s = _conduit.callRule("GetAccounts").stringValue();
                  Map m = new HashMap();

                  m.put("accountsObject", s);
                  m.put("hasLdapConfiguration", Boolean.FALSE);
                  _adminProxy = _conduit.requestVisualProxy("clientui.account.AdministratorPanel", m);
                  // Events are wired both ways: the proxy sends EVENT_OPEN here, where
                  // eventOccurred() turns it into complete or incomplete, and this panel forwards
                  // EVENT_CUSTOM to the proxy, firing one right away.
                  _adminProxy.registerForEvent(MVEventListener.EVENT_OPEN, this);
                  registerForEvent(MVEventListener.EVENT_CUSTOM, _adminProxy);
                  eventOccurred(this, new String(""), MVEventListener.EVENT_CUSTOM);
                  _adminPanel = new JPanel();
                  _adminPanel.setLayout(new BorderLayout());
                  // 20-pixel left inset, with no inset on the other sides.
                  _adminPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
                  _adminPanel.add((JComponent) _adminProxy, BorderLayout.WEST);
                  _mainPanel.add(_adminPanel, BorderLayout.SOUTH);
                  // Relayout runs later on the event thread, so _visible stays false until then,
                  // while _bComplete is set at once below as well.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        invalidate();
                        revalidate();
                        repaint();
                        _visible = true;
                        _bComplete = true;
                     }
                  });
                  eventOccurred(this, new String(getPanelName()), MVEventListener.EVENT_COMPLETE);
                  _bComplete = true;
                  eventOccurred(this, new String("hasAdminPanel"), MVEventListener.EVENT_CLEAN);

               }
               else if (!_visible)
               {
                  _mainPanel.add(_adminPanel, BorderLayout.SOUTH);

                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        invalidate();
                        revalidate();
                        repaint();
                        _visible = true;
                     }
                  });

                  // When the panel is shown again after its Finish button was last reported off,
                  // the page is marked incomplete again.
                  if (!_bComplete)
                  {
                     eventOccurred(this, new String(getPanelName()), MVEventListener.EVENT_INCOMPLETE);
                  }
                  eventOccurred(this, new String("hasAdminPanel"), MVEventListener.EVENT_CLEAN);
               }
            }
         }
      }
      catch (OutputConduitException oce2)
      {
         // Any conduit failure replaces the whole panel's contents with a single error label.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               AccountSetupPanel.this.removeAll();
               AccountSetupPanel.this.add(new JLabel(VisualProxy._labels.getString("Error")), BorderLayout.NORTH);
               AccountSetupPanel.this.revalidate();
               AccountSetupPanel.this.repaint();
            }
         });
      }
   }

   /**
    * The sample id resolves through _labels to a display name. A numeric suffix is added until the
    * name clashes with no existing user or the administrator: if "Guest" and "Guest (2)" are
    * taken, the result is "Guest (3)". The user is then created with an empty password, the sample
    * privileges and the root folder.
    */
   protected void createObject(Hashtable sampleData, SynchronizationListener listener)
   {
      String sampleID = _labels.getString((String) sampleData.get("sampleID"));
      String userName = sampleID;
      String baseName = sampleID;

      try
      {
         // Initial capacity equals the user count, growing by one, since the administrator's name
         // is appended after the loop.
         Vector names = new Vector(_serverData.getNumChildren(), 1);
         ElementIterator userIter = _serverData.iterator();
         int indx = 2;

         while (userIter.hasNext())
         {
            String userID = userIter.next().stringValue();
            names.addElement(_conduit.callMethod(userID, "getName").stringValue());
         }
         names.addElement(_conduit.callMethod(_conduit.callMethod(_globalData, "getAdmin").stringValue(), "getName")
               .stringValue());

         while (names.contains(userName))
         {
            userName = baseName + " (" + indx + ")";
            indx++;
         }

         // Report begin to create account and feedback.
         eventOccurred(this, _labels.getString("ApplyingUserAccountChanges") + ":", MVEventListener.EVENT_STATUSMESSAGE);
         eventOccurred(this, _labels.getString("UserName") + ": " + userName, MVEventListener.EVENT_STATUSMESSAGE);
         eventOccurred(this, _labels.getString("Password") + ": " + _labels.getString("NONE"), MVEventListener.EVENT_STATUSMESSAGE);

         // Create the user
         String user = _conduit.callMethod(_globalData, "newUser", new ListElem().add(userName)).stringValue();
         _conduit.callMethod(user, "setPassword", new ListElem().add(new String("")));
         MapElem privileges = (MapElem) sampleData.get("samplePrivileges");
         _conduit.callMethod(user, "addPrivileges", new ListElem().add(privileges));
         String rootFolder = (String) sampleData.get("sampleFolders");
         _conduit.callMethod(user, "addFolder", new ListElem().add(rootFolder));
         // Counted only after every server call has succeeded; a MethodException skips the
         // increment.
         _createdItems++;

         // Report successful account creation and feedback.
         eventOccurred(this, _labels.getString("FinishedApplyingUserAccountChanges") + ".", MVEventListener.EVENT_STATUSMESSAGE);
      }
      catch (MethodException me)
      {
         // Report error and feedback.
         eventOccurred(this, _labels.getString("ErrorApplyingUserAccountChanges") + ": " + userName, MVEventListener.EVENT_ERRORMESSAGE);
      }
   }

   /**
    * Returns a sample.
    */
   protected Hashtable getSampleData(String sampleID)
   {
      // Holds exactly the three keys that createObject() and isSameItem() read.
      Hashtable params = new Hashtable(3);
      params.put("sampleID", sampleID);
      params.put("samplePrivileges", getPrivileges(sampleID));
      params.put("sampleFolders", ROOT_FOLDER);
      return params;
   }

   /**
    * Returns a sample's privileges.
    */
   protected MapElem getPrivileges(String sampleID)
   {
      // The core value at "<panelKey>.choices.<sampleID>.privileges" is itself a key whose child
      // keys are privilege names. Only names that are currently known tasks are kept, each mapped
      // to an empty MapElem. For example, configured {a, b} with known tasks {a} gives {a: {}}.
      MapElem privileges = new MapElem();
      String choicesKey = _panelKey + ".choices." + sampleID + ".privileges";
      String privilegesElem = _core.getValue(choicesKey);
      Enumeration privilegesEnum = _core.getKeys(privilegesElem);

      while (privilegesEnum.hasMoreElements())
      {
         String pkey = (String) privilegesEnum.nextElement();

         if (_allTasks.contains(pkey))
         {
            privileges.addChild(pkey, new MapElem());
         }
      }

      return privileges;
   }

   /**
    * Sets _globalData, which createObject() and removeObject() later use as the target of newUser,
    * getAdmin and removeUser.
    */
   protected Element getServerData() throws MethodException, RuleException
   {
      _globalData = _conduit.callRule("GetAccounts").stringValue();
      return _conduit.callMethod(_globalData, "getUsers");
   }

   /**
    * Compares the folders of the given item for equality.
    * 
    * @param tocheck - the data object for the new item
    * @param tomatch - the data object for an item that currently exists
    * @return boolean - true if they have the same folders, false otherwise
    */
   protected boolean hasSameFolders(Object tocheck, Object tomatch)
   {
      // Compares the folders as sets of strings, so order and duplicates are ignored: [x, y, x]
      // matches [y, x].
      int indx = 1;
      Enumeration firstChildren = ((ListElem) tocheck).getChildren();
      Enumeration secondChildren = ((ListElem) tomatch).getChildren();
      Set tocheckSet = new TreeSet();
      Set tomatchSet = new TreeSet();

      while (firstChildren.hasMoreElements())
      {
         tocheckSet.add(((StringElem) firstChildren.nextElement()).stringValue());
      }

      while (secondChildren.hasMoreElements())
      {
         tomatchSet.add(((StringElem) secondChildren.nextElement()).stringValue());
      }

      boolean sameFolders = tocheckSet.containsAll(tomatchSet);

      if (sameFolders)
      {
         sameFolders = tomatchSet.containsAll(tocheckSet);
      }

      return sameFolders;
   }

   /**
    * Compares the privileges of the given item for equality.
    * 
    * @param tocheck - the data object for the new item
    * @param tomatch - the data object for an item that currently exists
    * @return boolean - true if they have the same privileges, false otherwise
    */
   protected boolean hasSamePrivileges(Object tocheck, Object tomatch)
   {
      int indx = 1;
      // Only child names are compared, so two maps with the same keys but different values count
      // as equal.
      Enumeration firstChildren = ((MapElem) tocheck).getChildNames();
      Enumeration secondChildren = ((MapElem) tomatch).getChildNames();
      Set tocheckSet = new TreeSet();
      Set tomatchSet = new TreeSet();

      while (firstChildren.hasMoreElements())
      {
         tocheckSet.add((String) firstChildren.nextElement());
      }

      while (secondChildren.hasMoreElements())
      {
         tomatchSet.add((String) secondChildren.nextElement());
      }

      boolean samePrivileges = tocheckSet.containsAll(tomatchSet);

      if (samePrivileges)
      {
         samePrivileges = tomatchSet.containsAll(tocheckSet);
      }

      return samePrivileges;
   }

   /**
    * Returns true if the existing user has the same name, privileges and folders as the sample and belongs to no
    * groups. On a match the user's id and name are stored in the sample data. If a server call fails, the user is
    * not treated as a match.
    * 
    * @param sampleData - sample data containing the name, privileges and folder
    * @param serverData - data for an item that currently exists
    */
   protected boolean isSameItem(Hashtable sampleData, Element serverData)
   {
      boolean sameItem = false;
      String sampleID = (String) sampleData.get("sampleID");
      String sampleName = _labels.getString(sampleID);
      MapElem samplePrivileges = (MapElem) sampleData.get("samplePrivileges");
      ListElem sampleFolders = new ListElem().add(sampleData.get("sampleFolders"));

      String userName = "";
      MapElem privileges = new MapElem();
      ListElem folders = new ListElem();
      ListElem groups = new ListElem();

      try
      {
         userName = _conduit.callMethod(serverData.stringValue(), "getName").stringValue();
         // The current task id list is passed as the argument to the server's getPrivileges call.
         privileges = (MapElem) _conduit.callMethod(serverData.stringValue(), "getPrivileges", _taskIds);
         folders = (ListElem) _conduit.callMethod(serverData.stringValue(), "getFolders");
         groups = (ListElem) _conduit.callMethod(serverData.stringValue(), "getGroups");
      }
      catch (OutputConduitException oce)
      {
         // Any failure of these server calls counts as no match, and the sample data is left
         // untouched.
         return false;
      }

      sameItem = isSameName(sampleName, userName);
      sameItem = sameItem ? hasSamePrivileges(samplePrivileges, privileges) : sameItem;
      sameItem = sameItem ? hasSameFolders(sampleFolders, folders) : sameItem;
      // Each test runs only if the previous ones passed; the last one also requires that the user
      // belongs to no group.
      sameItem = sameItem ? (groups.getNumChildren() == 0) ? true : false : sameItem;

      if (sameItem)
      {
         sampleData.put("createdUser", serverData.stringValue());
         sampleData.put("createdUserName", userName);
      }

      return sameItem;
   }

   /**
    * Relies on "createdUser" and "createdUserName", which isSameItem() stored on a match.
    */
   protected void removeObject(Hashtable sampleData, SynchronizationListener listener)
   {
      String key = "";
      String userName = (String) sampleData.get("createdUserName");

      // Report beginning of removing user and feedback.
      eventOccurred(this, _labels.getString("RemovingUserAccount(s)") + ":", MVEventListener.EVENT_STATUSMESSAGE);
      eventOccurred(this, _labels.getString("UserName") + ": " + userName, MVEventListener.EVENT_STATUSMESSAGE);

      try
      {
         _conduit.callMethod(_globalData, "removeUser", new ListElem().add(sampleData.get("createdUser")));
         // Finds the child name of the removed user in the cached server data so the local copy is
         // pruned as well.
         ElementIterator accounts = _serverData.iterator();

         while (accounts.hasNext())
         {
            key = accounts.nextName();

            if (accounts.next().stringValue().equals(sampleData.get("createdUser")))
            {
               break;
            }
         }
         _serverData.removeChild(key);
         _removedItems++;

         // Report successful removal of user and feedback.
         eventOccurred(this, _labels.getString("FinishedRemovingUserAccount(s)") + ".", MVEventListener.EVENT_STATUSMESSAGE);
      }
      catch (MethodException me)
      {
         // Report error and feedback.
         eventOccurred(this, _labels.getString("ErrorRemovingUserAccount") + ": " + userName, MVEventListener.EVENT_ERRORMESSAGE);
      }
   }

   /**
    * Updates the privileges param.
    */
   protected void updateParam()
   {
      // Recomputes the privileges of every sample from the current task set, so tasks that appear
      // or disappear take effect the next time a sample is created or matched.
      for (int index = 0; index < _sampleParameters.size(); index++)
      {
         Hashtable sampleData = (Hashtable) _sampleParameters.elementAt(index);
         String sampleID = (String) sampleData.get("sampleID");
         sampleData.put("samplePrivileges", getPrivileges(sampleID));
      }
   }
}
