/*
 * Swing panel that lets a user build, edit, copy, load and save a tree of bookmark folders and
 * bookmarks for printers, and reports each load or save outcome as a status message. The
 * constructor builds a toolbar, the tree and a load/save button row, then restores the tree from
 * bookmarks.pbm in the working directory if that file exists; SaveAction writes the same file
 * before opening its save dialog. Inner Action classes act on the current tree selection, and
 * BookmarkTreeSelectionListener records that selection in _selectedNode and enables or disables
 * the actions to match it. The panel listens to its own tree model, so any model event sets
 * _shouldPromptBeforeExit, while the constructor's load or a successful persistence event clears
 * it. Copy and cut put an item on a private clipboard, which enables paste.
 */
package com.dranotia.clientui.device.printer.bookmark;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkLoader;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkLoaderFactory;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkPersistenceEvent;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkPersistenceListener;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkSaver;
import com.dranotia.clientui.device.printer.bookmark.persistence.BookmarkSaverFactory;
import com.dranotia.markvision.widget.MVPAction;
import com.dranotia.markvision.widget.MVPTree;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;

import core.BooleanElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GUI for managing bookmarks.
 * 
 */
public class BookmarkManagementPanel extends MVPanel implements BookmarkPersistenceListener, ClipboardOwner, TreeModelListener
{
    /**
     * Fixed serialization version id for this Serializable Swing panel.
     */
    private static final long serialVersionUID = -5099443937968734961L;
    
    /**
     * Resource directory prefix; each icon file name below is appended to it to form the path
     * given to ImageLoader, for example BOOKMARK_ICONS_PATH + "delete.gif".
     */
    public static final String BOOKMARK_ICONS_PATH = "/graphics/bookmark/";
    
    
    /**
     * Log object for this class.
     */
    private static final Log LOG = LogFactory.getLog(BookmarkManagementPanel.class);
        
    
    /**
     * Factor applied to the panel's computed preferred width once all three sub-panels are added,
     * so a 400-pixel-wide layout becomes 700 pixels; the height is kept as computed.
     */
    private static final double BOOKMARK_DIALOG_WIDTH_MULTIPLIER = 1.75;
    
    
    /**
     * Name of the file containing the 'New Folder' icon.
     */
    private static final String FOLDER_ICON_FILE = "add-folder.gif";
    
    /**
     * Name of the file containing the 'New Bookmark' icon.
     */
    private static final String BOOKMARK_ICON_FILE = "add-bookmark.gif";
    
    /**
     * Name of the file containing the 'Properties' icon.
     */
    private static final String PROPERTIES_ICON_FILE = "properties.gif";
    
    /**
     * Name of the file containing the 'Delete' icon.
     */
    private static final String DELETE_ICON_FILE = "delete.gif";
    
    /**
     * Icon for creating new folders.
     */
    private static Icon FOLDER_ICON;
    
    /**
     * Icon for creating new bookmarks.
     */
    private static Icon BOOKMARK_ICON;
    
    /**
     * Icon for editing bookmarks and folders.
     */
    private static Icon PROPERTIES_ICON;
    
    /**
     * Icon for removing bookmark items.
     */
    private static Icon DELETE_ICON;
    
    
    
    /**
     * Loads the four action icons once, when the class is loaded, in the order folder, bookmark,
     * delete, properties. If a load throws IOException the error is logged, and that icon and
     * every icon after it stay null, so the matching actions are built with a null icon.
     */
    static
    {
        try
        {
            FOLDER_ICON = new ImageIcon(ImageLoader.getImage(BOOKMARK_ICONS_PATH +
                    FOLDER_ICON_FILE));
            BOOKMARK_ICON = new ImageIcon(ImageLoader.getImage(BOOKMARK_ICONS_PATH +
                    BOOKMARK_ICON_FILE));
            DELETE_ICON = new ImageIcon(ImageLoader.getImage(BOOKMARK_ICONS_PATH +
                    DELETE_ICON_FILE));
            PROPERTIES_ICON = new ImageIcon(ImageLoader.getImage(BOOKMARK_ICONS_PATH +
                    PROPERTIES_ICON_FILE));
        }
        catch (IOException ioe)
        {
            LOG.error("Could not load icons!", ioe);
        }
    }
    
    
    /**
     * Action for creating new bookmark folders.
     */
    private final Action _newFolderAction = new NewFolderAction();
    
    /**
     * Action for creating new bookmarks.
     */
    private final Action _newBookmarkAction = new NewBookmarkAction();
    
    /**
     * Action used for removing folders and bookmarks.
     */
    private final Action _deleteAction = new DeleteAction();
    
    /**
     * Action for editing bookmark and folder properties.
     */
    private final Action _propertiesAction = new PropertiesAction();
    
    /**
     * Action used to cut and move nodes.
     */
    private final Action _cutAction = new CutAction();
    
    /**
     * Action used to copy nodes.
     */
    private final Action _copyAction = new CopyAction();
    
    /**
     * Action used to paste nodes.
     */
    private final PasteAction _pasteAction = new PasteAction();
    
    /**
     * Clipboard.
     */
    private final Clipboard _clipboard = new Clipboard("BOOKMARKS");
    
    /**
     * JTree containing bookmark items.
     */
    private MVPTree _tree;
    
    /**
     * TreeModel for <code>_tree</code>.
     */
    private BookmarkTreeModel _treeModel;
    
    
    /**
     * Last node reported by the tree selection listener. It is replaced only when a non-null node
     * is selected, so it keeps the previous node after the selection clears. SaveAction hands it
     * to both the saver and the save dialog.
     */
    private DefaultMutableTreeNode _selectedNode;
    
    /**
     * The flag that controls whether the user should be prompted to save the
     * bookmark tree before exiting. This flag is set to <code>true</code> each time
     * a tree model/structure event occurs, and reset to <code>false</code> when the
     * user saves the bookmark tree.
     */
    private boolean _shouldPromptBeforeExit;
    
    /**
     * Listener registered on each loader and saver. It is set to this panel just before each use,
     * so persistence events always come back to bookmarksPersisted.
     */
    BookmarkPersistenceListener _bpl;
    
    /**
     * Root node read from bookmarks.pbm by the constructor; stays null when the file does not
     * exist or loading throws before the assignment.
     */
    private DefaultMutableTreeNode _rootNode;
    
    
    /**
     * Forwards a status line to eventOccurred with this panel as the source. bookmarksPersisted
     * passes 7 as msgType for a success and 5 for a failure.
     */
    public void broadcastBookmarkMsg(String outMessage, int msgType) 
    {
        eventOccurred(this, outMessage, msgType);
    }
    
    
    
    /**
     * Turns a persistence event into one or more status messages. A Map source carries a single
     * "saveSuccessful" or "loadSuccessful" BooleanElem and yields one message; any other source is
     * cast to MapElem, whose children map each printer handler to a result string, and yields one
     * message per printer. Any success clears the unsaved-changes flag.
     */
    @SuppressWarnings("unchecked")
    public void bookmarksPersisted(BookmarkPersistenceEvent event) {
        // One buffer serves every message; the per-printer branch empties it at the start of each
        // iteration so messages do not run together.
        StringBuffer sb = new StringBuffer();
        int iType = 0;
        Object oo = event.getSource();
        if(oo instanceof Map){
            // If the map holds neither key, bSuccess stays false and no operation label is added,
            // so the message is just " - " plus the failure label, sent with type 5.
            boolean bSuccess = false;
            Map map = (Map)oo;
            if(map.containsKey("saveSuccessful")){                
                sb.append(_labels.getString("SaveBookmark"));
                bSuccess = ((BooleanElem)map.get("saveSuccessful")).booleanValue();                  
            }
            else if(map.containsKey("loadSuccessful")){
                sb.append(_labels.getString("LoadBookmark"));
                bSuccess = ((BooleanElem)map.get("loadSuccessful")).booleanValue();
            }
            sb.append(" - ");
            // message type 7 for success, 5 for failure
            iType = bSuccess ? 7 : 5;
            // The inner test only flips the flag when it is true, so in effect any success sets
            // _shouldPromptBeforeExit to false.
            if(7 == iType){
                sb.append(_labels.getString("Success"));
                if(_shouldPromptBeforeExit)
                    _shouldPromptBeforeExit = !_shouldPromptBeforeExit;
            }
            else if(5 == iType){
                sb.append(_labels.getString("Failure"));
            }
            broadcastBookmarkMsg(sb.toString(), iType);
        }
        else{
            // Each child name is a printer handler and its value is the result for that printer.
            // For children p1 = "SUCCESS" and p2 = "ERROR" two messages go out: the save label, "
            // - ", p1's name, ": SUCCESS" with type 7, then the same for p2 ending in ": Failure"
            // with type 5.
            MapElem me = (MapElem)oo;
            Enumeration enumer = me.getChildNames();            
            while(enumer.hasMoreElements()){
                sb.delete(0, sb.length());                
                sb.append(_labels.getString("SaveBookmark"));
                sb.append(" - ");
                String sPrinterHandler = (String)enumer.nextElement();
                core.Element nameElement = me.getChild(sPrinterHandler);
                String sRC = nameElement.stringValue();                
                // Any result other than the exact string "SUCCESS" is replaced by the literal
                // "Failure", so the type test on the next line only ever sees one of those two
                // values.
                sRC = sRC.equals("SUCCESS") ? sRC : "Failure";
                iType = sRC.equals("SUCCESS") ? 7 : 5;
                if(iType == 7 && _shouldPromptBeforeExit) {
                    _shouldPromptBeforeExit = !_shouldPromptBeforeExit;
                }
                String sPrinterName = null;
                // Asks the printer for its display name through the conduit; if the call throws
                // MethodException, the raw handler string is shown in its place.
                try{
                    sPrinterName = _conduit.callMethod(sPrinterHandler, "getName").stringValue();
                }
                catch (MethodException me1) {
                    sPrinterName = sPrinterHandler;
                }
                sb.append(sPrinterName).append(": ").append(sRC);
                broadcastBookmarkMsg(sb.toString(), iType);
            }
        }            
    }
    
    /**
     * Constructor. Creates a new <code>BookmarkManagementPanel</code> with a
     * <code>BorderLayout</code>.
     *
     * @param conduit  <code>OutputConduit</code> through which commands are sent.
     */
    public BookmarkManagementPanel(final OutputConduit conduit)
    {
        super(conduit);
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("BookmarkManagementPanel(conduit = " + conduit + ") - start");
        }
        
        // The toolbar must be built before the tree panel. createToolbarPanel disables the folder,
        // bookmark, delete and properties actions, and createTreePanel then selects the root,
        // whose selection listener enables the actions that apply to it; reversing the two calls
        // would leave them disabled while the root is selected.
        setLayout(new BorderLayout());
        
        add(createToolbarPanel(), BorderLayout.NORTH);
        add(createTreePanel(), BorderLayout.CENTER);
        add(createButtonPanel(), BorderLayout.SOUTH);
        
        // The width is scaled only after all three panels are added, because getPreferredSize is
        // computed from the children; reading it earlier would scale a smaller size.
        setPreferredSize(new Dimension(
            (int)(getPreferredSize().getWidth() * BOOKMARK_DIALOG_WIDTH_MULTIPLIER),
            (int)getPreferredSize().getHeight()));
        
        if(LOG.isDebugEnabled())
        {
            LOG.debug("BookmarkManagementPanel() - preferredSize: " + getPreferredSize());
        }
        
        if(LOG.isTraceEnabled())
        {
            LOG.trace("BookmarkManagementPanel() - end");
        }
        
        // Restores the last saved tree from bookmarks.pbm in the JVM working directory (user.dir),
        // the same file SaveAction writes. Any exception, from opening, loading or installing the
        // root, is printed and the panel keeps the default tree.
        try{
        	File f = new File(System.getProperty("user.dir") + File.separator + "bookmarks.pbm");
        	if(f.exists()){
        		FileInputStream fis = new FileInputStream(f);
        		try{
        		// The loader is given the conduit and the element names "BOOKMARKS", "Folder" and
        		// "Bookmark". The panel registers itself before loadBookmarks so that load results
        		// reach bookmarksPersisted.
        		BookmarkLoader loader = BookmarkLoaderFactory.createBookmarkLoader(fis, _conduit, Arrays.asList(new String[]{"BOOKMARKS", "Folder", "Bookmark"}));
				_bpl = this;
				loader.addBookmarkPersistenceListener(_bpl);
				_rootNode = loader.loadBookmarks();        	            
				// Installing the loaded root and reloading can raise model events that set the
				// flag through this panel's TreeModelListener methods; clearing the flag last
				// marks the freshly loaded tree as saved.
				_treeModel.setRootHonoringSizeRestriction(_rootNode);
				_treeModel.reload();
				_shouldPromptBeforeExit = false;
        		}
        		finally{
        			// Closed in finally so the file handle is released even when loading or
        			// installing the root throws.
        			fis.close();
        		}
        	}
        }
        catch(Exception e){
        	e.printStackTrace();
        }                
    }
    
    
    /* (non-Javadoc)
     * @see com.dranotia.clientui.MVPanel#shutDown()
     */
    public void shutDown()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("shutDown() - start");
        }
        
        // The base class shuts down first, then the shared BookmarkItemDialogFactory instance is
        // told to clean up.
        super.shutDown();
        
        BookmarkItemDialogFactory.getInstance().cleanup();
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("shutDown() - end");
        }
    }
    
    
    /* (non-Javadoc)
     * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
        // Nothing needs to happen when the private clipboard's contents are replaced; the call is
        // only traced.
        if(LOG.isTraceEnabled())
        {
            LOG.trace("lostOwnership(clipboard = " + clipboard + ", contents = " + contents +
                ") - start/end");
        }
    }
    
    
    
    /**
     * Determines whether the user should be prompted to save the bookmark tree
     * before exiting.
     *
     * @return <code>true</code> if the user should be prompted to save the bookmark
     *  tree before exiting; <code>false</code> otherwise.
     */
    public boolean shouldPromptBeforeExit() {
        // Set by every TreeModelListener callback below, and cleared by the constructor's load or
        // by a successful load or save event in bookmarksPersisted.
        return _shouldPromptBeforeExit;
    }
    
    
    
    /* (non-Javadoc)
     * @see javax.swing.event.TreeModelListener#treeNodesChanged(javax.swing.event.TreeModelEvent)
     */
    public void treeNodesChanged(TreeModelEvent tme) {
        // Any change event marks the tree as unsaved, including a property edit of an existing
        // item, which reports through nodeChanged.
        _shouldPromptBeforeExit = true;
    }

    
    
    /* (non-Javadoc)
     * @see javax.swing.event.TreeModelListener#treeNodesInserted(javax.swing.event.TreeModelEvent)
     */
    public void treeNodesInserted(TreeModelEvent tme) {
        // Inserts from new items, loads that insert through the model, and similar insert events
        // all mark the tree as unsaved.
        _shouldPromptBeforeExit = true;
    }
    
    

    /* (non-Javadoc)
     * @see javax.swing.event.TreeModelListener#treeNodesRemoved(javax.swing.event.TreeModelEvent)
     */
    public void treeNodesRemoved(TreeModelEvent tme) {
        // Deletions and cuts, which go through removeNodeFromParent, mark the tree as unsaved.
        _shouldPromptBeforeExit = true;
    }
    

    
    
    /* (non-Javadoc)
     * @see javax.swing.event.TreeModelListener#treeStructureChanged(javax.swing.event.TreeModelEvent)
     */
    public void treeStructureChanged(TreeModelEvent tme) {
        // Whole-structure events, such as those a reload can raise, also mark the tree as unsaved.
        _shouldPromptBeforeExit = true;
    }
    
    
    /**
     * Creates the JComponent which contains the toolbar buttons for managing
     * bookmarks.
     *
     * @return JComponent containing toolbar buttons
     */
    private JComponent createToolbarPanel()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createToolbarPanel() - start");
        }
        
        final JPanel toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        
        // New folder button
        final MVPButton folderButton = new MVPButton(_newFolderAction);
        // Each toolbar action starts disabled; the tree selection listener turns it on once a node
        // that allows it is selected.
        _newFolderAction.setEnabled(false);
        
        // New bookmark button
        final MVPButton bookmarkButton = new MVPButton(_newBookmarkAction);
        _newBookmarkAction.setEnabled(false);
        
        // Delete button
        final MVPButton deleteButton = new MVPButton(_deleteAction);
        _deleteAction.setEnabled(false);
        
        // Properties button
        final MVPButton propertiesButton = new MVPButton(_propertiesAction);
        _propertiesAction.setEnabled(false);
        
        toolbarPanel.add(folderButton);
        toolbarPanel.add(bookmarkButton);
        toolbarPanel.add(deleteButton);
        toolbarPanel.add(propertiesButton);
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createToolbarPanel() - end - return value = " + toolbarPanel);
        }
        return toolbarPanel;
    }
    
    /**
     * Create the tree panel containing bookmark items.
     *
     * @return the tree panel containing bookmark items
     */
    private JComponent createTreePanel()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createBookmarkTree() - start");
        }
        
        // Construct tree to contain bookmark items.
        RootFolder rootFolder = new RootFolder(null);
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootFolder);
        
        try
        {
            _treeModel = new BookmarkTreeModel(rootNode);
            // Registering this panel on the model is what drives _shouldPromptBeforeExit through
            // the four TreeModelListener methods.
            _treeModel.addTreeModelListener(this);
        }
        catch(ExceededSizeLimitException esle)
        {
            showTooManyNodesMessage();
        }
        
        // Construct panel to contain tree
        _tree = new MVPTree(_treeModel);
        // Only one node can be selected, because every action works on a single node taken from
        // the selection.
        _tree.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);
        // The listener is attached before the root is selected, so that the setSelectionPath call
        // below fires it and sets the first action states.
        _tree.addTreeSelectionListener(new BookmarkTreeSelectionListener());
        _tree.setCellRenderer(new BookmarkTreeCellRenderer());
        // Inline editing is off, so names change only through the properties dialog, where
        // ItemNameVetoableChangeListener checks them.
        _tree.setEditable(false);
        _tree.setSelectionPath(new TreePath(rootNode.getPath()));
        _tree.setContextMenu(createContextMenu());
        // A double-click on a node runs the same Properties action as the toolbar button and the
        // context menu.
        _tree.setDoubleClickAction(_propertiesAction);
        
        JScrollPane treePanel = new JScrollPane(_tree);
        treePanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(10, 10, 10, 10),
            BorderFactory.createRaisedBevelBorder()));
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createBookmarkTree() - end - return value = " + treePanel);
        }
        return treePanel;
    }
    
    /**
     * Creates the <code>JComponent</code> which contains the button panel used to load
     * and save bookmarks.
     *
     * @return <code>JComponent</code> containing load and save button panel.
     */
    private JComponent createButtonPanel()
    {
        if(LOG.isTraceEnabled())
        {
            LOG.trace("createButtonPanel() - start");
        }
        
        // Load and Save sit on the right, in that order, below the tree; Alt+L and Alt+S trigger
        // them through the mnemonics.
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttonPanel.setName("buttonPanel");
        
        final MVPButton loadButton = new MVPButton(new LoadAction());
        loadButton.setActionCommand("loadAction");
        loadButton.setMnemonic('L');
        buttonPanel.add(loadButton);
        
        final MVPButton saveButton = new MVPButton(new SaveAction());
        saveButton.setActionCommand("saveAction");
        saveButton.setMnemonic('S');
        buttonPanel.add(saveButton);
        
        if(LOG.isTraceEnabled())
        {
            LOG.trace("createButtonPanel() - end - return value = " + buttonPanel);
        }
        return buttonPanel;
    }
    
    
    /**
     * Instantiates the context menu for managing the bookmarks.
     *
     * @return context menu for managing the bookmarks.
     */
    private JPopupMenu createContextMenu()
    {
        if(LOG.isTraceEnabled())
        {
            LOG.trace("createContextMenu() - start");
        }
        
        // The context menu reuses the same Action objects as the toolbar, so an action enabled or
        // disabled by the selection listener changes state in both places at once.
        final JPopupMenu menu = new JPopupMenu();
        
        // The creation, delete and properties items take their labels from resource keys; cut,
        // copy and paste go through the one-argument overload and keep the action's own name.
        menu.add(createContextMenuItem(_newFolderAction, "NewFolder"));
        menu.add(createContextMenuItem(_newBookmarkAction, "NewBookmark"));
        menu.addSeparator();
        
        menu.add(createContextMenuItem(_cutAction));
        menu.add(createContextMenuItem(_copyAction));
        menu.add(createContextMenuItem(_pasteAction));
        
        menu.addSeparator();
        menu.add(createContextMenuItem(_deleteAction, "Delete"));
        menu.add(createContextMenuItem(_propertiesAction, "Properties"));
        
        if(LOG.isTraceEnabled())
        {
            LOG.trace("createContextMenu() - end - return value = " + menu);
        }
        return menu;
    }
    
    /**
     * Instantiates an <code>JMenuItem</code> with the specified <code>Action</code>.
     * The <code>JMenuItem</code> takes its text from the specified <code>Action</code>
     * and shows no icon.
     *
     * @param action the action
     *
     * @return the menu item form of the action
     */
    private JMenuItem createContextMenuItem(final Action action)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createContextMenuItem(action = " + action + ") - start");
        }
        
        // A null key tells the two-argument overload to leave the text and mnemonic the action
        // supplies.
        final JMenuItem menuItem = createContextMenuItem(action, null);
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createContextMenuItem() - end - return value = " + menuItem);
        }
        return menuItem;
    }
    
    /**
     * Instantiates an <code>JMenuItem</code> with the specified <code>Action</code>,
     * using the specified lookUpKey to look up the menu item label and mnemonic in
     * the resource bundle.
     *
     * @param action    the action
     * @param lookUpKey the values to use for retrieving the menu item's label and
     *                  mnemonic, or <code>null</code> to read the label and mnemonic from
     *                  the action itself
     *
     * @return the menu item form of the action
     */
    private JMenuItem createContextMenuItem(final Action action, final String lookUpKey)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createContextMenuItem(action = " + action + ", lookUpKey = " +
                lookUpKey + ") - start");
        }
        
        final JMenuItem menuItem = new JMenuItem(action);
        
        // The icon is removed so the menu shows text only, even for actions built with an icon.
        menuItem.setIcon(null);
        
        if (lookUpKey != null)
        {
            menuItem.setText(_labels.getString(lookUpKey));
            // The mnemonic is the first character of the resource value under the key plus
            // "Mnemonic", for example "DeleteMnemonic" for "Delete"; an empty value there would
            // make charAt(0) throw StringIndexOutOfBoundsException.
            menuItem.setMnemonic(_labels.getString(lookUpKey + "Mnemonic").charAt(0));
        }
        
        if (LOG.isTraceEnabled())
        {
            LOG.trace("createContextMenuItem() - end - return value = " + menuItem);
        }
        return menuItem;
    }
    
    /**
     * Shows a <code>JOptionPane</code> notifying the user that an attempt has been
     * made to add more bookmarks and/or folders to the tree than is allowed.
     */
    private void showTooManyNodesMessage()
    {
        // The model's maximum size is formatted into the message pattern through MessageFormat;
        // the dialog is parented to the window that holds this panel.
        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this),
            MessageFormat.format(_labels.getString("BookmarkLimitExceededMsg"),
            new Integer(_treeModel.getMaxSize())),
            _labels.getString("BookmarkLimitExceeded"),
            JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * <code>SaveAction</code> is an <code>Action</code> class for saving bookmarks.
     *
     */
    private class SaveAction extends MVPAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(SaveAction.class);
        
        
        public SaveAction() {
            // The label "Save..." is passed straight to MVPAction.
            super("Save...");
            if(LOG.isTraceEnabled())
            {
                LOG.trace("SaveAction() - start/end");
            }
        }
        
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        
        /**Saves into a local file, then shows the save dialog.*/
        public void actionPerformed(ActionEvent ae) {
            if(LOG.isTraceEnabled()){
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
            
            try{
	            // Always writes the whole tree first to bookmarks.pbm in the working directory,
	            // the file the constructor reads at the next start, then opens the save dialog
	            // whether or not that local write succeeded.
	            FileOutputStream fos = new FileOutputStream(System.getProperty("user.dir") + File.separator + "bookmarks.pbm");
	            try{
	            // The saver receives the tree model, the last selected node, the output stream and
	            // the conduit.
	            BookmarkSaver saver = BookmarkSaverFactory.createBookmarkSaver(_tree.getModel(), _selectedNode, fos, _conduit);	    
	            // The panel listens only while this save runs and is removed afterwards, so the
	            // saver's results come back through bookmarksPersisted.
	            _bpl = BookmarkManagementPanel.this;
				saver.addBookmarkPersistenceListener(_bpl);
				saver.saveBookmarks(true);
				saver.removeBookmarkPersistenceListener(_bpl);
	            }
	            finally{
	            	// Closing in finally releases the file even when the saver throws.
	            	fos.close();
	            }
            }
            catch(Exception e){
            	e.printStackTrace();
            }
            // Precondition: the panel's window ancestor must be a Frame, otherwise the cast throws
            // ClassCastException. The dialog is also given this panel, the model, the last
            // selected node and the conduit.
            SaveBookmarkDialog dlg = new SaveBookmarkDialog((Frame)SwingUtilities.getWindowAncestor(BookmarkManagementPanel.this),
                    VisualProxy._labels.getString("SaveBookmark"), _tree.getModel(), _selectedNode, _conduit, BookmarkManagementPanel.this);
            dlg.show();                                
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }
        }
    }
    
    
    /**
     * <code>LoadAction</code> is an <code>Action</code> class for loading bookmarks.
     *
     */
    private class LoadAction extends MVPAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(LoadAction.class);
        
        
        public LoadAction()
        {
            super("Load...");
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("LoadAction() - start/end");
            }
        }
        
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae)
        {
            if(LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
            
                // Shows the load dialog, then reads its loaded root and _selectedPrinters and
                // merges the loaded top-level items into the tree next to the current selection.
                // The same Frame precondition applies as in SaveAction.
                LoadBookmarkDialog lbd = new LoadBookmarkDialog((Frame)SwingUtilities.getWindowAncestor(BookmarkManagementPanel.this),
                    VisualProxy._labels.getString("LoadBookmark"), _conduit, BookmarkManagementPanel.this);
                
                lbd.show();
                
                // getBookmarkRoot() is null after a cancel or a file that could not be read.
                DefaultMutableTreeNode loadedTree = lbd.getBookmarkRoot();
                
                // A null or childless result merges nothing; the else branch only reloads the
                // model.
                int bookMarkCount = loadedTree == null ? 0 : loadedTree.getChildCount();
                if(bookMarkCount > 0){
                    int iIndex = 0;
                    String sPrinterName = "";
    				try {
    					String sTmp = null;
    					// Takes the first printer id from the string form of _selectedPrinters,
    					// split on '[' and ','. For "[p1, p2]" the first token is "p1"; for "[p1]"
    					// it is "p1]" and the trailing bracket is cut off. The trimmed id is then
    					// used to read "<id>.getName" through the conduit.
    					StringTokenizer st = new StringTokenizer(lbd._selectedPrinters.toString(),"[,");
    					sTmp = st.nextToken();
    					sTmp = sTmp.endsWith("]") ? sTmp.substring(0, sTmp.length()-1) : sTmp;
    					sPrinterName = sTmp.trim();
    					sPrinterName = _conduit.getData(sPrinterName+".getName").stringValue();
    				} catch (GetDataException gee) {            
    					// When the name lookup fails, the loaded items go into a temporary
    					// "FromFile" folder that is unpacked later; otherwise they go under a
    					// folder named after the printer.
    					sPrinterName = null;
    					LOG.error("Error getting name of the printer : ",gee);
    				}
    				DefaultMutableTreeNode printerRoot = null;
                    DefaultMutableTreeNode fromFileRoot = null;
    				if(sPrinterName != null) {
    	            	Folder fi = new Folder(sPrinterName, null, null);
    	            	printerRoot = new DefaultMutableTreeNode(fi);
    	            	printerRoot.setAllowsChildren(true);
    				} else {
    					Folder fi = new Folder("FromFile", null, null);
	            		fromFileRoot = new DefaultMutableTreeNode(fi);
	            		fromFileRoot.setAllowsChildren(true);
    				}
    				try{
                    DefaultMutableTreeNode parentNode = TreeHelper.getParentNode(_tree, false);
	                DefaultMutableTreeNode selectedNode = TreeHelper.getSelectedNode(_tree, false);	            	            
	                // Each pass takes child 0, because add() detaches the node from loadedTree, so
	                // the next child moves to index 0. With three children, three passes move all
	                // of them in order and leave loadedTree empty.
	                for (;iIndex<bookMarkCount; iIndex++){
	                	// always get the first child
	                	DefaultMutableTreeNode tmpNode = (DefaultMutableTreeNode)loadedTree.getChildAt(0);
	                	if(printerRoot != null)
	                		printerRoot.add(tmpNode);
	                	else
	                		fromFileRoot.add(tmpNode);
	                }
	                // An item in the parent that already has the printer's name is removed first,
	                // so a reload replaces the old printer folder. The removal goes straight to
	                // the node and raises no model event; the reload below refreshes the view.
	                if((sPrinterName != null) && _treeModel.getNamedItemIndex(sPrinterName, parentNode) > -1) 
	                parentNode.remove(_treeModel.getNamedItemIndex(sPrinterName, parentNode));	                
                	// In the FromFile case the temporary folder itself is never inserted; each
                	// child is moved into parentNode at one past the selection. Taking index 0
                	// again relies on the insert detaching the node from fromFileRoot. Each later
                	// item lands right after the selection and ahead of the earlier ones, so
                	// loaded A, B, C end up as C, B, A.
                	if(printerRoot == null) {	                	
	                	DefaultMutableTreeNode lastInsertedNode = null;	                	
	                	for(int idx = 0; idx < bookMarkCount; idx++){
		                	lastInsertedNode = (DefaultMutableTreeNode)fromFileRoot.getChildAt(0);
		                	_treeModel.insertNodeInto(lastInsertedNode, parentNode, parentNode.getIndex(selectedNode)+1);
		                }
	                	// Scrolls to the last node inserted, which is the one placed directly
	                	// after the selection.
	                	_tree.scrollPathToVisible(new TreePath(lastInsertedNode.getPath()));
	                }	                
	                else {
	                	// In the printer case the whole printer folder is inserted as one node
	                	// right after the selection.
	                	_treeModel.insertNodeInto(printerRoot, parentNode, parentNode.getIndex(selectedNode)+1);
	                	_tree.scrollPathToVisible(new TreePath(printerRoot.getPath()));
	                }
	                // A full reload is needed because the earlier removal and the node moves were
	                // made on the nodes directly, not through model calls.
	                _treeModel.reload();
	                printerRoot = null;
	                fromFileRoot = null;
                }
                catch(Exception e){
               	 	e.printStackTrace();
                }
               }
               else{
            	   // Nothing was loaded, so the view is just refreshed.
            	   _treeModel.reload();
               }
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }
        }
    }
    
    /**
     * <code>PasteAction</code> is an <code>Action</code> class for pasting bookmark items.
     *
     */
    private class PasteAction extends MVPAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(PasteAction.class);
        
        /**
         * Default constructor.
         */
        public PasteAction()
        {
            super("Paste");
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("PasteAction() - start");
            }
            
            
            // Paste starts disabled; CopyAction enables it the first time an item is placed on the
            // clipboard.
            setEnabled(false);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("PasteAction() - start/end");
            }
        }
        
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae)
        {
            if(LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
            
            try
            {
                // Reads from the panel's private clipboard. Only BookmarkItemTransferable.FLAVOR
                // is requested, and an IOException or UnsupportedFlavorException is logged and
                // ends the paste.
                Transferable contents = _clipboard.getContents(BookmarkManagementPanel.this);
                
                BookmarkItem item = (BookmarkItem)contents.getTransferData(
                    BookmarkItemTransferable.FLAVOR);
                
                // The target parent is found the same way as for new items, through
                // TreeHelper.getParentNode with forEdit false.
                DefaultMutableTreeNode parentNode = TreeHelper.getParentNode(_tree, false);
                
                String origName = item.getName();
                // The new name is worked out from the parent's current children before the node is
                // added, so the pasted node is never counted against itself.
                String defaultName = determineDefaultBookmarkItemName(origName, parentNode);
                
                // setName is applied to the instance returned by AbstractBookmarkItem.newInstance,
                // not to the object held by the clipboard.
                item =AbstractBookmarkItem.newInstance(item);
                item.setName(defaultName);
                
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("Pasting " + origName + " into " + parentNode.getUserObject() +
                        " as " + item);
                }
                
                                
                // The pasted node is barred from having children, in line with copy and cut being
                // enabled only for nodes that cannot have children.
                DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(item);
                dmtn.setAllowsChildren(false);                
                // Appended at the end of the parent straight through the node, not at the
                // selection; the reload refreshes the view.
                parentNode.add(dmtn);
                _treeModel.reload();
            }
            catch (IOException e)
            {
                LOG.error(e);
            }
            catch(UnsupportedFlavorException e)
            {
                LOG.error(e);
            }
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }
        }
        
        /**
         * Determines the default bookmark item name of the object being copied from the
         * clipboard.
         *
         * @param origName   the name of the object as it appears on the clipboard
         * @param parentNode the parent node of the node that is being pasted
         *
         * @return the default bookmark item name
         */
        private String determineDefaultBookmarkItemName(final String origName,
            final DefaultMutableTreeNode parentNode)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("determineDefaultBookmarkItemName(origName = " + origName +
                    ", parentNode = " + parentNode + ") - start");
            }
            
            // Counts the parent's children whose displayed text contains origName anywhere, not
            // only exact matches. With origName "Home" and children "Home" and "Home page",
            // numMatches is 2 and the additional-copy pattern is filled with "Home" and "2"; one
            // match uses the first-copy pattern and none keeps "Home".
            int numMatches = 0;
            
            final int childCount = parentNode.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode)parentNode.getChildAt(i);
                
                if (node.getUserObject().toString().indexOf(origName) != -1)
                {
                    numMatches++;
                }
            }
            
            String defaultName = null;
            switch (numMatches)
            {
                case 0:
                    defaultName = origName;
                    break;
                case 1:
                    defaultName = MessageFormat.format(VisualProxy._labels.getString(
                        "BookmarkFirstCopyOf"), new Object[] { origName });
                    break;
                default:
                    defaultName = MessageFormat.format(VisualProxy._labels.getString(
                        "BookmarkAdditionalCopyOf"), new Object[] { origName,
                        String.valueOf(numMatches) });
                    break;
            }
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("determineDefaultBookmarkItemName() - end - return value = " +
                    defaultName);
            }
            return defaultName;
        }
    }
    
    /**
     * <code>CopyAction</code> is an <code>Action</code> class for copying bookmark
     * items.
     *
     */
    private class CopyAction extends MVPAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(CopyAction.class);
        
        /**
         * Default constructor.
         */
        public CopyAction()
        {
            super("Copy");
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("CopyAction() - start/end");
            }
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("CopyAction() - end");
            }
        }
        
        /**
         * Creates an Action from a lookup key.
         *
         * @param lookupKey key used to retrieve Action name
         */
        public CopyAction(String lookupKey)
        {
            // Lets a subclass supply its own label key; CutAction uses it with "Cut".
            super(lookupKey);
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("CopyAction(lookupKey = " + lookupKey + ") - start/end");
            }
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("CopyAction() - end");
            }
        }
        
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae)
        {
            if(LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
            
            DefaultMutableTreeNode currentSelection = (DefaultMutableTreeNode)
                TreeHelper.getCurrentSelection(_tree);
            
            // The root has no parent and must not be copied; this is checked only when assertions
            // are enabled, and the selection listener already enables copy only for nodes that
            // cannot have children.
            assert (currentSelection.getParent() != null);
            
            BookmarkItem item = (BookmarkItem)currentSelection.getUserObject();
            

            // Replaces whatever the private clipboard held, with this panel as owner, so only the
            // latest copied or cut item can be pasted.
            BookmarkItemTransferable contents = new BookmarkItemTransferable(item);
            _clipboard.setContents(contents, BookmarkManagementPanel.this);
            
            // Once enabled, paste stays enabled for the life of the panel; nothing in this class
            // disables it again.
            if (!_pasteAction.isEnabled())
            {
                _pasteAction.setEnabled(true);
            }
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }
        }
    }
    
    /**
     * <code>CutAction</code> is an <code>Action</code> class that moves bookmark items.
     *
     */
    private class CutAction extends CopyAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(CutAction.class);
        
        /**
         * Default constructor.
         */
        public CutAction()
        {
            super("Cut");
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("CutAction() - start/end");
            }
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("CutAction() - end");
            }
        }
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae)
        {
            if(LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
            
            // The copy runs first so the item is on the clipboard before the node leaves the tree.
            // DeleteAction still asks for confirmation, so answering No leaves the node in place
            // with its item on the clipboard.
            super.actionPerformed(ae);
            
            _deleteAction.actionPerformed(ae);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }
        }
    }
    
    /**
     * <code>PropertiesAction</code> is an <code>Action</code> class that is used to
     * edit the properties of selected bookmarks or folders.
     *
     */
    private class PropertiesAction extends AbstractEditBookmarkItemAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(PropertiesAction.class);
        
        /**
         * Default constructor.
         */
        public PropertiesAction()
        {
            // forEdit true makes the dialog's result replace the selected node's item instead of
            // adding a new node.
            super("BMProperties", PROPERTIES_ICON, true);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("PropertiesAction() - start/end");
            }
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("PropertiesAction() - end");
            }
        }
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae)
        {
            if(LOG.isTraceEnabled())
            {
                LOG.trace("PropertiesAction.actionPerformed(ae = " + ae + ") - start");
            }
            
            // Relies on a node being selected; the selection listener enables this action only
            // when one is.
            final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)
                _tree.getLastSelectedPathComponent();
            
            BookmarkItem item = (BookmarkItem)selectedNode.getUserObject();
            
            // The item is stored before the base actionPerformed runs, because the base reads it
            // to pick the dialog and fill its fields.
            setItem(item);
            
            super.actionPerformed(ae);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("PropertiesAction.actionPerformed() - end");
            }
        }
    }
    
    /**
     * <code>DeleteAction</code> is an <code>Action</code> class that removes the
     * currently selected bookmark items.
     *
     */
    private class DeleteAction extends MVPAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(DeleteAction.class);
        
        
        /**
         * Default constructor.
         */
        public DeleteAction()
        {
            super("BMDelete", DELETE_ICON);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("DeleteAction() - start/end");
            }
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("DeleteAction() - end");
            }
        }
        
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae)
        {
            if(LOG.isTraceEnabled())
            {
                LOG.trace("DeleteAction.actionPerformed(ae = " + ae + ") - start");
            }
            
            // Only a Yes answer removes anything; No or closing the dialog leaves the tree
            // unchanged.
            final int choice = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(
                BookmarkManagementPanel.this),
                VisualProxy._labels.getString("ConfirmItemRemoval"),
                VisualProxy._labels.getString("ConfirmRemoval"),
                JOptionPane.YES_NO_OPTION);
            
            if (choice == JOptionPane.YES_OPTION)
            {           
                MutableTreeNode currentNode = (MutableTreeNode)
                    TreeHelper.getCurrentSelection(_tree);
                
                assert (currentNode.getParent() != null);
                
                // Removing through the model raises a removal event, which marks the tree unsaved;
                // a folder goes with all of its children.
                _treeModel.removeNodeFromParent(currentNode);
            }
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("DeleteAction.actionPerformed() - end");
            }
        }
    }
    
    
    
    /**
     * <code>NewBookmarkAction</code> is an <code>Action</code> class for creating new
     * bookmarks.
     *
     */
    private class NewBookmarkAction extends AbstractEditBookmarkItemAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(NewBookmarkAction.class);
        
        /**
         * Default constructor.
         */
        public NewBookmarkAction()
        {
            // forEdit false makes the dialog's result be inserted as a new node after the
            // selection, subject to the model's size limit.
            super("BMNewBookmark", BOOKMARK_ICON, false);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("NewBookmarkAction() - start/end");
            }
        }
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae)
        {
            if(LOG.isTraceEnabled())
            {
                LOG.trace("NewBookmarkAction.actionPerformed(ae = " + ae + ") - start");
            }
            
            // A fresh Bookmark is created on each invocation, so each run starts the dialog from a
            // new item.
            BookmarkItem item = new Bookmark();
            
            setItem(item);
            
            super.actionPerformed(ae);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("NewBookmarkAction.actionPerformed() - end");
            }
        }
    }
    
    /**
     * <code>NewFolderAction</code> is an <code>Action</code> class for creating new
     * Bookmark folders.
     *
     */
    private class NewFolderAction extends AbstractEditBookmarkItemAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(NewFolderAction.class);
        
        /**
         * Default constructor.
         */
        public NewFolderAction()
        {
            super("BMNewFolder", FOLDER_ICON, false);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("NewFolderAction() - start/end");
            }
        }
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent ae)
        {
            if(LOG.isTraceEnabled())
            {
                LOG.trace("NewFolderAction.actionPerformed(ae = " + ae + ") - start");
            }
            
            // A fresh Folder is created on each invocation; after the dialog it is inserted as a
            // node that may hold children.
            BookmarkItem item = new Folder();
            
            setItem(item);
            
            super.actionPerformed(ae);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("NewFolderAction.actionPerformed() - end");
            }
        }
    }
    
    /**
     * Abstract <code>Action</code> class that serves as a base class for editing
     * <code>BookmarkItem</code>s (i.e., Folders and Bookmarks).
     *
     */
    private abstract class AbstractEditBookmarkItemAction extends MVPAction
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(AbstractEditBookmarkItemAction.class);
        
        
        /**
         * The key under which the <code>boolean</code> value
         * determining whether the action edits a new or existing
         * <code>BookmarkItem</code>.
         */
        private static final String FOR_EDIT_KEY = "forEdit";
        
        /**
         * The key under which the item being operated on is stored.
         */
        private static final String ITEM_KEY = "item";
        
        /**
         * The <code>PropertyChangeListener</code> used to get the modified
         * <code>BookmarkItem</code> from dialogs.
         */
        private final PropertyChangeListener _itemPropertyChangeListener =
                new ItemPropertyChangeListener();
        
        /**
         * The <code>VetoableChangeListener</code> used to enforce the uniqueness
         * rule on <code>BookmarkItem</code>s.
         */
        private final VetoableChangeListener _vetoableChangeListener =
                new ItemNameVetoableChangeListener();
        
        
        /**
         * Constructor. Creates an <code>AbstractEditBookmarkItemAction</code> with
         * the specified parameters.
         *
         * @param lookUpKey the key used to look up the action's label
         * @param icon      the action's icon
         * @param forEdit   determines whether the <code>AbstractEditBookmarkItemAction</code>
         *                  is for editing a new or existing <code>BookmarkItem</code>
         */
        public AbstractEditBookmarkItemAction(final String lookUpKey, final Icon icon,
                final boolean forEdit)
        {
            // Per-action state lives in the Action's key/value store under FOR_EDIT_KEY and
            // ITEM_KEY, so the listeners below read it with getValue.
            super(lookUpKey, icon);
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("AbstractEditBookmarkItemAction(lookupKey = " + lookUpKey +
                    ", icon = " + icon + ", forEdit = " + forEdit + ") - start");
            }
            
            putValue(FOR_EDIT_KEY, Boolean.valueOf(forEdit));
            
            if(LOG.isTraceEnabled())
            {
                LOG.trace("AbstractEditBookmarkItemAction() - end");
            }
        }
        
        
        /**
         * Adds the specified <code>BookmarkItem</code> to the bookmark tree.
         *
         * @param item the <code>BookmarkItem</code> to be added
         */
        @SuppressWarnings("unchecked")
        void addBookmarkItem(final BookmarkItem item)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("addBookmarkItem(item = " + item + ") - start");
            }
            
            // The new node goes into the parent from TreeHelper.getParentNode, at one past the
            // selected node. If the selected node is child 2, the new node is inserted at index 3.
            // If the selected node is not a child of that parent, getIndex returns -1 and the node
            // goes first, at index 0.
            final DefaultMutableTreeNode selectedNode =
                TreeHelper.getSelectedNode(_tree, false);
            
            final DefaultMutableTreeNode parentNode = TreeHelper.getParentNode(_tree, false);
            
            final DefaultMutableTreeNode node = new DefaultMutableTreeNode(item);
            
            // Only Bookmark nodes are barred from having children; folders and other items still
            // accept them.
            if (item instanceof Bookmark)
            {
                node.setAllowsChildren(false);
            }
            
            // Inserting through the model raises an insert event, which marks the tree unsaved.
            _treeModel.insertNodeInto(node, parentNode,
                parentNode.getIndex(selectedNode) + 1);

            _tree.scrollPathToVisible(new TreePath(node.getPath()));
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("addBookmarkItem() - end");
            }
        }
        
        /*
        (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(final ActionEvent ae)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed(ae = " + ae + ") - start");
            }
            
            // Adding is refused with the limit warning when the model cannot take more items;
            // editing an existing item is always allowed because it adds no node.
            if (!((Boolean)getValue(FOR_EDIT_KEY)).booleanValue() && !_treeModel.canAcceptItems())
            {
                showTooManyNodesMessage();
            }
            else
            {
                // The dialog is picked by the runtime class of the stored item, so Folder and
                // Bookmark each get their own dialog type from the shared factory.
                final AbstractBookmarkItemDialog itemDialog =
                        BookmarkItemDialogFactory.getInstance().getDialogForClass(
                        ((BookmarkItem)getValue(ITEM_KEY)).getClass(),
                        (Frame)SwingUtilities.getWindowAncestor(BookmarkManagementPanel.this));
                
                // The listeners are attached only for this showing and removed right after show()
                // returns, so a dialog the factory hands out again does not keep notifying this
                // action. This relies on show() returning only after the dialog closes.
                itemDialog.addPropertyChangeListener(_itemPropertyChangeListener);
                itemDialog.addVetoableChangeListener(_vetoableChangeListener);
                
                // The dialog fields are filled from the stored item before it is shown.
                itemDialog.setComponentsFromBookmarkItem((BookmarkItem)getValue(ITEM_KEY));
                itemDialog.show();
                
                itemDialog.removePropertyChangeListener(_itemPropertyChangeListener);
                itemDialog.removeVetoableChangeListener(_vetoableChangeListener);
            }
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("actionPerformed() - end");
            }
        }
        
        /**
         * Sets the item managed by this <code>Action</code>.
         *
         * @param item the item managed by the action
         */
        void setItem(final BookmarkItem item)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("setItem(item = " + item + ") - start");
            }
            
            // The item is replaced on every invocation by the subclass before the base
            // actionPerformed runs.
            putValue(ITEM_KEY, item);
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("setItem() - end");
            }
        }
        
        /**
         * <code>ItemNameVetoableChangeListener</code> ensures that the name of a
         * changed <code>BookmarkItem</code> is unique (if it has been changed).
         * 
         */
        private class ItemNameVetoableChangeListener implements VetoableChangeListener
        {
            
            /**
             * Log object for this class.
             */
            private final Log LOG = LogFactory.getLog(ItemNameVetoableChangeListener.class);
            
            
            /**
             * Determines whether the name of the specified item is acceptable. Name of
             * items has to be accepted by the tree model for the parent folder.
             *
             * @param pce the event
             *
             * @throws PropertyVetoException if the name of the item is not acceptable
             */
            public void vetoableChange(final PropertyChangeEvent pce)
                throws PropertyVetoException
            {
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("vetoableChange(pce = " + pce + ") - start");
                    LOG.trace("property = " + pce.getPropertyName() + "; oldValue = " +
                        pce.getOldValue() + "; newValue = " + pce.getNewValue());
                }
                
                // Only changes to the "Name" property are checked; any other property passes
                // without a veto.
                if ("Name".equals(pce.getPropertyName()))
                {
                    final String oldItemName = (String)pce.getOldValue();
                    final String newItemName = (String)pce.getNewValue();
                    
                    // An unchanged name is only logged here and still falls through to the
                    // uniqueness check below.
                    if (newItemName != null && newItemName.equals(oldItemName))
                    {
                        if(LOG.isDebugEnabled())
                        {
                            LOG.debug("vetoableChange() - end: newItemName same as oldItemName");
                        }
                    }
                    
                    // A null name is accepted without any uniqueness check.
                    if (newItemName == null)
                    {
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug("vetoableChange() - end: itemName == null");
                        }
                        return;
                    }
                    
                    // The action's forEdit flag is passed on, so the parent is looked up
                    // differently for renaming an existing item than for naming a new one.
                    final DefaultMutableTreeNode parentNode = TreeHelper.getParentNode(_tree,
                        ((Boolean)getValue(FOR_EDIT_KEY)).booleanValue());
                    
                    if (!_treeModel.canAcceptItemNamed(newItemName, parentNode))
                    {
                        // Throwing the veto rejects the new name in the dialog.
                        throw new PropertyVetoException("Name is not unique!", pce);
                    }
                }
                
                if(LOG.isTraceEnabled())
                {
                    LOG.trace("vetoableChange() - end");
                }
            }
        }
        
        
        /**
         * <code>ItemPropertyChangeListener</code> acquires the modified copy (or new)
         * instances of <code>BookmarkItem</code>s after they are edited.
         * 
         */
        private class ItemPropertyChangeListener implements PropertyChangeListener
        {
            
            /**
             * Log object for this class.
             */
            private final Log LOG = LogFactory.getLog(ItemPropertyChangeListener.class);
            
            
            /**
             * Gets the modified copy (or new instance) of a BookmarkItem from the
             * <code>PropertyChangeEvent</code>.
             *
             * @param pce the <code>PropertyChangeEvent</code> delivered by the edit dialog
             */
            public void propertyChange(final PropertyChangeEvent pce)
            {
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("propertyChange(pce = " + pce + ") - start");
                }
                
                // The event's new value is the edited or newly built item delivered by the dialog.
                final BookmarkItem item = (BookmarkItem)pce.getNewValue();
                
                // When editing, the selected node's item is swapped and nodeChanged raises a
                // change event, which refreshes the row and marks the tree unsaved; otherwise the
                // item is inserted as a new node.
                if (((Boolean)getValue(FOR_EDIT_KEY)).booleanValue())
                {
                    final DefaultMutableTreeNode selectedNode =
                            (DefaultMutableTreeNode)_tree.getLastSelectedPathComponent();
                    
                    selectedNode.setUserObject(item);
                    
                    _treeModel.nodeChanged(selectedNode);
                }
                else
                {
                    addBookmarkItem(item);
                }
                
                if (LOG.isTraceEnabled())
                {
                    LOG.trace("propertyChange() - end");
                }
            }
        }
    }
    
    /**
     * <code>BookmarkTreeSelectionListener</code> listens for changes in the selection
     * of the bookmark tree.
     * 
     */
    private class BookmarkTreeSelectionListener implements TreeSelectionListener
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(BookmarkTreeSelectionListener.class);
        
        
        /**
         * Updates the action states based on the selected node within the tree.
         *
         * @param e the <code>TreeSelectionEvent</code> as generated by the tree
         */
        public void valueChanged(final TreeSelectionEvent e)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("valueChanged(tse = " + e + ") - start");
            }
            
            // The new lead path is null when the selection is cleared, which leaves selectedNode
            // null and disables every action set here.
            DefaultMutableTreeNode selectedNode = null;
            TreePath leadPath = e.getNewLeadSelectionPath();
            
            if (leadPath != null)
            {
                selectedNode = (DefaultMutableTreeNode)leadPath.getLastPathComponent();
            }
            
            String nodeType = "";
            if(selectedNode != null) {
                // _selectedNode is updated only for a non-null selection, so it keeps the last
                // real node.
                _selectedNode = selectedNode;
                BookmarkItem bmkItem = (BookmarkItem)selectedNode.getUserObject();
                // The node kind comes from the item's core element: one with a "url" child counts
                // as a bookmark, anything else as a folder.
                MapElem me = (MapElem)bmkItem.toCoreElement();
                nodeType = me.hasChild("url") ? "bookmarks" : "folders";
            }
                        
            if(LOG.isDebugEnabled())
            {
                LOG.debug("Selected node: " + (selectedNode == null ? selectedNode :
                    selectedNode.getUserObject()));
            }
            
            // Creation and properties are enabled for any selected node; bookmarks are handled
            // below.
            boolean enabled = (selectedNode != null);
            _newFolderAction.setEnabled(enabled);
            _newBookmarkAction.setEnabled(enabled);
            _propertiesAction.setEnabled(enabled);
            
            boolean isRoot = false;
            boolean isLeaf = false;
            if (selectedNode != null)
            {
                isRoot = (selectedNode.getParent() == null);
                isLeaf = !selectedNode.getAllowsChildren();
            }
            
            // Delete needs a selection that is not the root, since only the root has a null
            // parent.
            _deleteAction.setEnabled(enabled && !isRoot);
            // Cut and copy are allowed only for nodes that cannot have children, so whole folders
            // are never put on the clipboard.
            _cutAction.setEnabled(isLeaf);
            _copyAction.setEnabled(isLeaf);
            
            // A bookmark cannot receive new items, so the creation actions enabled above are
            // turned off again here.
            if(nodeType.equals("bookmarks")) {
                _newFolderAction.setEnabled(false);
                _newBookmarkAction.setEnabled(false);
            }

            if (LOG.isTraceEnabled())
            {
                LOG.trace("valueChanged() - end");
            }
        }
    }
    
    /**
     * <code>BookmarkTreeCellRenderer</code> provides a cell renderer for
     * <code>BookmarkItem</code>s in the bookmark tree.
     * 
     */
    private class BookmarkTreeCellRenderer extends DefaultTreeCellRenderer
    {
        
        /**
         * Log object for this class.
         */
        private final Log LOG = LogFactory.getLog(BookmarkTreeCellRenderer.class);
        
        
        /*
        (non-Javadoc)
         * @see javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
         */
        public Component getTreeCellRendererComponent(final JTree tree, final Object value,
            final boolean sel, final boolean expanded, final boolean leaf, final int row,
            final boolean hasFocus)
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace("getTreeCellRendererComponent(tree = " + tree + ", value = " + value +
                    ", sel = " + sel + ", expanded = " + expanded + ", leaf = " + leaf +
                    ", row = " + row + ", hasFocus = " + hasFocus + ") - start");
            }
            
            // The text comes from the tree's convertValueToText for the node.
            String stringValue = tree.convertValueToText(value, sel, expanded, leaf, row,
                hasFocus);
            // The inherited hasFocus and selected fields are set directly because
            // DefaultTreeCellRenderer reads them when painting the focus border and the selection
            // background.
            this.hasFocus = hasFocus;
            setText(stringValue);
            if(sel)
            {
                setForeground(getTextSelectionColor());
            }
            else
            {
                setForeground(getTextNonSelectionColor());
            }
            
            // In a disabled tree the same icon choice is made, but as the disabled icon, and the
            // label itself is disabled.
            if(!tree.isEnabled())
            {
                setEnabled(false);
                // A leaf shows the icon its item provides, or the closed-folder icon when the item
                // returns null.
                if(leaf)
                {
                    final Icon icon =
                        ((BookmarkItem)((DefaultMutableTreeNode)value).getUserObject()).getNodeIcon();
                    
                    if(icon != null)
                    {
                        setDisabledIcon(icon);
                    }
                    else
                    {
                        setDisabledIcon(getClosedIcon());
                    }
                }
                else if(expanded)
                {
                    setDisabledIcon(getOpenIcon());
                }
                else
                {
                    setDisabledIcon(getClosedIcon());
                }
            }
            else
            {
                setEnabled(true);
                // The enabled path follows the same rules as above, but sets the normal icon.
                if(leaf)
                {
                    final Icon icon =
                        ((BookmarkItem)((DefaultMutableTreeNode)value).getUserObject()).getNodeIcon();
                    
                    if(icon != null)
                    {
                        setIcon(icon);
                    }
                    else
                    {
                        setIcon(getClosedIcon());
                    }
                }
                else if(expanded)
                {
                    setIcon(getOpenIcon());
                }
                else
                {
                    setIcon(getClosedIcon());
                }
            }
            // The renderer follows the tree's orientation so that icon and text are laid out the
            // same way as the tree.
            setComponentOrientation(tree.getComponentOrientation());
            
            selected = sel;
            
            if (LOG.isTraceEnabled())
            {
                LOG.trace("getTreeCellRendererComponent() - end - return value = " + this);
            }
            return this;
        }
    }
}
