/*
 * Shows user accounts and user groups as two tabs, each holding a table panel requested from the
 * conduit. initialize builds both tables, listens to them and lays them out. valueChanged keeps
 * the two tables in step by refreshing the other one whenever one reports a change. shutDown
 * detaches this panel from both tables and shuts them down before its own shutdown, and the two
 * tab icons are loaded once for the class.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class AccountsGroupsPanel extends MVPanel implements AccountsGroupsTableListener {
    
    public static String PASSWORD_PLACEHOLDER = "!@#$%!@#$%";
    private static final String PATH = "/graphics/tasks/";
   
    private static ImageIcon _userGroupIcon;
    private static ImageIcon _userAccountIcon;    

    private VisualProxy _accountsTable;
    private VisualProxy _groupsTable;
    
    static {
        // If an image fails to load, a message is printed and that icon and any not yet loaded
        // stay null, so the matching tab is added without an icon.
        try {
            _userGroupIcon = new ImageIcon(ImageLoader.getImage(PATH + "AG" + ".gif"));
            _userAccountIcon = new ImageIcon(ImageLoader.getImage(PATH + "A" + ".gif"));
        } catch(IOException e) {      
            System.out.println("Could not load Accounts/Groups icons!");
        }
    }       

    /**
     * Constructor
     * 
     * @param conduit
     */
    public AccountsGroupsPanel(OutputConduit conduit) {
        super(conduit);
    }

    /**
     * Passes the event on to the default implementation.
     */
    public boolean eventOccurred(Object source, Object data, int event) {
        // Events from the tables registered in initialize arrive here and are passed on unchanged.
        return super.eventOccurred(source, data, event);
    }
    
    /**
     * From MVPanel interface
     */
    public void initialize() {

        // The layout is built here rather than in the constructor, so the tables exist only after
        // initialize has been called.
        setLayout(new BorderLayout());
        setBackground(Color.white);
        
        // Create our ContainerPanel and embed it inside of another panel.
        _accountsTable = _conduit.requestVisualProxy("clientui.account.AccountsTablePanel");
        ((AccountsTablePanel) _accountsTable).addAccountsGroupsTableListener(this);
        ((AccountsTablePanel) _accountsTable).setPreferredSize(new Dimension(700, 250));
        // Besides the clean and dirty events, the loop below registers for each message id from
        // FIRST_MESSAGE up to but not including LAST_MESSAGE.
        _accountsTable.registerForEvent(MVEventListener.EVENT_CLEAN, this);
        _accountsTable.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        
        for (int i = MVEventListener.FIRST_MESSAGE; i < MVEventListener.LAST_MESSAGE; i++) {
            _accountsTable.registerForEvent(i, this);
        }
        
        // One constraints object serves both table panels, because GridBagLayout keeps its own
        // copy on each add; fill BOTH lets each table use its whole cell.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;                      
        
        JPanel tablePanel = new JPanel(new GridBagLayout());
        tablePanel.add((JComponent) _accountsTable, gbc);     
        
        JPanel accountPanel = new JPanel(new BorderLayout(0, 5));
        accountPanel.add(tablePanel, BorderLayout.CENTER);
        
               
        // Create our ContainerPanel and embed it inside of another panel.
        _groupsTable = _conduit.requestVisualProxy("clientui.account.GroupsTablePanel");
        ((GroupsTablePanel) _groupsTable).addAccountsGroupsTableListener(this);
        ((GroupsTablePanel) _groupsTable).setPreferredSize(new Dimension(700, 250));
        _groupsTable.registerForEvent(MVEventListener.EVENT_CLEAN, this);
        _groupsTable.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        
        for (int i = MVEventListener.FIRST_MESSAGE; i < MVEventListener.LAST_MESSAGE; i++) {
            _groupsTable.registerForEvent(i, this);
        }
        
        JPanel groupTablePanel = new JPanel(new GridBagLayout());
        groupTablePanel.add((JComponent) _groupsTable, gbc);
        
        JPanel groupPanel = new JPanel(new BorderLayout(0, 5));        
        groupPanel.add(groupTablePanel, BorderLayout.CENTER);
        
        // Create the tabbed pane.
        JTabbedPane tabPane = new JTabbedPane(JTabbedPane.TOP);
        // Each tab's title and tooltip come from the same label key.
        tabPane.addTab(_labels.getString("UserAccounts"), _userAccountIcon, accountPanel, _labels.getString("UserAccounts"));
        tabPane.addTab(_labels.getString("UserGroups"), _userGroupIcon, groupPanel, _labels.getString("UserGroups"));       
        // The accounts tab is selected first.
        tabPane.setSelectedIndex(0);
        
        // Add our tabbed pane to our screen.
        add(tabPane);
    }
    
    
    /**
     * From AccountsGroupsTableListener interface
     */
    public void valueChanged(AbstractTablePanel tablePanel) {
        // A change in the accounts table refreshes the groups table and the reverse; a table of
        // any other type refreshes nothing.
        if (tablePanel instanceof AccountsTablePanel) {
            ((GroupsTablePanel)_groupsTable).refresh();
        } else if (tablePanel instanceof GroupsTablePanel) {
            ((AccountsTablePanel)_accountsTable).refresh();
        }
        
    }
    
    /**
     * Removes ourself as the listener for the tables and shuts them down
     */
    public void shutDown() {
        ((AccountsTablePanel) _accountsTable).removeAccountsGroupsTableListener(this);
        ((GroupsTablePanel) _groupsTable).removeAccountsGroupsTableListener(this);
        ((AccountsTablePanel) _accountsTable).shutDown();
        ((GroupsTablePanel) _groupsTable).shutDown();
        // The parent shutdown runs last, after both tables are detached and shut down.
        super.shutDown();
    }
   
}
