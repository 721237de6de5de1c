package com.dranotia.clientui.account;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.ListPickPanel;
import com.dranotia.util.ListPickPanelSelectionListener;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

/**
 * Panel for choosing the privileges of an account or group. The left list holds available tasks
 * and the right list holds granted ones, and synchronize turns the right list into add/remove
 * changes.
 */
public class PrivilegePanel extends MVPanel implements EventListener, ListPickPanelSelectionListener,
      MVEventListener, TaskListener
{
   /* MarkVision resource bundle. */
   private static ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");

   /* TaskEnumerator providing the available tasks. */
   private TaskEnumerator _enumerator;

   /* List of taskIds. */
   private ListElem _taskIds;

   /* Enumeration of tasks. */
   private Enumeration _enumAllTask;

   /* HashMap ( key, value ), where 'key' is "addPrivileges" / "removePrivileges" and 'value' is the MapElem / ListElem of task ids. */
   private HashMap _privilegePanelHash;

   /* Thread Id */
   private int _threadId = new Random(System.currentTimeMillis()).nextInt(10);

   /* JTextArea to display description of Privilege. */
   private JTextArea _textArea = new JTextArea(2, 30);

   /* A JPanel containing JTextArea to display Description and PaintedLabel to paint Icon. */
   private JPanel _textAndIconPanel;

   /* Associated Account Element. */
   private String _accountElement;

   /* Associated Group Element. */
   private String _groupElement;

   /* Target Element. */
   private String _targetElement;

   /* Group Association. */
   private String _groupAssociation;

   /* HashMap stores AccountPanelData or GroupPanelData. */
   private Map _hash, _accountsOrGroupsHash;

   /* Holds data on if the panel will represent an adding or editing operation. */
   private String _addOrEdit;

   /* Will hold either "account" or "group", depending on its source (panel). */
   private String _accountsOrGroups;

   /* List Pick Panel for Choosing Privileges. */
   private ListPickPanel _choosePrivilege;

   /* JPanel to display Description of Privilege. */
   private JPanel _description;

   /* Label to paint Icon. */
   private PaintedLabel _paintedLabel;

   /* Strings related to PaintedLabel. */
   private String _paintStr, _paintStr2;

   /* Icon. */
   private ImageIcon _paintIcon;

   /* List of Tasks associated with group. */
   private List _groupTasks;

   /* Lists of All Selected Task for Edit Operation (Account/Group) */
   private List _allSelectedTask, _allAccountsTask = new ArrayList(), _allGroupsTask;

   /* List of All Tasks */
   private List _allTaskList;

   /* Sub List of All Tasks containing List left. */
   private List _tasksLeft;

   /* Map of All Privileges corresponding to TaskIds. */
   private Map _allPrivileges = new HashMap(80);

   /**
    * Requires hash to hold a non-null "type". "account" reads the nested "account" map, and any
    * other value is treated as a group. The nested map's "operation" must be non-null, and "Edit"
    * also sets the target element.
    */
   public PrivilegePanel(OutputConduit aConduit, Map hash)
   {
      super(aConduit);

      _hash = hash;

      /* "hash" can hold data for either "Account" or "Group." */
      _accountsOrGroups = (String) _hash.get("type");

      /* Check whether the data is for an account. */
      if (_accountsOrGroups.equals("account"))
      {
         _accountsOrGroupsHash = (Map) _hash.get("account");

         _addOrEdit = (String) _accountsOrGroupsHash.get("operation");

         if (_addOrEdit.equals("Edit"))
         {
            _accountElement = (String) _accountsOrGroupsHash.get("accountElement");

            _targetElement = _accountElement;
         }
      }
      else
      {
         _accountsOrGroupsHash = (Map) _hash.get("group");

         _addOrEdit = (String) _accountsOrGroupsHash.get("operation");

         if (_addOrEdit.equals("Edit"))
         {
            _groupElement = (String) _accountsOrGroupsHash.get("groupElement");

            _targetElement = _groupElement;
         }
      }

      setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets(5, 5, 5, 5);

      /* Panel to make ListPickPanel for Choosing Privileges. */
      JPanel tagPanel = new JPanel(new BorderLayout(0, 5));

      /* MVPLabel for "ThisAccountWillHaveRightsToTheSelectedPrivileges" */
      MVPLabel label = new MVPLabel("ThisAccountWillHaveRightsToTheSelectedPrivileges");
      label.setFont(FontFactory.getInstance().getFont(" ", Font.BOLD, 12));
      tagPanel.add(label, BorderLayout.NORTH);

      /* Initializing List Pick Panel. */
      _choosePrivilege = new ListPickPanel("AvailablePrivileges", "SelectedPrivileges");

      /* Renderer showing task icons and marking tasks that are granted via the group. */
      DefaultListCellRenderer renderer = new DefaultListCellRenderer()
      {
         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
               boolean cellHasFocus)
         {
            JLabel component = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value != null)
            {
               // Both lists must hold only Task objects because of this cast.
               component.setIcon(((Task) value).getIcon());

               // Tasks granted by the group are drawn gray, bold and tagged. With a null or empty
               // group list, cells keep the default look.
               if ((_groupTasks != null) && (_groupTasks.size() > 0) && _groupTasks.contains(value))
               {
                  component.setForeground(Color.GRAY);

                  component.setFont(FontFactory.getInstance().getFont("Dialog", Font.BOLD, 11));

                  component.setText(component.getText() + " (" + VisualProxy._labels.getString("AccessibleViaGroup")
                        + ")");
               }
            }

            return component;
         }
      };

      _choosePrivilege.getLeftList().setCellRenderer(renderer);

      _choosePrivilege.getRightList().setCellRenderer(renderer);

      tagPanel.add(_choosePrivilege, BorderLayout.CENTER);

      /* Adding to Layout. */
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 3.0;
      // The picker has weighty 4 and the description below has weighty 1. Of 100 extra vertical
      // pixels, 80 go to the picker and 20 to the description.
      gbc.weighty = 4.0;
      add(tagPanel, gbc);

      /* Description of Privilege. */
      _description = new JPanel(new BorderLayout(0, 5));

      _textAndIconPanel = new JPanel(new BorderLayout(10, 0));
      _textAndIconPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
      _textAndIconPanel.setBackground(new Color(222, 231, 255));

      _paintedLabel = new PaintedLabel();
      // A width of 35 holds the 15-pixel icon that PaintedLabel draws at x 10.
      _paintedLabel.setPreferredSize(new Dimension(35, 75));
      _textAndIconPanel.add(_paintedLabel, BorderLayout.WEST);

      /* Configuring JTextArea */
      _textArea.setLineWrap(true);
      _textArea.setWrapStyleWord(true);
      _textArea.setEditable(false);
      // Uses the same background as _textAndIconPanel, so the text area blends into the bordered
      // box.
      _textArea.setBackground(new Color(222, 231, 255));

      _textAndIconPanel.add(_textArea, BorderLayout.CENTER);

      /* MVPLabel for PrivilegeDescription. */
      _description.add(new MVPLabel("PrivilegeDescription"), BorderLayout.NORTH);

      _description.add(_textAndIconPanel, BorderLayout.CENTER);

      /* Adding this Panel to Layout. */
      gbc.gridy++;
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;
      add(_description, gbc);

      _choosePrivilege.addSelectionListener(this);

      /* Creating ListElem for taskIds. */
      _enumerator = TaskEnumerator.getInstance(_conduit);

      _enumAllTask = _enumerator.getTasks().elements();

      _taskIds = new ListElem();

      _allTaskList = new ArrayList(80);

      // Skips tasks whose "automaticaccess" value parses as true (case-insensitive "true"). A
      // missing key or any other value keeps the task.
      while (_enumAllTask.hasMoreElements())
      {
         Task task = (Task) (_enumAllTask.nextElement());

         /* Do not include any task that grants automatic access */

         if ((_mv.containsKey("Tasks." + task.getId() + ".automaticaccess") == false)
               || (new Boolean(_mv.getValue("Tasks." + task.getId() + ".automaticaccess")).booleanValue() == false))
         {
            _taskIds.add(task.getId());

            /* Populating _allTaskList with All Tasks. */
            _allTaskList.add(task);

            /* Populating _allPrivileges */
            _allPrivileges.put(task.getId(), task);
         }
      }

      /* Handle the NonTaskPrivileges. */
      try
      {
         // Adds privileges that have no task behind them. A MissingResourceException means none
         // are configured and skips this whole section. An icon that fails to load skips only that
         // entry.
         for (Enumeration e = _mv.getKeys("NonTaskPrivileges"); e.hasMoreElements();)
         {
            String privKey = ((String) e.nextElement());

            try
            {
               Task nonTask = new Task(privKey, _labels.getString(privKey),
                     new ImageIcon(ImageLoader.getImage(_mv.getValue("NonTaskPrivileges." + privKey + ".icon"))), true);

               _taskIds.add(nonTask.getId());

               _allTaskList.add(nonTask);

               _allPrivileges.put(nonTask.getId(), nonTask);
            }
            catch (IOException ioe)
            {
               System.err.println("Error loading icon for " + privKey + " in PrivilegePanel");

               // Skip the task if there is an IO exception.
            }
         }
      }
      catch (MissingResourceException mre)
      {
         // Ignore.
      }

      setPreferredSize(new Dimension(675, 350));
   }

   /**
    * Rebuilds the list contents. In Edit mode the current privileges of the account or group,
    * looked up among _taskIds, form the right list and the baseline that synchronize compares
    * against. Any conduit failure leaves the right list empty.
    */
   public void initialize()
   {
      // Resetting the task lists.
      _groupTasks = new ArrayList(5);

      _allSelectedTask = new ArrayList();

      _tasksLeft = new ArrayList(80);

      try
      {
         if (_addOrEdit.equals("Add"))
         {
            if (_accountElement != null)
            {
               /* Adding Observers to Store Changes related to Groups and Privileges to Account. */
               _conduit.addObserver(_accountElement, "addGroup", this);

               _conduit.addObserver(_accountElement, "removeGroup", this);

               _conduit.addObserver(_accountElement, "addPrivilege", this);

               _conduit.addObserver(_accountElement, "removePrivilege", this);
            }
            else
            {
               /* Adding Observers to Store Changes to Privileges related to Group. */
               if (_accountsOrGroups.equals("group") && (_groupElement != null))
               {
                  _conduit.addObserver(_groupElement, "addPrivilege", this);

                  _conduit.addObserver(_groupElement, "removePrivilege", this);
               }
            }
         }
         else if (_addOrEdit.equals("Edit"))
         {
            if (_accountsOrGroups.equals("account"))
            {
               for (Enumeration e = ((MapElem) (_conduit.callMethod(_accountElement, "getPrivileges", _taskIds)))
                     .getChildNames(); e.hasMoreElements();)
               {
                  _allAccountsTask.add(_allPrivileges.get(e.nextElement()));
               }

               // _allSelectedTask and _allAccountsTask are the same list object here.
               _allSelectedTask = _allAccountsTask;
            }
            else if (_accountsOrGroups.equals("group"))
            {
               _allGroupsTask = new ArrayList();

               for (Enumeration e = ((MapElem) (_conduit.callMethod(_groupElement, "getPrivileges", _taskIds)))
                     .getChildNames(); e.hasMoreElements();)
               {
                  Task task = (Task) _allPrivileges.get(e.nextElement());

                  _allGroupsTask.add(task);
               }

               _allSelectedTask = _allGroupsTask;

               /* Adding Observers to Store Changes to Group Privileges. */
               if (_groupElement != null)
               {
                  _conduit.addObserver(_groupElement, "addPrivilege", this);

                  _conduit.addObserver(_groupElement, "removePrivilege", this);
               }
            }
         }
      }
      catch (OutputConduitException oce)
      {}

      /* Adding Tasks present in _allTaskList and not in _allSelectedTask to _tasksLeft. */
      for (int i = 0; i < _allTaskList.size(); i++)
      {
         // The left list gets every task not already selected, so each task starts on exactly one
         // side.
         if (!_allSelectedTask.contains(_allTaskList.get(i)))
         {
            _tasksLeft.add(_allTaskList.get(i));
         }
      }

      /* Listen for task changes once Privilege Panel is initialized. */
      _enumerator.addListener(this);

      /* Adding to ListPickPanel. */
      addTaskList(_tasksLeft, "Left");

      addTaskList(_allSelectedTask, "Right");

      _enumAllTask = _enumerator.getTasks().elements();
   }

   /**
    * Expects "group" and/or "PreviousGroup" in the map, where "None" means no group. Both groups'
    * privileges are looked up only among _taskIds.
    */
   public void refresh(Map hash)
   {
      /* Update data for AssociatedGroup in "_hash." */
      _hash = hash;

      String previousGroup = null;

      /* Lists to store Group / PreviousGroup Task Elements. */
      List newGroupTasks = new ArrayList();

      List previousGroupTasks = new ArrayList();

      try
      {
         if (_hash.containsKey("group"))
         {
            final String oldGroup = _groupAssociation;

            _groupAssociation = (String) _hash.get("group");

            if ((oldGroup != null) && !oldGroup.equals("None") && !oldGroup.equals(_groupAssociation))
            {
               _conduit.post(_threadId, new Runnable()
               {
                  public void run()
                  {
                     RemoveObserverAdapter adapter = new RemoveObserverAdapter();

                     _conduit.removeObserver(oldGroup, "addPrivilege", PrivilegePanel.this, adapter);

                     _conduit.removeObserver(oldGroup, "removePrivilege", PrivilegePanel.this, adapter);
                  }
               });
            }

            if (!_groupAssociation.equals("None"))
            {
               for (Enumeration e = (_conduit.callMethod(_groupAssociation, "getPrivileges", _taskIds)).getChildNames(); e
                     .hasMoreElements();)
               {
                  newGroupTasks.add((Task) _allPrivileges.get(e.nextElement()));
               }

               // Sends removeGroup and then addGroup for the current group, so the group observers
               // follow the association. These calls only take effect when _accountElement
               // matches.
               event(_accountElement, "removeGroup", new StringElem(_groupAssociation));

               event(_accountElement, "addGroup", new StringElem(_groupAssociation));
            }
         }

         if (_hash.containsKey("PreviousGroup"))
         {
            previousGroup = (String) _hash.get("PreviousGroup");

            if (!previousGroup.equals("None"))
            {
               for (Enumeration e = (_conduit.callMethod(previousGroup, "getPrivileges", _taskIds)).getChildNames(); e
                     .hasMoreElements();)
               {
                  previousGroupTasks.add((Task) _allPrivileges.get(e.nextElement()));
               }
            }
         }
      }
      catch (MethodException me)
      {
         System.out.println(" Method Exception !! ");

         return;
      }

      // Chooses how to move tasks between the lists. If either group is unknown, only the new
      // group's tasks move right. If the group changed, the previous group's tasks go back left,
      // and the new group's tasks move right unless the account already holds them. If the group
      // is the same, nothing moves.
      if ((previousGroup == null) || (_groupAssociation == null))
      {
         for (int i = 0; i < newGroupTasks.size(); i++)
         {
            // removeTask and addTaskList both queue work with SwingUtilities.invokeLater, which
            // runs tasks in order. Each removal therefore happens before the later addition, and
            // no task ends up on both sides.
            removeTask((Task) (newGroupTasks.get(i)));
         }

         if (newGroupTasks.size() > 0)
         {
            addTaskList(newGroupTasks, "Right");
         }
      }
      else if (!previousGroup.equals(_groupAssociation))
      {
         for (int i = 0; i < previousGroupTasks.size(); i++)
         {
            removeTask((Task) (previousGroupTasks.get(i)));
         }

         if (previousGroupTasks.size() > 0)
         {
            addTaskList(previousGroupTasks, "Left");
         }

         if (newGroupTasks.size() > 0)
         {
            List tasksToAdd = new ArrayList();

            /* Such tasks should not be added as already there existing as an account privilege. */
            for (int i = 0; i < newGroupTasks.size(); i++)
            {
               // Tasks that are already account privileges stay where they are instead of being
               // moved to the right list again.
               if ((_allAccountsTask != null) && !_allAccountsTask.contains(newGroupTasks.get(i)))
               {
                  tasksToAdd.add(newGroupTasks.get(i));
               }
            }

            for (int i = 0; i < tasksToAdd.size(); i++)
            {
               removeTask((Task) (tasksToAdd.get(i)));
            }

            addTaskList(tasksToAdd, "Right");
         }
      }

      // _groupTasks controls both the grayed "AccessibleViaGroup" rendering and the exclusion of
      // group tasks in synchronize.
      _groupTasks = newGroupTasks;

      _choosePrivilege.setCustomizableTasks(new Vector(_groupTasks));
   }

   /**
    * Builds the add/remove privilege changes into _privilegePanelHash. The right list is read
    * here, on the calling thread. The maps are filled later inside runnables posted to the
    * conduit, so getPrivilegePanelData returns an incomplete map until those runnables have run.
    */
   public void synchronize(SynchronizationListener sliToNotify)
   {
      /* HashMap ( key, value ), where 'key' is "addPrivileges / removePrivileges" and 'value' is the MapElem / ListElem of Tasks. */
      _privilegePanelHash = new HashMap();

      /* getting a List of all Tasks in Right Side. */
      final List currentRightList = _choosePrivilege.getRightListContents();

      if (_accountsOrGroups.equals("account"))
      {
         /* List to hold Account's tasks. eliminating group tasks from the tasks list( right side tasks in List Pick Panel ). */
         final List currentAccountsTask = new ArrayList();

         for (int i = 0; i < currentRightList.size(); i++)
         {
            // Tasks granted through the group are left out, so an account stores only the
            // privileges chosen for it directly.
            if (!_groupTasks.contains(currentRightList.get(i)))
            {
               currentAccountsTask.add(currentRightList.get(i));
            }
         }

         _conduit.post(new Runnable()
         {
            public void run()
            {
               /* If Account data is inputted for the first time. */
               if (_addOrEdit.equals("Add"))
               {
                  // Add writes every selected task under "addPrivileges" and no "removePrivileges"
                  // key. Edit writes the difference from the baseline instead: with a baseline of
                  // {A, B} and a right list of {B, C}, "removePrivileges" gets [A] and
                  // "addPrivileges" gets {C}.
                  MapElem accountTaskElem = new MapElem();

                  for (int j = 0; j < currentAccountsTask.size(); j++)
                  {
                     accountTaskElem.addChild(((Task) (currentAccountsTask.get(j))).getId(), new MapElem());
                  }

                  _privilegePanelHash.put("addPrivileges", accountTaskElem);
               }
               else
               {
                  /* If Account data is not inputted for the first time. */

                  /* Get List of All Privileges to be removed. */
                  ListElem removeTasks = new ListElem();

                  for (int j = 0; j < _allAccountsTask.size(); j++)
                  {
                     if (!currentAccountsTask.contains(_allAccountsTask.get(j)))
                     {
                        removeTasks.add(((Task) (_allAccountsTask.get(j))).getId());
                     }
                  }

                  /* Update List of All Privileges to be removed in "_privilegePanelHash." */
                  _privilegePanelHash.put("removePrivileges", removeTasks);

                  /* Get Map of All Privileges to be Added. */
                  MapElem addTasks = new MapElem();

                  for (int j = 0; j < currentAccountsTask.size(); j++)
                  {
                     if (!_allAccountsTask.contains(currentAccountsTask.get(j)))
                     {
                        addTasks.addChild(((Task) (currentAccountsTask.get(j))).getId(), new MapElem());
                     }
                  }

                  /* Update Map of All Privileges to be Added in "_privilegePanelHash." */
                  _privilegePanelHash.put("addPrivileges", addTasks);
               }
            }
         });
      }
      else
      {
         _conduit.post(new Runnable()
         {
            public void run()
            {
               if (_addOrEdit.equals("Add"))
               {
                  MapElem groupTasksElem = new MapElem();

                  // For a group, every task on the right list counts, because group tasks are not
                  // excluded here.
                  for (int j = 0; j < currentRightList.size(); j++)
                  {
                     groupTasksElem.addChild(((Task) (currentRightList.get(j))).getId(), new MapElem());
                  }

                  _privilegePanelHash.put("addPrivileges", groupTasksElem);

               }
               else
               {
                  /* Get List of All Privileges to be removed. */
                  ListElem removeTasks = new ListElem();

                  for (int j = 0; j < _allGroupsTask.size(); j++)
                  {
                     if (!currentRightList.contains(_allGroupsTask.get(j)))
                     {
                        removeTasks.add(((Task) (_allGroupsTask.get(j))).getId());
                     }
                  }

                  /* Update List of All Privileges to be removed in "_privilegePanelHash." */
                  _privilegePanelHash.put("removePrivileges", removeTasks);

                  /* Get Map of All Privileges to be Added. */
                  MapElem addTasks = new MapElem();

                  for (int j = 0; j < currentRightList.size(); j++)
                  {
                     if (!_allGroupsTask.contains(currentRightList.get(j)))
                     {
                        addTasks.addChild(((Task) (currentRightList.get(j))).getId(), new MapElem());
                     }
                  }

                  /* Update Map of All Privileges to be Added in "_privilegePanelHash." */
                  _privilegePanelHash.put("addPrivileges", addTasks);
               }
            }
         });
      }
   }

   /**
    * Detaches the panel's listeners. For an account, the last recorded group's observers are
    * removed in a posted runnable, so they are removed after work already queued on the conduit.
    */
   public void shutDown()
   {
      /* Adapter used when removing observers. */
      RemoveObserverAdapter adapter = new RemoveObserverAdapter();

      try
      {
         _enumerator.removeListener(this);
      }
      catch (NullPointerException npe)
      {}

      if (_addOrEdit.equals("Edit"))
      {
         _conduit.removeObserver(_targetElement, "addPrivilege", this, adapter);

         _conduit.removeObserver(_targetElement, "removePrivilege", this, adapter);
      }

      if (_accountsOrGroups.equals("account"))
      {
         _conduit.post(new Runnable()
         {
            public void run()
            {
               if ((_groupAssociation != null) && !_groupAssociation.equals("None"))
               {
                  _conduit.removeObserver(_groupAssociation, "addPrivilege", PrivilegePanel.this, adapter);

                  _conduit.removeObserver(_groupAssociation, "removePrivilege", PrivilegePanel.this, adapter);
               }
            }
         });
      }

      _choosePrivilege.removeSelectionListener(this);

      super.shutDown();
   }

   public void valueChanged(ListPickPanel sender, int pickedSide, ListSelectionEvent evt)
   {
      // Ignores intermediate events while a selection is still changing, so the description
      // updates once per completed selection.
      if (evt.getValueIsAdjusting() == false)
      {
         /* Side 1 is the left list. */
         Object selections[] = (pickedSide == 1) ? sender.getLeftList().getSelectedValues() : sender
               .getRightList().getSelectedValues();

         /* A description is shown only when exactly one privilege is selected. */
         if (selections.length == 1)
         {
            Task task = (Task) selections[0];

            String selectedTaskId = task.getId();

            String descrSuffix = "";

            // Custom tables, custom views and single application links share one description per
            // kind. The number that ends the id is stripped before the lookup, so an id
            // "CustomView12" uses "TaskDescr.CustomView". Ids starting with "ApplicationLink" that
            // end in "s" keep their full id.
            if (selectedTaskId.startsWith("CustomTable") || selectedTaskId.startsWith("CustomView")
                  || (selectedTaskId.startsWith("ApplicationLink") && !(selectedTaskId.endsWith("s"))))
            {
               descrSuffix = selectedTaskId.replaceFirst("^.*?([0-9]*)$", "$1");

               selectedTaskId = selectedTaskId.substring(0, selectedTaskId.length() - descrSuffix.length());
            }

            if (descrSuffix.length() > 0)
            {
               _paintStr = _labels.getString("TaskDescr." + selectedTaskId);
            }
            else
            {
               _paintStr = _labels.getString("TaskDescr." + selectedTaskId);
            }

            _paintStr2 = "";

            /* Getting Icon associated with Selected Task. */
            _paintIcon = task.getIcon();
         }
         /* If no privilege is selected. */
         else if (selections.length == 0)
         {
            _paintStr = "";

            _paintStr2 = "";

            _paintIcon = null;
         }
         else
         {
            // With several privileges highlighted, no icon is drawn and a message explains that
            // descriptions need exactly one selection.
            _paintStr = _labels.getString("YouHaveHighlightedMoreThanOnePrivileges") + _labels.getString(".") + " ";

            _paintStr2 = _labels.getString("PrivilegeDescriptionIsAvailableOnlyWhenOnePrivilegeIsHighlighted");

            _paintIcon = null;
         }

         /* Force Repaint of PaintedLabel. */
         javax.swing.SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               // Runs on the event thread after _paintStr, _paintStr2 and _paintIcon have been
               // set. PaintedLabel reads those fields when it repaints.
               _paintedLabel.repaint();

               _textArea.setText(_paintStr + _paintStr2);

               _textAndIconPanel.revalidate();
            }
         });
      }
   }

   public void valueChanged(ListSelectionEvent e)
   {}

   /**
    * Acts only on events for _accountElement. A posted addGroup switches observers only when a
    * group is already recorded and differs from the new one. removeGroup expects _groupAssociation
    * to be non-null and resets it to "None".
    */
   public void event(String element, String name, final Element data)
   {
      if ((element != null) && element.equals(_accountElement))
      {
         /* If event is to add a Group. */
         if (name.equals("addGroup"))
         {
            // Posted with this panel's _threadId, a random value from 0 to 9 fixed at
            // construction. The removeGroup branch uses the same id.
            _conduit.post(_threadId, new Runnable()
            {
               public void run()
               {
                  if ((_groupAssociation != null) && !_groupAssociation.equals(data.stringValue()))
                  {
                     _groupAssociation = data.stringValue();

                     if (!_groupAssociation.equals("None"))
                     {
                        try
                        {
                           /* We need to add observers to changes related to group here also. */
                           _conduit.addObserver(_groupAssociation, "addPrivilege", PrivilegePanel.this);

                           _conduit.addObserver(_groupAssociation, "removePrivilege", PrivilegePanel.this);
                        }
                        catch (OutputConduitException oce)
                        {}
                     }
                  }
               }
            });
         }

         /* If event is to remove a Group. */
         else if (name.equals("removeGroup"))
         {
            _conduit.post(_threadId, new Runnable()
            {
               public void run()
               {
                  if (!_groupAssociation.equals("None"))
                  {
                     RemoveObserverAdapter adapter = new RemoveObserverAdapter();

                     /* We need to remove observers to changes related to group here also. */
                     _conduit.removeObserver(_groupAssociation, "addPrivilege", PrivilegePanel.this, adapter);

                     _conduit.removeObserver(_groupAssociation, "removePrivilege", PrivilegePanel.this, adapter);

                     _groupAssociation = "None";
                  }
               }
            });
         }
      }
   }

   /**
    * Side must be "Left" or "Right", and any other value adds nothing. The list is read only when
    * the queued runnable runs, so callers must not change it afterward.
    */
   public void addTaskList(final List vectorTasks, String side)
   {
      if (side.equals("Left"))
      {
         /* Adding the tasks to the left list. */
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               for (int i = 0; i < vectorTasks.size(); i++)
               {
                  _choosePrivilege.addItemToLeft((vectorTasks.get(i)));
               }

            }
         });
      }

      else if (side.equals("Right"))
      {
         /* Adding the tasks to the right list. */
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               for (int i = 0; i < vectorTasks.size(); i++)
               {
                  _choosePrivilege.addItemToRight((vectorTasks.get(i)));
               }

            }
         });
      }
   }

   /**
    * Task listener callback. New tasks join the left list and are stored in _allPrivileges so
    * later id lookups resolve them.
    */
   public void addTask(Task taskM)
   {
      /* Add to AllPrivileges. */
      _allPrivileges.put(taskM.getId(), taskM);

      /* Adding the newly created task to the left side of the list pick panel. */
      _choosePrivilege.addItemToLeft(taskM);
   }

   /**
    * Replaces only the stored entry and leaves the list contents untouched.
    */
   public void updateTask(Task taskM)
   {
      /* Update to AllPrivileges. */
      _allPrivileges.put(taskM.getId(), taskM);
   }

   /**
    * Removes the task from whichever side holds it, checking the right list first.
    */
   public void removeTask(final Task taskM)
   {
      /* remove task from AllPrivileges. */
      if (_allPrivileges.containsKey(taskM))
      {
         _allPrivileges.remove(taskM.getId());
      }

      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            if (_choosePrivilege.rightListContains(taskM))
            {
               _choosePrivilege.removeItemFromRight(taskM);
            }
            else
            {
               _choosePrivilege.removeItemFromLeft(taskM);
            }
         }
      });
   }

   /**
    * Returns null until synchronize has run at least once.
    */
   HashMap getPrivilegePanelData()
   {
      return _privilegePanelHash;
   }

   /**
    * Label that paints the icon of the selected privilege.
    */
   class PaintedLabel extends JLabel
   {
      public PaintedLabel()
      {
         super();
      }

      protected void paintComponent(Graphics g)
      {
         super.paintComponent(g);

         // The icon is drawn only when both a description and an icon exist, scaled to 15 by 15 at
         // offset (10, 5).
         if ((_paintStr != null) && (_paintIcon != null))
         {
            g.drawImage(_paintIcon.getImage(), 10, 5, 15, 15, null);
         }
      }
   }

}
