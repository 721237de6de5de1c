/*
 * Builds the welcome panel's content: a splash image, an introduction, one checkbox for each setup
 * step listed under SetupWizard.Options in the core config, and the shared disable box taken from
 * the table passed in. buildPanel creates the step checkboxes. initialize then hides the steps the
 * user may not use, judged by task privileges from the task enumerator and, for Folders, by root
 * folder access, and presets the rest from config. The panel keeps the names of ticked steps in
 * _selectedSteps. It sends completeness events when that set becomes empty or non-empty, or when
 * the disable box changes, so the dialog can enable or disable OK.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.markvision.taskprovision.Task;
import com.dranotia.markvision.taskprovision.TaskEnumerator;
import com.dranotia.markvision.taskprovision.TaskListener;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPCheckBox;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class WelcomePanel extends MVPanel implements ItemListener, TaskListener 
{
    /**
     * Holds one checkbox per configured step in config key order, each labeled Setup.<step>.
     */
    protected Vector _stepCheckBoxVector = new Vector(5, 1);
    /**
     * Names of the ticked, visible steps, with no duplicates; addSelectedSteps is the only code
     * that changes it.
     */
    protected Vector _selectedSteps = new Vector(5, 1);
    SortedSet      _allTasks = new TreeSet();
    /**
     * Cursor that hasPrivilege reuses for each right it checks.
     */
    Enumeration    _enumAllTask;
    TaskEnumerator _enumerator;
    MVPCheckBox    _setupDisableCheckBox;
    Hashtable      _extraInfo  = new Hashtable(3);
    boolean        ignore = true;
    /**
     * Config prefix whose keys are the setup steps and whose values give each step's default
     * ticked state.
     */
    final static   String STEPS_KEY = "SetupWizard.Options";
    /**
     * Folder id whose presence in a folder list means access to the root folder.
     */
    final static   String ROOT_FOLDER = "rootFolder._folders.folders:0";
    /**
     * extraInfo must hold a Font under font and an MVPCheckBox under setupDisable, because
     * buildPanel reads both.
     */
    public WelcomePanel(OutputConduit conduit, Hashtable extraInfo)
    {
        super(conduit);
        _extraInfo      = extraInfo;
        buildPanel();
    }

    /**
     * The task listener callbacks are empty. Privileges are read from the enumerator only during
     * initialize, so later task changes do not alter which steps are visible.
     */
    public void addTask(Task task) 
    {
    }  
      
    public String getTitle()
    {
        return _labels.getString("MarkVisionSetup");
    }

	/**
	 * Walks the configured steps in key order and keeps the ticked ones. The result therefore
	 * follows config order rather than click order, and it never includes hidden steps.
	 */
	public Vector getSelectedSteps()
	{
        Vector retval =  new Vector();
        Enumeration steps =  _core.getKeys(STEPS_KEY);
        while (steps.hasMoreElements()) 
        {
           String step = (String)steps.nextElement();
           if  (_selectedSteps.contains(step))
           { 
               retval.add(step);
           }
        }
        return retval;
    }                               
    
    /**
     * Must run after buildPanel, because it works on the checkboxes buildPanel created. It also
     * sets _enumerator before hasPrivilege uses it.
     */
    public void initialize()
    {
        _enumerator = TaskEnumerator.getInstance(_conduit);
        _enumerator.addListener(this);
        String step;
        
        for (Iterator iterator = _stepCheckBoxVector.iterator(); iterator.hasNext();)
        {
           MVPCheckBox checkbox = (MVPCheckBox) iterator.next();
           // Strips the six characters of Setup.; for example, Setup.Folders becomes Folders.
           step = checkbox.getLabelLookUpId().substring(6);
           boolean isAccessible = hasPrivilege(step);
           if (step.equals("Folders"))
           {
               // Folders also needs root folder access, which is checked only when the privilege
               // check passed.
               isAccessible = (isAccessible ? hasRightFolderAccess(): isAccessible);
           }  
           if (isAccessible)
           {    
               // Boolean.valueOf gives true only for true in any letter case, so any other value
               // or a null leaves the box unticked.
               Boolean s = Boolean.valueOf(_core.getValue(STEPS_KEY + "." + step));
               checkbox.setSelected(s.booleanValue()); 
               // The listener is added after setSelected, so presetting the box does not fire
               // itemStateChanged; addSelectedSteps records the preset directly.
               checkbox.addItemListener(this);
               addSelectedSteps(step, s.booleanValue());
           }
           else
           {
               // A hidden box gets no listener and is never added to _selectedSteps.
               checkbox.setVisible(false);
           }
        }
    }

	/**
	 * Sends an event only when the ticked set changes between empty and non-empty. Unticking the
	 * last step sends EVENT_INCOMPLETE, ticking the first step sends EVENT_COMPLETE, and going
	 * from 2 steps to 1 sends nothing. The events are queued with invokeLater, so they run after
	 * this item event has been handled.
	 */
	public void itemStateChanged(ItemEvent event)
	{
        int size;
        int newSize;
        Object source = event.getItemSelectable();
        MVPCheckBox checkbox = (MVPCheckBox) source;
               
        size = _selectedSteps.size();
        addSelectedSteps(checkbox.getLabelLookUpId().substring(6), 
                         checkbox.isSelected());
        newSize =  _selectedSteps.size();

        if ((size != 0) && (newSize == 0))
        {
            SwingUtilities.invokeLater(
				new Runnable() 
				{
					public void run()
					{
						WelcomePanel.this.eventOccurred(WelcomePanel.this,
												 new String(),
												 MVEventListener.EVENT_INCOMPLETE);
					}
				});
        }
        else if ((size == 0) && (newSize != 0))
        {
            SwingUtilities.invokeLater(
				new Runnable() 
				{
					public void run()
					{
						WelcomePanel.this.eventOccurred(WelcomePanel.this,
												 new String(),
												 MVEventListener.EVENT_COMPLETE);
					}
				});
        }
	}
	
    public void removeTask(Task task) 
    {
    }

    public void updateTask(Task task) 
    {
    }                                          
    
    /**
     * Keeps each name at most once. Ticking an already listed step or unticking an unlisted one
     * changes nothing.
     */
    private void addSelectedSteps(String step, boolean selected)
    {   
        boolean currentSelected = _selectedSteps.contains(step);
        
        if (selected)
        {       
            if (!currentSelected)
            {
                _selectedSteps.add(step);
            }
        }
        else if (currentSelected)
        {
            _selectedSteps.remove(step);
        }
    }                             
 
    private void buildPanel()
    {
        setLayout(new BorderLayout(0, 0));
        setBackground(Color.white);

        ImageIcon splashImage = null;
        Font font = (Font) _extraInfo.get("font");
        // Text and checkbox sizes are capped at 12 points: a 14 point font is drawn at 12, and a
        // 10 point font stays at 10.
        int  size = font.getSize();
		if (size > 12)
		{
			size = 12;
		}

        // ------- Add splash screen           
        JPanel splashPanel = new JPanel(new BorderLayout());;
        JPanel mainPanel = new JPanel();

        try {
            splashImage = new ImageIcon(ImageLoader.getImage("/graphics/splash.gif"));
        } 
        catch (IOException e) {
            System.err.println("Couldn't load splash image.");
        }
        // If the image did not load, the label shows no icon and the text area keeps its default
        // size.
        JLabel splashLabel = new JLabel(splashImage, SwingConstants.LEFT);
        
        splashPanel.setBackground(Color.white);
        splashPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        splashPanel.add(splashLabel, BorderLayout.CENTER);
        // Add to the view
        add(splashPanel, BorderLayout.NORTH);

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        mainPanel.setLayout(gbl);
        // Paints a light grey frame 5 pixels wide whose outer edge sits 5 pixels inside the panel
        // on every side.
        mainPanel.setBorder(new Border()
            {
                public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
                {
                    g.setColor(new Color(224, 224, 224));
                    g.fillRect(x + 5, y + 5, width - 10, 5);
                    g.fillRect(width - 10, y + 5, 5, height - 10);
                    g.fillRect(x + 5, height - 10, width - 10, 5);
                    g.fillRect(x + 5, y + 5, 5, height - 10);
                }


                public Insets getBorderInsets(Component c)
                {
                    return new Insets(5, 5, 5, 5);
                }

                public boolean isBorderOpaque()
                {
                    return true;
                }
            });

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        JPanel instructionsPanel = new JPanel(new BorderLayout());
        String descr;
        // Add to the view
        JTextPane descrTextPane = new JTextPane();
        Document  descrDoc;

        descr = "    " + _labels.getString("SetupDescr.MVPIntroduction")  + "\n"
              + "    " + _labels.getString("SetupDescr.SetupIntroduction");
                        
        descrTextPane.setBackground(instructionsPanel.getBackground());
        descrTextPane.setEditable(false);
        descrTextPane.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
        
        String styleName = "regular";
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        // The regular style is derived from the default style, with the capped size and the given
        // font's family, and the text is inserted in that style.
        Style regular = descrTextPane.addStyle("regular", def);
        StyleConstants.setFontSize(regular, size);
        StyleConstants.setFontFamily(regular, font.getFamily());
        StyleConstants.setBackground(regular, instructionsPanel.getBackground());

        descrDoc = descrTextPane.getDocument();
        try
        {
            descrDoc.insertString(descrDoc.getLength(), descr, descrTextPane.getStyle(styleName));
        }
        catch (BadLocationException eb)
        {
            System.err.println("Couldn't insert initial text.");
        }

        JScrollPane sp = new JScrollPane(descrTextPane);
        sp.setBorder(BorderFactory.createEmptyBorder());
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(BorderFactory.createEmptyBorder());
        if (splashImage != null)
        {
            // Fixes the text area at 25 pixels narrower than the splash image and 150 pixels high,
            // so longer text scrolls vertically.
            Dimension scrollerDim = new Dimension(splashImage.getIconWidth() - 25, 150);
            sp.setPreferredSize(scrollerDim);
            sp.setMaximumSize(scrollerDim);
            sp.setMinimumSize(scrollerDim);
        }

        descrTextPane.setBackground(instructionsPanel.getBackground());
        descrTextPane.setCaretPosition(0);
        instructionsPanel.add(sp, BorderLayout.CENTER);
        gbc.weightx = 1.0;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;      // Start with gridy == 0 for creating the rows.
        gbc.insets = new Insets(5, 10, 10, 5);
        mainPanel.add(instructionsPanel, gbc);

        JPanel stepsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc2 = new GridBagConstraints();
        
        gbc2.weightx = 1.0;
        gbc2.weighty = 0;
        gbc2.fill = GridBagConstraints.HORIZONTAL;
        gbc2.anchor = GridBagConstraints.NORTHWEST;
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.insets = new Insets(0, 30, 0, 0);
        // Row 0 is a blank spacer, so the step checkboxes start at row 1.
        stepsPanel.add(new JLabel("   "), gbc2); 

        for (Enumeration steps = _core.getKeys(STEPS_KEY); steps.hasMoreElements();)
        {
           String step = (String) steps.nextElement();
           // Each box uses the panel font's family and style at the capped size.
           MVPCheckBox checkbox = new MVPCheckBox("Setup." + step, false);
           checkbox.setFont(FontFactory.getInstance().getFont(font.getFontName(), font.getStyle(), size));
           _stepCheckBoxVector.add(checkbox);     
           gbc2.gridy++;
           gbc2.weightx = 1.0;
           stepsPanel.add(checkbox, gbc2);
        }

        gbc.gridy++;
        gbc.weighty = 0;
        gbc.insets = new Insets(0, 20, 5, 20);
        mainPanel.add(stepsPanel, gbc);

        // The padding row takes all the extra height, which keeps the instructions and steps at
        // the top.
        gbc.gridy++;
        gbc.weighty = 1.0;
        mainPanel.add(new JLabel("   "), gbc);   // padding


        centerPanel.add(mainPanel, BorderLayout.CENTER);
        add(centerPanel, BorderLayout.CENTER);

        // ------ Add setup checkbox ----------------------------        
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 30, 0));
        // The box is shared with the dialog and is reset to unticked each time a panel is built.
        _setupDisableCheckBox = (MVPCheckBox) _extraInfo.get("setupDisable");  
        _setupDisableCheckBox.setSelected(false);
        _setupDisableCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // Checking the box sends 10 so OK can close the dialog with no steps chosen;
                // unchecking sends 9 when no step is selected.
                ignore = (e.getStateChange() == ItemEvent.SELECTED);
                if (ignore)
                {
                    eventOccurred(WelcomePanel.this,
                                  new String(),
                                  MVEventListener.EVENT_COMPLETE);
                }
                else if (_selectedSteps.isEmpty())
                {
                    eventOccurred(WelcomePanel.this,
                                  new String(),
                                  MVEventListener.EVENT_INCOMPLETE);
                }
            }
        });

        bottomPanel.add(_setupDisableCheckBox);
        add(bottomPanel, BorderLayout.SOUTH);
        
    }
    
    /**
     * Collects the string children of the folder list into a set and tests whether it contains the
     * given id; every child must be a StringElem.
     */
    private boolean hasFolder(ListElem folders, String go)
    {
        boolean retval = false;
        Enumeration keys;
        StringElem s;
        String key;
        SortedSet myset = new TreeSet();
        
        keys = folders.getChildren();
        
        while (keys.hasMoreElements())
        {
            s = (StringElem) keys.nextElement();
            key  = s.stringValue();
            myset.add(key);
        }
   
        if (myset.contains(go))
        {
            retval = true;
        }
        return retval;
    }
    
    /**
     * Checks whether every task listed as a privilege for the given
     * setup step is accessible to the current user.
     * 
     * @param step     - setup step whose required privileges are checked
     * @return boolean
     */
    private boolean hasPrivilege(String step)
    {
        boolean retval = false; 
        String  listOfRights;
        String  right;
        String  keyName;
        
        // The key holds task ids separated by semicolons, and every id must match an accessible
        // task from the enumerator. Example: with A accessible and B not, A;B gives false and the
        // check stops at B. A missing key gives true. An empty value yields no tokens, so the
        // result stays false.
        keyName =  "SetupWizard.Panels." + step + ".privilege"; 
        try
        {
            listOfRights = _core.getValue(keyName);
            StringTokenizer myst = new StringTokenizer(listOfRights, ";");
            while (myst.hasMoreTokens())
            {
                // Reset for each right, so the result reflects the last right checked, which is
                // either the first failing right or the final one.
                retval = false;
                right = myst.nextToken();
                _enumAllTask = _enumerator.getTasks().elements();
                while (_enumAllTask.hasMoreElements())
                {
                    Task task = (Task)_enumAllTask.nextElement();
                    if ((task.getId().equals(right)) && (task.isAccessible()))
                    {
                        retval = true;
                        break;
                    }
                }
                if (retval == false)
                {
                    break;
                }
            }
        }
        catch (MissingResourceException eee)
        {
            retval = true;
        }
               
		return retval;
	}    
    
    /**
    * Checks whether the current user, or else the user's first group,
    * has access to the root folder. We are only checking information
    * here so no ErrorMessage is done just the boolean is returned.
    * 
    * @return boolean  True if the user has permission
    */
    private boolean hasRightFolderAccess()
    {
        boolean retval = false; 
        String  serverObjectName;
        ListElem folders= new ListElem();
        
        try
        {
            // A failure resolving the current user gives true, while a failure in a folder or
            // group call is caught inside and leaves the result false.
            serverObjectName = _conduit.callRule("GetCurrentUser").stringValue();
   
            try
            {
                Object result;
                result = _conduit.callMethod(serverObjectName, "getFolders");
                folders = (ListElem) result;
                retval = hasFolder(folders, ROOT_FOLDER);
                if (!retval)
                {
                    result = _conduit.callMethod(serverObjectName, "getGroups");
                    Element groupElem = (Element) result;
                    // Only the first group is checked, so a user with no groups and no root folder
                    // gets false.
                    if (groupElem.getNumChildren() > 0)
                    {
                        serverObjectName = groupElem.getChild(0).stringValue();
                        
                        result = _conduit.callMethod(serverObjectName, "getFolders");
                        folders = (ListElem) result;
                        retval = hasFolder(folders, ROOT_FOLDER);
                    }
                }
            }
            catch (OutputConduitException e2)
            {
            }
        }
        catch(OutputConduitException e2)
        {
            retval = true;
        }
       
        return retval;
    }
}
