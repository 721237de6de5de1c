package com.dranotia.markvision;

import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SortedLinkedList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MarkVision main menu bar.
 */
/*
* MarkVisionMenu builds its menus from the "Menu" keys of the MarkVision
* config resource and places a menu item for each accessible task at the
* position given by those keys.
*/
class MarkVisionMenu extends JMenuBar implements MVEventSource, TaskListener
{
   private static final Log LOG = LogFactory.getLog(MarkVisionMenu.class);
   //---------------------
   // Static Data Members
   //---------------------
   /** True on a 1.4.1 VM under Windows XP, where the menu backgrounds are set
       to the tool bar background. */
   private static final boolean MODIFY_MENU_BACKGROUND;
   /**
    * This is evaluated once, when the class loads. Both tests must hold: a java.vm.version
    * beginning "1.4.1" on an os.name containing "XP" sets the flag. Any other version or OS leaves
    * menu backgrounds untouched.
    */
   static
   {
      String vmVersion = System.getProperty("java.vm.version");

      String osName = System.getProperty("os.name");
      MODIFY_MENU_BACKGROUND = vmVersion.startsWith("1.4.1") && osName.indexOf("XP") != -1;
   }


   /** This menus config resource. */
   private static final ConfigResource MV_CONFIG =
      ConfigResourceManager.getConfigResource("MarkVision");

   /** This menus label resource. */
   private static final LabelResource LABELS =
      LabelResourceManager.getLabelResource("Label");

   /** The tab delimiter string. */
   private static final String TASK_DELIMITER = "\t";

   /** The newline delimiter string. */
   private static final String SUBTASK_DELIMITER = "\n";

   //-------------
   // Data Fields
   //-------------
   /** This menus event handler. */
   private MVEventHandler _handler = new MVEventHandler();

   /** The full list of tasks associated with this menu. */
   private VisualProxy _allTasksList;

   /** Hash table of the menu config keys and the associated resource keys. */
   private Map _menuKeys = new HashMap(20);

   /** Hash table of the pattern config keys and the associated resource keys. */
   private Map _patternMenuKeys = new HashMap(5);

   /** Hash table of each pattern task and a list of tasks that match that
      pattern. */
   private Map _patternTasks = new HashMap(5);

   /** A list of tasks currently in this menu. */
   private List _tasks = new ArrayList(125);

   /** This menus output conduit. */
   private OutputConduit _conduit;

   /** This menus task enumerator. */
   private TaskEnumerator _enumerator;


   //--------------
   // Constructors
   //--------------
   /**
    * Constructs the menu bar.
    * @param conduit The output conduit this menu uses to request visuals
    *                and tasks.
    */
   MarkVisionMenu(OutputConduit conduit)
   {
      // Set the internal data.
      _conduit = conduit;
      _enumerator = TaskEnumerator.getInstance(_conduit);

      // Initialize all the menu buttons.
      initialize();
   }

   /**
    * Initializes the menu bar.
    */
   private void initialize()
   {
      LOG.debug("initialize() - start");

      // Modify the menu background to match the tool bar.
      if (MODIFY_MENU_BACKGROUND)
         setBackground(UIManager.getColor("ToolBar.background"));

      // initialize also runs again on event 14. Removing everything and clearing the key maps
      // first keeps a rebuild from duplicating menus or keeping stale config keys.
      removeAll();

      _menuKeys.clear();
      _patternMenuKeys.clear();
      _patternTasks.clear();

      // Setup the MarkVision menu...
      JMenu markVisionMenu = new JMenu(LABELS.getString("MarkVision"));
      fixMenuBackground(markVisionMenu);

      // Section 0, placement 0 lets addMenuItem order config menus against this one. A config menu
      // at "0.0" with a different label is inserted before it.
      markVisionMenu.putClientProperty("section", new Integer(0));
      markVisionMenu.putClientProperty("placement", new Integer(0));

      AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("MarkVision",
            true, markVisionMenu);

      JMenuItem exitMenuItem = new JMenuItem(LABELS.getString("Exit"));
      // Section 100 keeps Exit below task items with a lower section in this menu. addMenuItem
      // puts a separator between the two sections.
      exitMenuItem.putClientProperty("section", new Integer(100));
      exitMenuItem.putClientProperty("placement", new Integer(0));

      AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("Exit", true, exitMenuItem);

      exitMenuItem.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            // The frame asks for confirmation before closing.
            ((MarkVisionFrame) getTopLevelAncestor()).confirmClose();
         }
      });
      markVisionMenu.add(exitMenuItem);

      // This puts the MarkVision menu in the JMenuBar.
      add(markVisionMenu);

      // Notify if a new task is selected in the full task list.
      _allTasksList = _conduit.requestVisualProxy("markvision.MarkVisionTaskList");
      // Event 1 is wired both ways: the task list's selections reach this menu, and event 1 raised
      // here is passed on to the list.
      _allTasksList.registerForEvent(MVEventListener.EVENT_OPEN, this);
      registerForEvent(MVEventListener.EVENT_OPEN, _allTasksList);

      // Put the task list in a right aligned panel.
      JPanel applyFlow = new JPanel();
      applyFlow.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));
      // The panel stays the last component of the bar. addMenuItem inserts every later menu in
      // front of it.
      applyFlow.add((Component) _allTasksList);
      add(applyFlow);

      // Setup the static menu buttons.
      getMenuKeys("Menu", "");

      // Each pattern starts with a "None" placeholder whose id is the pattern plus "None".
      // addMenuItem shows it disabled, and its menu exists before any matching task arrives.
      for (Iterator i = _patternMenuKeys.keySet().iterator(); i.hasNext(); )
      {
         String title = (String) i.next();
         _patternTasks.put(title, new LinkedList());
         addMenuItem(new Task(title + "None", LABELS.getString("None"), null, true));
      }

      // Listen for added/removed tasks.
      _enumerator.addListener(this);

      // Add all tasks that are already in the enumerator.
      Enumeration finds = _enumerator.getTasks().elements();

      // The listener is registered before this walk, so a task arriving in between can reach
      // updateTask twice. The second call replaces the item instead of adding another.
      while (finds.hasMoreElements())
      {
         addTask((Task)finds.nextElement());
      }
      LOG.debug("initialize() - end");
   }

   //----------------------------
   // Private Member Functions
   //----------------------------

   /**
    * Sets the background of the specified menu to the tool bar background
    * when needed.
    */
   private void fixMenuBackground(JMenuItem menu)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("fixMenuBackground(menu = " + menu.getText() + ") - start");
      }

      if (MODIFY_MENU_BACKGROUND)
         menu.setBackground(UIManager.getColor("ToolBar.background"));

      if (LOG.isTraceEnabled())
      {
         LOG.debug("fixMenuBackground() - end");
      }
   }

   /**
    * Adds a single task to the menu.
    * @param t The task to add to the menu.
    */
   public void addTask(Task t)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("addTask(task = " + t + ") - start");
      }

      updateTask(t);

      if (LOG.isTraceEnabled())
      {
         LOG.debug("addTask() - end");
      }
   }

   /**
    * Notifies this menu that an event has occurred.
    * @param source The source of the event.
    * @param attachment An attached object.
    * @param eventID The event ID.
    * @return True if the event was handled, false otherwise.
    */
   public boolean eventOccurred(Object source, Object attachment, int eventID)
   {

      // Only events the handler accepts return true, and event 14 also rebuilds the whole bar.
      // invokeLater keeps the rebuild on the Swing event thread.
      if (_handler.eventOccurred(source, attachment, eventID))
      {
         // Rebuild the menus for this event.
         if (eventID == MVEventListener.EVENT_REFRESH_RESOURCES)
         {
            SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     initialize();
                     invalidate();
                     repaint();
                  }
               });
         }
         return true;
      }

      // Events the handler does not take go to the task list, and false is returned whatever the
      // list does with them.
      _allTasksList.eventOccurred(source, attachment, eventID);
      return false;
   }

   /**
    * Registers the specified listener so it can listen for the specified
    * event.
    * @param eventID The ID of the event listened for.
    * @param listener The object that is interested in the event.
    */
   public void registerForEvent(int eventID, MVEventListener listener)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("registerForEvent(event = " + eventID + ", listener = " + listener + ") - start");
      }

      _handler.registerForEvent(eventID, listener);

      if (LOG.isTraceEnabled())
      {
         LOG.debug("registerForEvent() - end");
      }
   }

   /**
    * Removes the task from the menu.
    * @param t The task to remove from the menu.
    */
   public void removeTask(final Task t)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("removeTask(task = " + t + ") - start");
      }

      // If the task menu item is not deactivated, then remove it.
      if (t.isAccessible())
      {
         SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  if (LOG.isTraceEnabled())
                  {
                     LOG.debug("run() - start");
                  }

                  // Remove the menu item.
                  removeMenuItem(t);

                  // If the removed task was the currently selected task.
                  if (((MarkVisionTaskList) _allTasksList).getSelectedItem().equals(t))
                  {
                     // Trigger a change of home task.
                     eventOccurred(this, "HomeTask", MVEventListener.EVENT_OPEN);
                  }

                  // Remove the task from the task listing.
                  _tasks.remove(t);
                  if (LOG.isTraceEnabled())
                  {
                     LOG.debug("run() - end");
                  }
               }
            });
      }
      if (LOG.isTraceEnabled())
      {
         LOG.debug("removeTask() - end");
      }
   }
   /**
    * Deregisters the specified listener for a specific event.
    * @param eventID The ID of the event listened for.
    * @param listener The object that is interested in the event.
    */
   public void unregisterForEvent(int eventID, MVEventListener listener)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("unregisterForEvent(event = " + eventID + ", listener = " + listener + ") - start");
      }

      _handler.unregisterForEvent(eventID, listener);

      if (LOG.isTraceEnabled())
      {
         LOG.debug("unregisterForEvent() - end");
      }
   }
   /**
    * Adds the menu item for the task, or replaces it if it is already there.
    * @param t The task to update.
    */
   public void updateTask(final Task t)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("updateTask(task = " + t + ") - start");
      }

      // If the task menu item is activated, then update the menu item.
      if (t.isAccessible())
      {
         SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  if (LOG.isTraceEnabled())
                  {
                     LOG.debug("run() - start");
                  }

                  // This runs on the Swing event thread, so the lookup sees every add or remove
                  // queued earlier, matched through Task.equals. An existing item is removed and
                  // rebuilt so that a changed title, icon or position takes effect.
                  int taskIndex = _tasks.indexOf(t);

                  // If this task has not been added to the menu yet, then add it.
                  if (taskIndex == -1)
                  {
                     addMenuItem(t);
                  }

                  // Else the task exists in the menu already so replace it.
                  else
                  {
                     removeMenuItem(t);
                     addMenuItem(t);
                  }
                  if (LOG.isTraceEnabled())
                  {
                     LOG.debug("run() - end");
                  }
               }
            });
      }
      if (LOG.isTraceEnabled())
      {
         LOG.debug("updateTask() - end");
      }
   }

   /**
    * Adds a menu item for the specified task to the menu bar. The task is
    * placed in the menu based on the menu placement value.
    * @param t The task to add to the menu bar.
    */
   private void addMenuItem(Task t)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("addMenuItem(task = " + t + ") - start");
      }

      String menuKey = null;
      JMenuItem menuItem = null;
      boolean enabled = true;

      // A menu key holds one tab-separated token per menu level, each "section.placement\nkey". A
      // task below File could map to "0.0\nFile\t0.0\nOpen".
      if (_menuKeys.containsKey(t.getId()))
         menuKey = (String) _menuKeys.get(t.getId());

      // If this is a visual task, append  "..." to the end of its label.
      String provider = "";

      try
      {
         provider = MV_CONFIG.getValue("Tasks." + t.getId() + ".provider");
      }

      catch (MissingResourceException ignored)
      {
      }

      // Tasks whose provider ends in "TaskProvider", apart from the message and help providers,
      // get "..." on their last key. "\t0.0\nOpen" becomes "\t0.0\nOpen...", shown as the Open
      // label plus "...". Such tasks are never matched against patterns.
      if (provider.endsWith("TaskProvider") &&
          !provider.startsWith("MessageTaskProvider") &&
          !provider.startsWith("HelpTaskProvider"))
      {
         if (menuKey != null)
            menuKey += "...";
      }

      // Otherwise check whether the task fits a pattern.
      else
      {
         // Only tasks without a fixed menu key reach this loop, and the first pattern prefixing
         // the task id wins, in HashMap iteration order. Pattern coords end in "\n", so the task
         // title becomes the leaf key: "1.0\nViews\t0.2\n" plus "Summary".
         for (Iterator i = _patternMenuKeys.keySet().iterator(); i.hasNext() && menuKey == null; )
         {
            String title = (String) i.next();

            if (t.getId().startsWith(title))
            {
               menuKey = (String) _patternMenuKeys.get(title) + t.getTitle();
               LinkedList tasks = (LinkedList) _patternTasks.get(title);

               // Remove the "None" menu item. It isn't accessed by title and as such
               // can not be removed regularly.
               if (tasks.size() == 1 &&
                   ((Task) tasks.getFirst()).getId().equals(title + "None"))
               {
                  try
                  {
                     removeMenuItem((Task) tasks.getFirst());
                  }
                  catch (Exception ignored) {}
               }
               // The placeholder is dropped before the new task joins the list, so the list then
               // holds only real tasks.
               tasks.add(t);
               // enabled is false only for the placeholder itself.
               enabled = !t.getId().equals(title + "None");
            }
         }
      }

      // If the task has a menu position.
      if (menuKey != null)
      {
         // Get the menu positional values.
         StringTokenizer key = new StringTokenizer(menuKey, TASK_DELIMITER);
         // The first token picks the top-level menu, and the rest stay in key for the nested
         // addMenuItem. placement must contain a dot: "1.3" gives section 1 and priority 3, while
         // "13" makes substring throw.
         StringTokenizer details = new StringTokenizer(key.nextToken(), SUBTASK_DELIMITER);

         String placement = details.nextToken();
         String menuItemKey = details.nextToken();
         String menuItemTitle = LABELS.getString(menuItemKey);

         Integer section = new Integer(placement.substring(0, placement.indexOf(".")));
         Integer priority = new Integer(placement.substring(placement.indexOf(".") + 1));

         // Look for the proper menu to place the new menu item into.
         int i;
         // The bar's last component is the task list panel, hence the -1. The loop stops at the
         // first menu sorting at or after the new one, leaving i as the insertion index.
         for (i = 0; i < getMenuCount() - 1 && menuItem == null; i++)
         {
            JMenu menu = getMenu(i);
            Integer menuSection = (Integer) menu.getClientProperty("section");
            Integer menuPriority = (Integer) menu.getClientProperty("placement");

            // If this is the desired menu, then add a menu item.
            if (menuSection.equals(section) && menuPriority.equals(priority) && equalsExceptForMnemonic(menuItemTitle, menu.getText()))
            {
               // key has already lost its first token, so the nested call places only the
               // remaining levels.
               menuItem = addMenuItem(menu, key);
            }

            // If the new menu item is before this menu, then insert it.
            else if (section.intValue() < menuSection.intValue() ||
                     (section.equals(menuSection) &&
                      priority.intValue() <= menuPriority.intValue()))
            {
               break;
            }
         }

         // If the new menu item has a new menu, then make it.
         if (menuItem == null)
         {
            JMenu menu = new JMenu(menuItemTitle);
            fixMenuBackground(menu);

            menu.putClientProperty("section", section);
            menu.putClientProperty("placement", priority);

            AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(menuItemKey,
                  true, menu);

            // This puts the new menu in the JMenuBar.
            add(menu, i);
            revalidate();

            menuItem = addMenuItem(menu, key);
         }
      }
      // Add the new menu item to the menu bar.
      if (menuItem != null)
      {
         // removeMenuItem reads the item back from this entry. Tasks that get no menu position
         // never get an item and are not added to _tasks.
         t.put("menuItem", menuItem);
         menuItem.setIcon(t.getIcon());
         menuItem.setEnabled(enabled);

         menuItem.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               // Notify listeners that this task was selected.
               eventOccurred(MarkVisionMenu.this, t.getId(), MVEventListener.EVENT_OPEN);
            }
         });

         _tasks.add(t);
      }
      if (LOG.isTraceEnabled())
      {
         LOG.debug("addMenuItem() - end");
      }
   }

   /**
    * Compares the two Strings, string1 and string2, ignoring a mnemonic in
    * string2 written as one uppercase letter in parentheses.
    *
    * @param string1 First string
    * @param string2 Second string
    * @return boolean
    */
   private boolean equalsExceptForMnemonic(String string1, String string2)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("equalsExceptForHotKey(string1 = " + string1 + ", string2 = " + string2 + ") - start");
      }

      if (string1.equals(string2))
      {
         boolean returnboolean = true;
         if (LOG.isTraceEnabled())
         {
            LOG.debug("equalsExceptForHotKey() - end - return value = " + returnboolean);
         }

         return returnboolean;
      }

      // A mnemonic is exactly one uppercase letter in parentheses straight after the label. "File"
      // matches "File(F)" but not "File (F)" or "File(f)". Text after ")" is not checked, and a
      // "(" at index 0 never counts.
      int openparen = string2.indexOf('(');
      if (openparen < 1) // if no mnemonic return
      {
         return false;
      }

      int closeparen = string2.indexOf(')');
      if ((closeparen != -1) && (closeparen == openparen + 2) &&
          Character.isUpperCase(string2.charAt(openparen + 1)) &&
          string1.equals(string2.substring(0, openparen)))
         return true; // Hit a two char paren mnemonic!

      if (LOG.isTraceEnabled())
      {
         LOG.debug("equalsExceptForHotKey() - end - return value = false");
      }

      return false;
   }

   /**
    * Removes the menu item for the specified task from the menu.
    * @param t The task to remove from the menu bar.
    */
   private void removeMenuItem(Task t)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("removeMenuItem(task = " + t + ") - start");
      }
      JMenuItem menuItem = (JMenuItem) t.get("menuItem");

      // Pattern bookkeeping applies only to tasks without a fixed menu key. The placeholder is
      // added back before the old item leaves the menu, so the submenu still holds an item at that
      // point. Removing the placeholder itself never re-adds one.
      if (!_menuKeys.containsKey(t.getId()))
      {
         for (Iterator i = _patternMenuKeys.keySet().iterator(); i.hasNext(); )
         {
            String title = (String) i.next();

            if (t.getId().startsWith(title))
            {
               // Remove the menu item from the pattern tasks list.
               LinkedList tasks = (LinkedList) _patternTasks.get(title);
               tasks.remove(t);

               // If this was the last pattern task in this menu, then add the "None" item.
               if (!t.getId().equals(title + "None") && tasks.size() == 0)
               {
                  addMenuItem(new Task(title + "None", LABELS.getString("None"), null, true));
               }
            }
         }
      }
      // Remove the menu item.
      JPopupMenu menu;
      do
      {
         menu = (JPopupMenu) menuItem.getAccessibleContext().getAccessibleParent();

         if (menu != null)
         {
            // Remove any separators on either side of the menu item.
            for (int i = 0; i < menu.getComponentCount(); i++)
            {
               if (menu.getComponent(i) == menuItem)
               {
                  // Separators change only when the item sits between separators or menu edges on
                  // both sides.
                  if ((i == 0 || menu.getComponent(i - 1) instanceof JSeparator) &&
                      (i == menu.getComponentCount() - 1 ||
                       menu.getComponent(i + 1) instanceof JSeparator))
                  {
                     if (i > 0)
                        menu.remove(i - 1);

                     else if (i < menu.getComponentCount() - 1)
                        menu.remove(i + 1);
                  }
                  break;
               }
            }

            menu.remove(menuItem);
         }
      }
      while (menu != null && menu.getComponentCount() == 0);
      if (LOG.isTraceEnabled())
      {
         LOG.debug("removeMenuItem() - end");
      }
   }

   /**
    * Removes the listener from the task enumerator.
    */
   void shutDown()
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("shutDown() - start");
      }

      // Existing menu items stay; only later task additions and removals stop reaching this menu.
      _enumerator.removeListener(this);
      _allTasksList.shutDown();
      if (LOG.isTraceEnabled())
      {
         LOG.debug("shutDown() - end");
      }
   }

   /**
    * Adds the specified menu item into the specified menu.
    * @param menu The menu to add the menu item into.
    * @param key The task placement information.
    */
   private JMenuItem addMenuItem(JMenu menu, StringTokenizer key)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("addMenuItem(menu = " + menu.getText() + ", tokens = " + key + ") - start");
      }
      // Get the menu positional values.
      StringTokenizer details = new StringTokenizer(key.nextToken(), SUBTASK_DELIMITER);

      String placement = details.nextToken();
      String title = details.nextToken();

      // If this task can pop up a window, make the window has "..." at the end of its name.
      JMenuItem menuItem;

      String menuItemKey = title;
      // A key ending in "..." is looked up without the dots and shown with them. menuItemKey keeps
      // the key without the dots.
      int hasMoreText = title.indexOf("...");

      if (hasMoreText != -1)
      {
         title = title.substring(0, hasMoreText);
         menuItemKey = title;
         title = LABELS.getString(title) + "...";
      }

      // Else don't add any text.
      else
      {
         String menuString = menu.getText();

         // If the menu is a dynamic menu, then get what it has inside it.
         if (menuString.equals(LABELS.getString("CustomTables")) ||
             menuString.equals(LABELS.getString("CustomViews")) ||
             menuString.equals(LABELS.getString("ApplicationLinks")) ||
             menuString.substring(0, menuString.length() - 3).equals(LABELS.getString("CustomTables")) ||
             menuString.substring(0, menuString.length() - 3).equals(LABELS.getString("CustomViews")) ||
             menuString.substring(0, menuString.length() - 3).equals(LABELS.getString("ApplicationLinks")))
         {
            title = menuItemKey;
         }

         // Else this is a static menu.
         else
         {
            title = LABELS.getString(title);
         }
      }
      Integer section = new Integer(placement.substring(0, placement.indexOf(".")));
      Integer priority = new Integer(placement.substring(placement.indexOf(".") + 1));

      // Set up the insertion position and items to compare with for adding the item.
      Integer last = section;
      Integer next = section;

      int tokenIndex;
      boolean needSeparator = true;
      Component[] menus = menu.getMenuComponents();
      // Look for the proper position to place the new menu item into.
      for (tokenIndex = 0; tokenIndex < menus.length; tokenIndex++)
      {
         // If this item is a separator, then check whether it ends the new item's section.
         if (menus[tokenIndex] instanceof JSeparator)
         {
            // A separator ends the current section. If the new item's section is not above the
            // last item passed, the item goes before the separator.
            if (section.intValue() <= last.intValue())
            {
               break;
            }

            // A separator already precedes the next item.
            needSeparator = false;
         }

         // This item is a menu item.
         else
         {
            // Check each item to see if the new item has a higher priority over them.
            JMenuItem item = (JMenuItem) menus[tokenIndex];

            // Find the current section/placement values.
            Integer menuSection = (Integer) item.getClientProperty("section");
            Integer menuPriority = (Integer) item.getClientProperty("placement");

            // If they both equal those of the new menu item.
            if (menuSection.equals(section) && menuPriority.equals(priority) &&
                equalsExceptForMnemonic(title, item.getText()))
            {
               // Then recurse through all of the inner menus till we get to a leaf.
               try
               {
                  // A same-key entry that is a submenu takes the rest of the path. A plain item
                  // throws ClassCastException, and the scan goes on past it.
                  JMenuItem result = addMenuItem((JMenu) item, key);

                  if (LOG.isTraceEnabled())
                  {
                     LOG.debug("addMenuItem() - end - return value = " + result.getText());
                  }

                  return result;
               }
               catch (ClassCastException ignored) {}
            }

            // If the new tab has a lower priority (larger number) than this one.
            else if (section.intValue() < menuSection.intValue() ||
                     (section.equals(menuSection) && (priority.intValue() < menuPriority.intValue() ||
                                                      (priority.intValue() == menuPriority.intValue() &&
               SortedLinkedList.compare(title, item.getText(), true) < 0))))
            {
               next = menuSection;
               break;
            }
            last = menuSection;
            needSeparator = true;
         }
      }
      // If this is a different section of the menu (and not before the first separator).
      if (needSeparator && section.intValue() > last.intValue())
         menu.insertSeparator(tokenIndex++);

      // If a later section follows, separate it from the new item.
      if (next.intValue() > section.intValue())
         menu.insertSeparator(tokenIndex);

      // If the menu item has more levels to it.
      if (key.hasMoreTokens())
      {
         // Create a new submenu and place it.
         TightMenu menuItemSub = new TightMenu(title);

         menuItemSub.putClientProperty("section", section);
         menuItemSub.putClientProperty("placement", priority);

         AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(menuItemKey,
               true, menuItemSub);

         menu.insert(menuItemSub, tokenIndex++);

         // Add the specified menu item to the newly placed menu item.
         JMenuItem result = addMenuItem(menuItemSub, key);

         if (LOG.isTraceEnabled())
         {
            LOG.debug("addMenuItem() - end - return value = " + result.getText());
         }

         return result;
      }

      // Add the new menu item.
      else
      {
         // Create a new menu item and place it.
         menuItem = new JMenuItem(title);

         // Later scans read section and placement back from every item and submenu and compare
         // them, so both must be set.
         menuItem.putClientProperty("section", section);
         menuItem.putClientProperty("placement", priority);

         AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo(menuItemKey,
               true, menuItem);

         menu.insert(menuItem, tokenIndex++);

         if (LOG.isTraceEnabled())
         {
            LOG.debug("addMenuItem() - end - return value = " + menuItem.getText());
         }

         return menuItem;
      }
   }

   /**
    * Recursively looks through the config properties and finds all the menu
    * keys. The keys are found by depth and order through the properties.
    * @param lookup The first part of the property to lookup.
    * @param menuCoords The menu coords where the key is going to be placed.
    */
   private void getMenuKeys(String lookup, String menuCoords)
   {
      if (LOG.isTraceEnabled())
      {
         LOG.debug("getMenuKeys(lookupKey = " + lookup + ", menuKey = " + menuCoords + ") - start");
      }

      // section counts the Separator keys at this level, and placement counts the other keys since
      // the last separator. File, Separator1, Help give File "0.0" and Help "1.0".
      int section = 0;
      int placement = 0;

      // Loop through all properties under the lookup key.
      for (Enumeration keys = MV_CONFIG.getKeys(lookup); keys.hasMoreElements(); )
      {
         // Get the current key.
         String key = (String) keys.nextElement();

         // Found a new section.
         if (key.startsWith("Separator"))
         {
            section++;
            placement = 0;
         }

         // If the key is a pattern key.
         else if (key.equals("*"))
         {
            // Get the real value for the position to be updated.
            String target = MV_CONFIG.getValue(lookup + "." + key);

            // Add the current menu position to the value.
            _patternMenuKeys.put(target, menuCoords +
                                 (menuCoords.length() > 0 ? TASK_DELIMITER : "") +
                                 String.valueOf(section) + "." +
                                 String.valueOf(placement) + SUBTASK_DELIMITER);
         }
         // Append to the menu coords.
         else
         {
            String coords = "";
            String position = "";

            // See if we can get the current menu items position.
            try
            {
               // A "Tasks.<key>.position" entry overrides the counted position: "2.5" gives
               // "\t2.5\nOpen". The counters still advance.
               position = MV_CONFIG.getValue("Tasks." + key + ".position");

               coords = menuCoords + (menuCoords.length() > 0 ? TASK_DELIMITER : "") +
                        position + SUBTASK_DELIMITER + key;
            }
            // Trap exceptions on bad menu coords.
            catch (Exception ignored) {}

            // If the current item did not have a position in it, the make one.
            if (coords == "")
            {
               coords = menuCoords + (menuCoords.length() > 0 ? TASK_DELIMITER : "") +
                        String.valueOf(section) + "." +
                        String.valueOf(placement) + SUBTASK_DELIMITER + key;
            }

            // If this this is a menu and not a leaf.
            try
            {
               // Get the value search for trying to get the leaf.
               String target = MV_CONFIG.getValue(lookup + "." + key);

               // Found the leaf of the menu.
               _menuKeys.put(target, coords);
            }

            catch (MissingResourceException ignored)
            {
               getMenuKeys(lookup + "." + key, coords);
            }
            placement++;
         }
      }
      if (LOG.isTraceEnabled())
      {
         LOG.debug("getMenuKeys() - end");
      }
   }

   /**
    * Submenu whose popup is sized to fit the text of its menu items.
    */
   private class TightMenu extends JMenu
   {
      private TightMenu(String title)
      {
         super(title);
      }

      /**
       * Overriden method to calculate the specified menu size based on graphic
       * size of the individual menu items inside the specified menu.
       * @return The menu thats popped up by this menu.
       */
      @Override
      public JPopupMenu getPopupMenu()
      {
         // The size is recomputed on every call. Width is the widest item text plus its icon,
         // popup and border insets, and 55 pixels. Height adds each item's text height plus those
         // insets: two 15-pixel items with 6 pixels of vertical insets give 2 × 21 = 42.
         JPopupMenu p = super.getPopupMenu();
         Insets popInsets = p.getInsets();
         MenuElement[] menuItems = p.getSubElements();

         int maxWidth = 0;
         int sumHeight = 0;

         // Determine the collective width and height by figuring out the total
         // dimensions used by all the menu items.
         for (int i = 0; i < menuItems.length; i++)
         {
            if (menuItems[i] instanceof JMenuItem)
            {
               try
               {
                  JMenuItem item = (JMenuItem) menuItems[i];
                  Font itemFont = item.getFont();
                  FontMetrics itemFontMetrics = item.getToolkit().getFontMetrics(itemFont);
                  int widthAdj = (int) itemFontMetrics.getStringBounds(item.getText(), TightMenu.this.getGraphics()).getWidth();
                  int heightAdj = (int) itemFontMetrics.getStringBounds(item.getText(), TightMenu.this.getGraphics()).getHeight();

                  if (item.getIcon() != null)
                  {
                     widthAdj += item.getIcon().getIconWidth();
                  }

                  Insets borderInsets = p.getBorder().getBorderInsets(p);

                  widthAdj += popInsets.left + popInsets.right + borderInsets.left + borderInsets.right + 55;
                  heightAdj += popInsets.top + popInsets.bottom + borderInsets.top + borderInsets.bottom;
                  maxWidth = Math.max(widthAdj, maxWidth);
                  sumHeight += heightAdj;
               }
               catch (NullPointerException ignored) {}
            }
         }

         // Update the popup size.
         if (maxWidth > 0 && sumHeight > 0)
         {
            p.setPreferredSize(new Dimension(maxWidth, sumHeight));
         }
         return p;
      }
   }
}
