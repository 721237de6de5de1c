/*
 * Builds a home screen panel with four task quadrants in a 2x2 grid, an optional banner with the
 * server's device count, and a "how do I" combo box that opens help URLs. initialize must run
 * after construction: it subscribes to the task enumerator, loads the saved quadrant layout from
 * the server through the conduit (storing defaults when none exists), checks a privilege, then
 * adds the device banner. Layout changes arrive through event, which passes each quadrant its
 * title and ordered task-id list; each Quadrant rebuilds its icon and link rows on the Swing event
 * thread. Clicking a row sends the task id as an action command to actionPerformed, which launches
 * it through the shared TaskLauncher. shutDown removes the observers and listener that initialize
 * registered.
 */
package com.dranotia.markvision.tasks.home;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskLaunchManager;
import com.dranotia.markvision.taskprovision.TaskLauncher;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.markvision.taskprovision.URLLauncher;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.ScrollablePanel;
import com.dranotia.util.WrappedFlowLayout;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Panel that acts as listener in three roles: server events (event), task catalogue changes
 * (addTask, removeTask, updateTask) and link clicks (actionPerformed). The quadrants and the FAQ
 * model are built in the constructor, but all server-backed state is filled in only by initialize.
 */
public class HomeTask extends MVPanel implements EventListener, TaskListener, ActionListener
{  
    // Common fonts.
    static Font BOLD_FONT   = FontFactory.getInstance().deriveFont(UIManager.getFont("Label.font"), Font.BOLD);
    /**
     * TITLE_FONT is derived from BOLD_FONT rather than from the raw label font, so it keeps the
     * bold style and only the 1f argument differs.
     */
    static Font TITLE_FONT  = FontFactory.getInstance().deriveFont(BOLD_FONT, 1f);
    static Font SMALL_FONT  = FontFactory.getInstance().deriveFont(UIManager.getFont("Label.font"), -1f);

    // Common icon.
    static ImageIcon _icon;

    // Task launch manager.
    static TaskLauncher _taskLauncher;

    // Reference to mv properties file.
    ConfigResource _mv = ConfigResourceManager.getConfigResource("MarkVision");

    // Persistent server object.
    String _persistentData;

    // Reference to folders cse object.
    String _rootFolder;

    // The Quadrants.
    Quadrant[] _quadrants = new Quadrant[] { new Quadrant(), new Quadrant(), new Quadrant(), new Quadrant() };

    // Number of devices label.
    JLabel _numberDevices;
    
    // The task enumerator.
    TaskEnumerator _enumerator;

    // The FAQ combo box.
    MVPComboBox _howDoIComboBox = new MVPComboBox();

    // Load the FAQ icon.
    static
    {
        // Runs once per class load. On IOException _icon stays null and the constructor still
        // builds the FAQ label with that null icon.
        try
        {
            _icon = new ImageIcon(ImageLoader.getImage("/graphics/faq.gif"));
        }
        catch(IOException e)
        {
            System.err.println("Error loading FAQ icon: " + e.getMessage());
        }
    }

    // Public constructor.
    public HomeTask(OutputConduit conduit)
    {
        // Sets up the conduit, which initialize, event and onGo use for every server call.
        super(conduit);

        // Get the task launcher reference.
        _taskLauncher = TaskLaunchManager.getTaskLauncher();

        setBackground(Color.white);
        setLayout(new BorderLayout());

        // Center panel.
        JPanel centerPanel = new JPanel();
        centerPanel.setBackground(Color.white);
        // Two rows of two cells, with 10 pixels between columns and 20 between rows. Quadrants are
        // added in array order, so index j in the saved layout list maps to cell j: 0 and 1 on
        // top, 2 and 3 below.
        centerPanel.setLayout(new GridLayout(2, 2, 10, 20));
        centerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        for(int i = 0; i < _quadrants.length; i++)
            centerPanel.add(_quadrants[i]);
        add(centerPanel, BorderLayout.CENTER);

        // Bottom panel.
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBackground(Color.white);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(bottomPanel, BorderLayout.SOUTH);
        MVPLabel howDoILabel = new MVPLabel("FrequentlyAskedQuestions", _howDoIComboBox);
        howDoILabel.setFont(BOLD_FONT);
        bottomPanel.add(howDoILabel, BorderLayout.NORTH);
        JPanel howDoIPanel = new JPanel();
        howDoIPanel.setLayout(new WrappedFlowLayout(WrappedFlowLayout.LEFT));
        howDoIPanel.setBackground(Color.white);
        howDoIPanel.add(new MVPLabel(_icon, "FAQIcon"));
        
        // Populate the combo box.
        DefaultComboBoxModel model = (DefaultComboBoxModel)_howDoIComboBox.getModel();
        // The model holds resource keys, not display text. The renderer below translates each key
        // for display, and onGo receives the raw key.
        for(Enumeration e = _mv.getKeys("HowDoILinks"); e.hasMoreElements(); )
            model.addElement(e.nextElement());
        _howDoIComboBox.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // A null value, such as an empty selection, is passed through as null instead of
                // being looked up in _labels.
                return super.getListCellRendererComponent(list, 
                                                          value != null ? _labels.getString((String)value) : null,
                                                          index, isSelected, cellHasFocus);
            }
        });
        
        howDoIPanel.add(_howDoIComboBox);
        MVPButton howDoIGo = new MVPButton("Answer");
        howDoIGo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Passes the selected resource key, not the rendered label, so onGo can build the
                // "URL." lookup key from it.
                onGo((String)_howDoIComboBox.getSelectedItem());
            }
        });
        howDoIPanel.add(howDoIGo);
        bottomPanel.add(howDoIPanel, BorderLayout.CENTER);
    }

    // Invoked when one of the links in the home screen task panel is activated.
    public void actionPerformed(ActionEvent e)
    {
        // The action command is a task id, set on each quadrant row's icon button and link, or
        // "DeviceDiscoveryProfiles" from the banner link.
        _taskLauncher.launchTask(e.getActionCommand());
    }

    // Add a task to the quadrants.
    public void addTask(Task task)
    {
        // Inaccessible tasks are ignored entirely: no quadrant refresh and no FAQ entry.
        if( task.isAccessible() )
        {
            // Every quadrant is offered the task, but each one refreshes only if the task id is in
            // its own id list.
            for(int i = 0; i < _quadrants.length; i++ )
                _quadrants[i].addTask(task);
            
            // If a HowDoI string is specified, add it to the pulldown menu.
            try
            {
                // getValue throws MissingResourceException when the task has no howdoi entry, and
                // the empty catch lets the task be added without one. The model change is queued
                // so it runs on the Swing event thread, whatever thread calls addTask.
                final String link = _mv.getValue("Tasks." + task.getId() + ".howdoi");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        ((DefaultComboBoxModel)_howDoIComboBox.getModel()).addElement(link);
                        _howDoIComboBox.revalidate();
                        _howDoIComboBox.repaint();
                    }
                });
            }
            catch(MissingResourceException e) {}
        }
    }

    // Invoked when the persistent server object or the device count has changed.
    public void event(final String objectID, String eventName, final Element data)
    {
        // The layout event name comes from the observer registered on the persistent data object.
        // Every other event, in practice the root folder's "deviceCount", falls to the else
        // branch.
        if( eventName.equals("MarkVision.HomeTask") )
        {
            // data is a list of quadrant maps in cell order. j counts them, so the first map goes
            // to _quadrants[0], the second to _quadrants[1], and so on.
            ElementIterator i = data.iterator();
            for(int j = 0; i.hasNext(); j++)
            {
                Element e = i.next();
                
                // Convert the strings to what is in the resource file.
                String quadrantTitle = e.getChild("title").stringValue();
                
                // Four known English titles are matched after trimming and replaced with localized
                // labels. Any other title, such as one a user typed, is shown exactly as stored,
                // untrimmed.
                if( e.getChild("title").stringValue().trim().equals("Find and Organize Devices") )
                    quadrantTitle = _labels.getString("FindAndOrganize");
                else if( e.getChild("title").stringValue().trim().equals("Monitor and Diagnose Devices") )
                    quadrantTitle = _labels.getString("MonitorAndDiagnose");
                else if( e.getChild("title").stringValue().trim().equals("Configure/Setup Devices") )
                    quadrantTitle = _labels.getString("ConfigureSetup");
                else if( e.getChild("title").stringValue().trim().equals("Customize MarkVision") )
                    quadrantTitle = _labels.getString("CustomizeMarkVision");
                
                _quadrants[j].setTaskData(e, quadrantTitle);
            }
        }
        else
        {

            // Queued onto the event thread because it sets _numberDevices' text. The count is
            // fetched again from a fixed folder object; if that call throws MethodException, the
            // event's own data is shown instead.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    try
                    {
                        Element deviceCount = _conduit.callMethod("rootFolder._folders.folders:0", "getDeviceCount");
                        _numberDevices.setText(deviceCount.stringValue());
                    }
                    catch(MethodException e)
                    {
                        _numberDevices.setText(data.stringValue());
                    }
                }
            });
        }
    }

    /**
     * Call order matters here. The enumerator listener is added before the existing tasks are
     * read, and the layout is loaded after them. At that point every quadrant id list is still
     * empty, so the addTask loop only adds FAQ entries; the links appear once the layout is
     * applied.
     */
    public void initialize()
    {
        _enumerator = TaskEnumerator.getInstance(_conduit);
        _enumerator.addListener(this);

        // Get the tasks currently in the system.
        Enumeration tasks = _enumerator.getTasks().elements();
        // Each existing task goes through the same addTask path as tasks reported later by the
        // enumerator.
        while( tasks.hasMoreElements() )
            addTask((Task)tasks.nextElement());

        // An OutputConduitException from any server call in this block skips the rest and disables
        // the whole panel.
        try
        {
            // Start listening for persistent data events.
            Element user = _conduit.callRule("GetPersistentData", new ListElem().add("user"));
            // The rule's result is the id of the user's persistent data object. It is kept so that
            // shutDown can remove the observer added next.
            _persistentData = user.stringValue();
            _conduit.addObserver(_persistentData, "MarkVision.HomeTask", this);

            // Now get the value of the persistent data. If it is not set, store the defaults.
            try
            {
                // Fetches the stored layout under a two-part key. Passing it straight to event
                // reuses the same path that later change notifications take.
                Element currentTasks = _conduit.callMethod(_persistentData, "getData", new ListElem().add("MarkVision").add("HomeTask"));
                // A MethodException here is treated as "no layout stored yet", which leads to the
                // default-building branch below.
                event(_persistentData, "MarkVision.HomeTask", currentTasks);
            }
            catch(MethodException e)
            {
                // No persistent store set up. Set it up with the defaults.
                ListElem defaultTasks = new ListElem();
                try
                {
                    // Takes the first four keys of the DefaultHomeTasks group, one per quadrant,
                    // in the order the enumeration returns them. Each title is stored already
                    // translated through _labels, and the task ids are stored as listed in the
                    // configuration.
                    Enumeration keys = _mv.getKeys("DefaultHomeTasks");
                    for(int i = 0; i < _quadrants.length; i++)
                    {
                        String key = (String)keys.nextElement();

                        MapElem quadrant = new MapElem();
                        quadrant.addChild("title", new StringElem(_labels.getString(_mv.getValue("DefaultHomeTasks." + key + ".title"))));

                        ListElem tasks2 = new ListElem();
                        Enumeration taskIDs = _mv.getKeys("DefaultHomeTasks." + key + ".tasks");
                        while( taskIDs.hasMoreElements() )
                            tasks2.add(taskIDs.nextElement());
                        quadrant.addChild("tasks", tasks2);

                        defaultTasks.add(quadrant);
                    }
                }
                catch(MissingResourceException e2)
                {
                    // If any default key is missing, four blank quadrants are stored instead, each
                    // with an empty title and an empty task list.
                    for(int i = 0; i < _quadrants.length; i++)
                    {
                        MapElem quadrant = new MapElem();
                        quadrant.addChild("title", new StringElem(""));
                        quadrant.addChild("tasks", new ListElem());

                        defaultTasks.add(quadrant);    
                    }
                }

                // The defaults are written back under the same two-part key that getData read.
                _conduit.callMethod(_persistentData, "putData", new ListElem().add("MarkVision").add("HomeTask").add(defaultTasks));
            }

            // Figure out if the user has permission to access the device folder.
            boolean permission;
            // A user has permission if getPrivilege succeeds on the user object. Otherwise the
            // first group returned by getGroups is checked, and only that first group: with groups
            // [A, B], only A is asked. A MethodException at any step means no permission.
            try
            {
                Element serverUser = _conduit.callRule("GetCurrentUser");
                try
                {
                    _conduit.callMethod(serverUser.stringValue(), "getPrivilege", new ListElem().add("DeviceDiscoveryProfiles"));
                    permission = true;
                }
                catch(MethodException e)
                {
                    try
                    {
                        Element groups = _conduit.callMethod(serverUser.stringValue(), "getGroups");
                        if( groups.getNumChildren() > 0 )   
                        {
                            _conduit.callMethod(groups.getChild(0).stringValue(), "getPrivilege", new ListElem().add("DeviceDiscoveryProfiles"));
                            permission = true;
                        }
                        else
                            permission = false;
                    }
                    catch(MethodException e2)
                    {
                        permission = false;
                    }
                }
            }
            catch(RuleException e)
            {
                // GetCurrentUser failed. Assume the server doesn't support users in which
                // case they have permission.
                permission = true;
            }

            // Get the root folder and number of devices.
            if( permission )
            {
                // Done only with permission; otherwise _rootFolder and _numberDevices stay null
                // and no banner is added.
                _rootFolder = _conduit.callRule("GetFolders").stringValue();
                // Change notifications for this folder reach event through its else branch, which
                // updates _numberDevices.
                _conduit.addObserver(_rootFolder, "deviceCount", this);
                _numberDevices = new JLabel(_conduit.callMethod(_rootFolder, "getDeviceCount").stringValue());
                _numberDevices.setFont(BOLD_FONT);

                final JPanel panel = new JPanel();
                panel.setLayout(new WrappedFlowLayout(WrappedFlowLayout.LEFT, 0, 0));
                panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

                // Splits the localized sentence at its "{0}" placeholder and puts the live count
                // label in its place. For "There are {0} devices", index is 10 and the length is
                // 21, giving "There are ", the count label, then substring(13), " devices". A
                // placeholder at index 0 adds no leading label.
                String str = _labels.getString("DevicesOnServer");
                int index = str.indexOf("{0}");
                if( index > 0 )
                    panel.add(new JLabel(str.substring(0, index)));
                panel.add(_numberDevices);
                if( (str.length() - index - "{0}".length() ) > 0 )
                    panel.add(new JLabel(str.substring(index + "{0}".length())));

                // The link uses the outer actionPerformed, so its command
                // "DeviceDiscoveryProfiles" is launched as a task id.
                MVPLinkLabel discoveryProfilesLink = new MVPLinkLabel("UseDiscovery");
                discoveryProfilesLink.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
                discoveryProfilesLink.addActionListener(this);
                discoveryProfilesLink.setActionCommand("DeviceDiscoveryProfiles");
                panel.add(discoveryProfilesLink);

                // The banner is built on the calling thread but attached to the NORTH region on
                // the event thread, followed by revalidate and repaint.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        HomeTask.this.add(panel, BorderLayout.NORTH);
                        HomeTask.this.revalidate();
                        HomeTask.this.repaint();    
                    }
                });
            }
        }
        catch(OutputConduitException e)
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    // Goes through the overridden setEnabled, so the quadrants and their current
                    // links are disabled too.
                    setEnabled(false);
                }
            });
        }
    }

    // Remove a task from the quadrants.
    public void removeTask(Task task)
    {
        // Mirrors addTask. DefaultComboBoxModel.removeElement drops only the first matching entry,
        // so a key that also appears in HowDoILinks keeps one copy.
        if( task.isAccessible() )
        {
            for(int i = 0; i < _quadrants.length; i++ )
                _quadrants[i].removeTask(task);

            // If a HowDoI string is specified, remove it from the pulldown menu.
            try
            {
                final String link = _mv.getValue("Tasks." + task.getId() + ".howdoi");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        ((DefaultComboBoxModel)_howDoIComboBox.getModel()).removeElement(link);
                        _howDoIComboBox.revalidate();
                        _howDoIComboBox.repaint();
                    }
                });
            }
            catch(MissingResourceException e) {}
        }
    }

    // Set enabled.
    public void setEnabled(boolean enabled)
    {
        // Quadrant.setEnabled disables its existing rows, and rows built later copy isEnabled()
        // when they are created.
        super.setEnabled(enabled);
        for(int i = 0; i < _quadrants.length; i++)
            _quadrants[i].setEnabled(enabled);
    }

    // Unregister from server events.
    public void shutDown()
    {
        // Any NullPointerException here is swallowed, for example from _enumerator being null when
        // initialize never ran, so shutdown completes without an error.
        super.shutDown();
        try
        {
            RemoveObserverAdapter ra = new RemoveObserverAdapter();
            _conduit.removeObserver(_persistentData, "MarkVision.HomeTask", this, ra);
            _enumerator.removeListener(this);
            // _rootFolder is set only when the permission check passed in initialize.
            _conduit.removeObserver(_rootFolder, "deviceCount", this, ra);
        }
        catch(NullPointerException e) {}
    }

    // Update a task in the quadrants.
    public void updateTask(Task task)
    {
        // Only the quadrants that list the task id rebuild.
        if( task.isAccessible() )
        {
            for(int i = 0; i < _quadrants.length; i++ )
                _quadrants[i].updateTask(task);
        }
    }

    // Invoked when a quadrant's customize link is activated.
    protected void onCustomize(Quadrant quadrant)
    {
        // Finds the quadrant's cell index by identity. The index and the displayed title go to the
        // customize panel in a Hashtable sized for exactly those two entries.
        for(int i = 0; i < _quadrants.length; i++)
        {
            if( _quadrants[i] == quadrant )
            {
                Hashtable config = new Hashtable(2, 1.0f);
                config.put("Index", new Integer(i));
                config.put("Title", _quadrants[i].getTitle());
                
                // The dialog gets a JFrame owner only when the top-level ancestor is a JFrame;
                // otherwise the owner is null.
                MVDialog dlg = new MVDialog((getTopLevelAncestor() instanceof JFrame ? (JFrame)getTopLevelAncestor() : null),
                                             _conduit, _conduit.requestVisualProxy("markvision.tasks.home.CustomizePanel", config));
                // This panel receives every message event in the FIRST_MESSAGE to LAST_MESSAGE
                // range, plus the busy and not-busy events, from the dialog.
                for(int j = MVEventListener.FIRST_MESSAGE; j <= MVEventListener.LAST_MESSAGE; j++)
                    dlg.registerForEvent(j, this);
                dlg.registerForEvent(MVEventListener.EVENT_BUSY, this);
                dlg.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
                dlg.show();
    
                break;
            }
        }
    }

    // Invoked when the Go button for "How do I" is clicked.
    protected void onGo(String item)
    {
        // The item is a HowDoILinks or howdoi resource key; its URL is the _labels entry "URL."
        // followed by that key.
        URLLauncher launcher = new URLLauncher();
        launcher.launchURL(_conduit, _labels.getString("URL." + item), this);
    }

    // Individual panel for each quadrant.
    class Quadrant extends JPanel implements TaskListener
    {   
        // The quadrant title.
        MVPLabel _title = new MVPLabel();

        // Customize link.
        MVPLinkLabel _customize = new MVPLinkLabel("Customize");

        // Panel with a set of links for the tasks.
        ScrollablePanel _taskLinkPanel;

        // List of tasks in this quadrant.
        Vector _quadrantTasks = new Vector(5, 5);

        // Protected constructor. Should only be created by the outer class.
        protected Quadrant()
        {
            // The Quadrant's _quadrantTasks holds task id strings, not Task objects, which is why
            // the listener methods compare task.getId().
            setBackground(Color.white);
            setLayout(new BorderLayout());

            // Set the title label font.
            _title.setFont(TITLE_FONT);

            // Set the links label font.
            _customize.setFont(SMALL_FONT);

            // Customize link.
            _customize.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Hands this quadrant to the outer class, which finds its cell index by
                    // identity.
                    onCustomize(Quadrant.this);
                }
            });
            
            // Add the title and link panel.
            JPanel p1 = new JPanel();
            p1.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            p1.setLayout(new BorderLayout());
            p1.add(_title, BorderLayout.CENTER);
            p1.add(_customize, BorderLayout.EAST);
            add(p1, BorderLayout.NORTH);

            // Add the link panel.
            _taskLinkPanel = new ScrollablePanel(true, false);
            _taskLinkPanel.setBackground(Color.white);
            _taskLinkPanel.setLayout(new GridBagLayout());
            _taskLinkPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // Add a JScrollPane so scroll bars will be placed if necessary.
            JScrollPane scrollBar = new JScrollPane(_taskLinkPanel);
            scrollBar.getViewport().setBackground(Color.white);
            scrollBar.setBorder(null);

            add(scrollBar, BorderLayout.CENTER);
        }

        // Add a task.
        public void addTask(Task task)
        {            
            // The whole quadrant is rebuilt rather than one row inserted, because row order comes
            // from the stored id list.
            if( _quadrantTasks.contains(task.getId()) )
                updateQuadrant();
        }

        // Remove a task. Refreshes the quadrant if it lists the task.
        public void removeTask(Task task)
        {
            if( _quadrantTasks.contains(task.getId()) )
                updateQuadrant();
        }

        // Set enabled.
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            _title.setEnabled(enabled);
            _customize.setEnabled(enabled);
            // Covers only the rows present now; updateQuadrant gives new rows the quadrant's
            // current enabled state.
            for(int i = 0; i < _taskLinkPanel.getComponentCount(); i++)
                _taskLinkPanel.getComponent(i).setEnabled(enabled);
        }

        // Update the task.
        public void updateTask(Task task)
        {
            if( _quadrantTasks.contains(task.getId()) )
                updateQuadrant();
        }

        // Get the title.
        public String getTitle()
        {
            // Returns the displayed, possibly translated, title. setTaskData changes it only
            // through invokeLater, so a read right after that call can still return the old text.
            return _title.getText();
        }

        // Set the task data. The element is of the form:
        // MapElem {
        //  title   StringElem  // title to display
        //  tasks   ListElem    // ordered list of task ids in this quadrant
        // }
        protected void setTaskData(Element e, final String titleUserLang)
        {            
            // The title changes on the event thread, while the id list below is replaced at once
            // on the calling thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    _title.setTextLiteral(titleUserLang);
                }
            });

            // The old ids are cleared and the new ones added in the order of the "tasks" list,
            // which is the order the rows appear in.
            _quadrantTasks.removeAllElements();
            ElementIterator tasks = e.getChild("tasks").iterator();
            while( tasks.hasNext() )
                _quadrantTasks.addElement(tasks.next().stringValue());
            updateQuadrant();
        }

        // Update the contents of the quadrant.
        protected void updateQuadrant()
        {
            // The rebuild is queued and reads _quadrantTasks when it runs, so several queued calls
            // each use the latest list.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    // Copy the current task list and remove from the copy any disallowed tasks.
                    Vector quadrantTasks = new Vector(_quadrantTasks.size(), 1);
                    Enumeration t = _quadrantTasks.elements();
                    while( t.hasMoreElements() )
                    {
                        // Ids the enumerator does not know (null) and inaccessible tasks are left
                        // out. Their slots stay in _quadrantTasks, so they appear if the task
                        // later shows up.
                        Task task = _enumerator.getTask((String)t.nextElement());
                        if( task != null && task.isAccessible() )                       
                            quadrantTasks.addElement(task);
                    }

                    // Clear out the panel, set the fill of the link column to be horizontal because
                    // it is going to get resized and add the tasks.
                    _taskLinkPanel.removeAll();

                    // One row per task: column 0 holds the icon button, column 1 the link. Insets
                    // leave 5 pixels above and to the left of each cell.
                    GridBagConstraints c = new GridBagConstraints();
                    c.anchor = GridBagConstraints.NORTHWEST;
                    c.insets = new Insets(5, 5, 0, 0);

                    Enumeration tasks = quadrantTasks.elements();
                    c.gridy = 0;
                    while( tasks.hasMoreElements() )
                    {
                        Task task = (Task)tasks.nextElement();

                        // Add an icon.
                        c.gridx = 0;
                        c.weightx = 0;
                        // Only the last row gets vertical weight and absorbs spare height, so rows
                        // pack at the top. With three tasks, rows 0 and 1 get 0 and row 2 gets 1.
                        c.weighty = (tasks.hasMoreElements() ? 0 : 1);
                        c.fill = GridBagConstraints.NONE;

                        ImageIcon icon = task.getIcon();
                        
                        // Provide an override of isFocusable to prevent focus from ever landing on this button.
                        MVPButton button = new MVPButton(icon) {
                            // Keeps keyboard focus off the icon; the link in column 1 carries the
                            // same action command.
                            public boolean isFocusable()
                            {
                                return false;
                            }
                        };
                        button.setBorder(null);
                        button.setBorderPainted(false);
                        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        // The button is exactly the icon's size because its border is removed and
                        // not painted.
                        button.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
                        button.setEnabled(isEnabled());
                        button.setBackground(getBackground());
                        // Both the icon and the link report the task id to
                        // HomeTask.actionPerformed, which launches it.
                        button.setActionCommand(task.getId());
                        button.addActionListener(HomeTask.this);
                        _taskLinkPanel.add(button, c);

                        // Add the link.
                        c.gridx = 1;
                        // The link column takes all spare width and stretches horizontally.
                        c.weightx = 1;
                        c.fill = GridBagConstraints.HORIZONTAL;

                        String hometext;
                        try
                        {
                            // Display text comes from the task's hometext resource key, translated
                            // through _labels. If it is missing, the task title is used instead,
                            // with each brace prefixed by a backslash: "Print {A}" becomes "Print
                            // \{A\}".
                            hometext = _labels.getString(_mv.getValue("Tasks." + task.getId() + ".hometext"));
                        }
                        catch(MissingResourceException e)
                        {
                            // Escape the task description in case there are any "{" or "}".
                            String description = task.getTitle();

                            // Use the localized title for the status overview task.
                            if (description.equals("Status Overview"))
                                description = VisualProxy._labels.getString("StatusOverview");

                            StringTokenizer st = new StringTokenizer(description, "{}", true);
                            hometext = "";
                            while( st.hasMoreTokens() )
                            {
                                String s = st.nextToken();
                                if( s.equals("{") )
                                    hometext += "\\{";
                                else if( s.equals("}") )
                                    hometext += "\\}";
                                else
                                    hometext += s;
                            }

                        }

                        MVPLinkLabel link = new MVPLinkLabel();
                        link.setTextLiteral(hometext);
                        link.setEnabled(isEnabled());
                        link.setBackground(getBackground());
                        link.setActionCommand(task.getId());
                        link.addActionListener(HomeTask.this);
                        _taskLinkPanel.add(link, c);

                        c.gridy++;
                    }

                    // Needed after removeAll and add so the new rows are laid out and drawn.
                    _taskLinkPanel.revalidate();
                    _taskLinkPanel.repaint();
                }
            });
        }
    }
}
