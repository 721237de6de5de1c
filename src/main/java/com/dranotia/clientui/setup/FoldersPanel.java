/*
 * Lets the setup wizard user pick predefined folders, shows the picks as a tree, and on
 * synchronize creates or removes the matching folders on the server through the output conduit.
 * Choices come from resource keys under the folders panel key. Each choice becomes a sample table
 * holding its id, a filter token list and, once matched, the server folder path. initialize and
 * synchronize compare samples against a snapshot of server folders built by getFolderData,
 * matching by label name and filter tokens in isSameItem. Color Printers is handled last in both,
 * because it sits inside the Printers folder and depends on the printer flags set while Printers
 * is checked.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPCheckBox;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

/**
 * Wizard step whose checkboxes and tree mirror the folder choices. The four package fields below
 * are shared by isCreated, isSameItem and synchronize, so every pass over the samples must handle
 * Printers before Color Printers.
 */
public class FoldersPanel extends SetupPanel implements ItemListener 
{
    /**
     * True once a Printers folder is known to exist on the server, either matched by isCreated or
     * just created by synchronize. While it is true, Color Printers is looked up and created
     * inside that folder rather than at the top level.
     */
    boolean _printerSelected = false;
    /**
     * True once a Color Printers folder has been found inside the matched Printers folder.
     * isCreated returns this value for the Color Printers sample while a Printers folder is known.
     */
    boolean _colorSelected = false; 
    /**
     * Conduit path of the Printers folder, set by isSameItem on a match or by synchronize after
     * creating it. It is the parent used when creating or removing the nested Color Printers
     * folder.
     */
    String _printerFolder;
    /**
     * Conduit path of the matched Color Printers folder, set by isSameItem and read by synchronize
     * to fetch its name before removal.
     */
    String _colorFolder;
    private JTree _tree;
    private JPanel _treePanel;
    private DefaultMutableTreeNode _rootNode;

    static final String COLOR_ID = "ColorPrinters";
    static final String FOLDER_PANEL_KEY = "SetupWizard.Panels.Folders";
    static final String PRINTER_ID = "Printers";
    /**
     * Path of the top folder passed to the conduit. Top-level choices are created under it, and
     * getFolderData skips its filter because only subfolders carry one.
     */
    static final String ROOT_FOLDER = "rootFolder._folders.folders:0";

    public FoldersPanel(OutputConduit conduit, Hashtable info) 
    {
        super (conduit, info);
    }   

    public void initialize()
    {
        getDefaultViewed();

// move Color Printers to the end of the list so Printers is handled before Color Printers
        Enumeration choices = _core.getKeys(FOLDER_PANEL_KEY + ".choices");
        Vector options = new Vector(8,1);
        String color = "";
        while (choices.hasMoreElements()) 
        {
            String folderID = (String)choices.nextElement();
            if (!folderID.equals(COLOR_ID))
            {
                options.add(folderID);
            }
            else
            {
                color = folderID;
            }
        }
        // An empty color means the key set had no Color Printers choice, so nothing is appended.
        if( !color.equals(""))
        {
            options.add(color);
        }
        // From here on the reordered vector is walked, e.g. keys Color Printers, Printers,
        // SupplyLow are visited as Printers, SupplyLow, Color Printers.
        choices = options.elements();
        try 
        {
            // Snapshot of the top folders, one level deeper only under Printers-named folders. It
            // is fetched once and reused for every choice.
            Element folderData = getFolderData(ROOT_FOLDER, true);
            Element folders = folderData.getChild("subfolders");
            while (choices.hasMoreElements()) 
            {
                String folderID = (String)choices.nextElement();
                Hashtable sample = getSampleData(folderID);
                boolean bCreated = false;
                // On a defaulted run the checked state comes from the choice's resource default.
                // Otherwise it comes from whether a matching folder exists on the server, and that
                // check also records the folder path and the printer flags.
                if(_bDefault)
                {
                    bCreated = Boolean.valueOf(_core.getValue(FOLDER_PANEL_KEY+".choices." + folderID + ".default")).booleanValue();
                }
                else
                {
                    bCreated = isCreated(sample, folders);
                }
                sample.put("selected", bCreated);
                Enumeration checkBoxes = _choiceCheckBoxVector.elements();
                while (checkBoxes.hasMoreElements()) 
                {
                    MVPCheckBox checkBox = (MVPCheckBox)checkBoxes.nextElement();
                    // Only the checkbox whose lookup id equals this choice is touched.
                    if (checkBox.getLabelLookUpId().equals(folderID)) 
                    {
                    // The state is set before the listener is attached, so this initial selection
                    // does not run itemStateChanged or its description update.
                    checkBox.setSelected(bCreated);
                    checkBox.addItemListener(this);
                        addSelectedChoices(folderID, bCreated);
                    }
                }
                // Samples are stored in the reordered sequence; synchronize relies on this order
                // and also enforces it again.
                _sampleParameters.add(sample);
            }
            
            // The tree is rebuilt on the event thread from the current selected choices.
            paintTree();
            // The flags were set by the isCreated calls above. Clearing them lets synchronize,
            // which calls isCreated again in the same Printers-first order, set them afresh from
            // the server.
            _colorSelected = false;
            _printerSelected = false;
            // Enables the panel that buildPanel left disabled.
            setEnabled(true);
        } 
        catch (MethodException ex) 
        {
            // If the server snapshot fails, the whole panel is replaced by an error label on the
            // event thread.
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run() 
                {
                    removeAll();
                    add(new JLabel(VisualProxy._labels.getString("Error")), BorderLayout.NORTH);
                    revalidate();
                    repaint();
                }
            });
        } // catch            
    } // initialize()


    public void shutDown() 
    {
        super.shutDown();

        // Detaches this panel from each checkbox, undoing the listener registration made in
        // initialize.
        Enumeration checkBoxes = _choiceCheckBoxVector.elements();
        while (checkBoxes.hasMoreElements()) 
        {
            MVPCheckBox checkBox = (MVPCheckBox)checkBoxes.nextElement();
            checkBox.removeItemListener(this);
        }
    } // shutdown()

    /**
     * Runs on each checkbox toggle after initialize. It shows the toggled choice's description
     * text, records the new state and redraws the tree.
     */
    public void itemStateChanged(ItemEvent e) 
    {
        MVPCheckBox chkBox = (MVPCheckBox)e.getItemSelectable();
        String id = chkBox.getLabelLookUpId();
        boolean selected = chkBox.isSelected();
        Document doc = _descriptionTP.getDocument();
        try 
        {  
            // The whole document is cleared first, so only the toggled choice's description
            // remains.
            doc.remove(0, doc.getLength());
            doc.insertString(doc.getLength(), _labels.getString("SetupDescr." + id),
            _descriptionTP.getStyle("regular"));
        } 
        catch (BadLocationException ble) 
        {
            System.err.println("Couldn't insert initial text.");
        }

        addSelectedChoices(id, selected);
        paintTree();
    } // itemStateChanged()

    /**
     * Applies the checked choices to the server. A choice that is checked but has no folder gets
     * one created with its filter, and a folder whose choice is unchecked is removed. Work is done
     * only if the panel was viewed, and progress and errors are reported through eventOccurred
     * messages.
     */
    public void synchronize(SynchronizationListener listener) 
    {
        try 
        {
            // Disabling is queued to the event thread rather than done directly.
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run() 
                {
                    setEnabled(false);
                }
            });
            if (_viewed) 
            {
                Iterator params = _sampleParameters.iterator();
                Hashtable sample;
                Hashtable color_sample = null;
                ListElem filter;
// move Color Printers to the end of the list so Printers is created before Color Printers
                while (params.hasNext())
                {
                    sample = (Hashtable)params.next();
                    // Every Color Printers sample is taken out and the last one found is re-added
                    // at the end. This lets the Printers sample run first and set the flags and
                    // parent path that Color Printers needs.
                    if (((String)sample.get( "folderID")).equals(COLOR_ID))
                    {
                        color_sample = sample;
                        params.remove();
                    }
                }
                if (color_sample != null)
                {
                    _sampleParameters.add(color_sample);
                }
// continue synchronizing
                String id = "";
                boolean selected = false;
                String displayName = "";
                boolean bCreated = false;
                String folder = ROOT_FOLDER;
                String object = "";
                boolean printerDeleted = false;
                boolean bColorPrinter = false;

                // Fresh server snapshot. names collects the top folder names, so a new folder does
                // not take a name already present.
                Element folderData = getFolderData(ROOT_FOLDER, true);
                Element folders = folderData.getChild("subfolders");
                LinkedList names = new LinkedList();
                ElementIterator itr = folders.iterator();
                while (itr.hasNext()) 
                {
                    Element folder_name = itr.next();
                    names.add(folder_name.getChild("foldername").stringValue());
                }
                
                params = _sampleParameters.iterator();
                while (params.hasNext()) 
                {
                    sample = (Hashtable)params.next();
                    id = (String)sample.get("folderID");
                    // The checked state comes from the selected-choices collection, not from the
                    // sample's stored "selected" entry.
                    selected = _selectedChoices.contains(id);
                    displayName = _labels.getString(id);
                    object = " ";
                    folder = ROOT_FOLDER;
                    // isCreated also refreshes the sample's "folder" path and the printer flags,
                    // which is why the Printers call must precede the Color Printers one.
                    bCreated = isCreated(sample, folders);
                    bColorPrinter = id.equals(COLOR_ID);
                    if (!bCreated && selected) 
                    {
                        // Color Printers goes inside the Printers folder when that folder exists
                        // and holds no Color Printers yet, and names is switched to that folder's
                        // children for the collision check. Color Printers is the last sample, so
                        // replacing names affects nothing after it.
                        if (bColorPrinter && _printerSelected && !_colorSelected) 
                        {
                            Element printerData = getFolderData(_printerFolder, true);
                            Element printerFolders = printerData.getChild("subfolders");
                            names = new LinkedList();
                            itr = printerFolders.iterator();
                            while (itr.hasNext()) 
                            {
                                Element folder_name = itr.next();
                                names.add(folder_name.getChild("foldername").stringValue());
                            }
                            folder = _printerFolder;
                        } 
                        // Collision renaming: with label X already present, root stays X and the
                        // loop tries "X (2)", then "X (3)", until a name not in names is found.
                        if (names.contains(displayName)) 
                        {
                            String root = displayName;
                            int index = 2;
                            while (names.contains(displayName)) 
                            {
                                displayName = root + " (" + index++ + ")";
                            }
                        }
                        try 
                        {
                            eventOccurred(this, _labels.getString("ApplyingFolderChanges") +
                            ": " + displayName, MVEventListener.EVENT_STATUSMESSAGE);
                            // addFolder returns the path of the new folder. That path is then the
                            // target of setFilter, which receives the sample's token list.
                            Element rtnval = _conduit.callMethod(folder, "addFolder", new ListElem().add(displayName));
                            String folderName = new String(rtnval.stringValue());
                            ListElem params_addFolder = new ListElem();                            
                            filter = (ListElem)sample.get("filter");
                            rtnval = _conduit.callMethod(folderName, "setFilter",
                                 new ListElem().add(filter));
                            // A new Printers folder becomes the parent for Color Printers later in
                            // this pass. With _printerSelected true and _colorSelected false,
                            // isCreated reports Color Printers as missing, so it is created inside
                            // this folder.
                            if (id.equals(PRINTER_ID)) 
                            {
                                _printerFolder = folderName;
                                _printerSelected = true;
                                _colorSelected = false;
                            }
                            // _createdItems and _removedItems feed the totals reported after the
                            // loop.
                            _createdItems++;
                            eventOccurred(this, _labels.getString("FinishedApplyingFolderChanges") +
                            ": " + displayName, MVEventListener.EVENT_STATUSMESSAGE);
                        } 
                        catch (OutputConduitException ex) 
                        {
                            eventOccurred(this, _labels.getString("ErrorApplyingFolderChanges") +
                            ": " + displayName, MVEventListener.EVENT_ERRORMESSAGE);
                        }
                    }
                    // For removal, the name is read from the server and removeFolder is called on
                    // the parent folder. The parent is the root unless the sample is Color
                    // Printers nested inside Printers.
                    if (bCreated && !selected) 
                    {
                        displayName = "";
                        // Nested Color Printers: the parent is the Printers folder and the name
                        // comes from the Color Printers path recorded by isSameItem.
                        // printerDeleted blocks this branch once Printers has been removed earlier
                        // in the pass.
                        if (bColorPrinter && _printerSelected && _colorSelected && !printerDeleted) 
                        {
                            folder = _printerFolder;
                            Element rtnval = _conduit.callMethod(_colorFolder, "getName"); 
                            displayName = new String(rtnval.stringValue());
                        } 
                        else if (!bColorPrinter || !_printerSelected){
                            Element rtnval = _conduit.callMethod((String)sample.get("folder"), "getName"); 
                            displayName = new String(rtnval.stringValue());
                        }
                        // Color Printers is not removed separately once its Printers parent was
                        // removed in this pass. Color Printers with a known Printers folder but no
                        // Color match does not reach here, because isCreated then returns false.
                        if (!printerDeleted || !bColorPrinter) 
                        {
                            try 
                            {
                                eventOccurred(this, _labels.getString("DeletingFolder") +
                                ": " + displayName, MVEventListener.EVENT_STATUSMESSAGE);
                                Element rtnval = _conduit.callMethod(folder, "removeFolder", new ListElem().add(displayName));
                                // printerDeleted is set here and read later by the Color Printers
                                // sample, which comes last.
                                if (id.equals(PRINTER_ID)) 
                                {
                                    printerDeleted = true;
                                }
                                _removedItems++;
                                eventOccurred(this, _labels.getString("FinishedDeletingFolder") +
                                ": " + displayName, MVEventListener.EVENT_STATUSMESSAGE);
                            } 
                            catch (OutputConduitException ex) 
                            {
                                eventOccurred(this, _labels.getString("ErrorDeletingFolder") + 
                                ": " + displayName, MVEventListener.EVENT_ERRORMESSAGE);
                            }        
                        }
                    }
                } // while there are still samples to parse
// report totals
                if (_createdItems > 0) 
                {
                    // Each total is formatted through its message pattern with the count string as
                    // argument 0, e.g. three created folders pass "3".
                    eventOccurred(this, MessageFormat.format(_createdItemText, 
                    new Object[] {new String((new Integer(_createdItems)).toString())}),
                    MVEventListener.EVENT_STATUSMESSAGE);
                }
                if (_removedItems > 0) 
                {
                    eventOccurred(this, MessageFormat.format(_removedItemText, 
                    new Object[] {new String((new Integer(_removedItems)).toString())}),
                    MVEventListener.EVENT_STATUSMESSAGE);
                }

                // After a run that started from resource defaults, setDefaultViewed is called. A
                // missing resource there is only logged.
                if (_bDefault) 
                {
                    try
                    {
                        setDefaultViewed();
                    }
                    catch(MissingResourceException e)
                    {
                        System.err.println("FoldersPanel.java: Fail to set a flag when default value has been viewed on server: " + e);
                    }
                }
            }
        }
        catch (OutputConduitException ex) 
        {
            // A conduit failure outside the per-folder try blocks abandons the remaining samples
            // and reports one failure message.
            System.err.println("FoldersPanel.java: error during synchronization: " + ex);
            eventOccurred(this, _items + ": " +
            _labels.getString("ChangesFailed"), MVEventListener.EVENT_ERRORMESSAGE);
        }
    }

    /**
     * Lays out five grid rows: title, introduction with icon, the central area (checkboxes,
     * selection tree, description), a hint line and a stretching filler.
     */
    protected void buildPanel() 
    {
        // Root of the selection tree; addNodes fills its children.
        _rootNode = new DefaultMutableTreeNode(_labels.getString("AllDevices"));
        
        setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.fill      = GridBagConstraints.HORIZONTAL;

        // sets head label
        Font bigFont = (Font) _hashInfo.get("bigFont");
        Font font = (Font) _hashInfo.get("font");
        String stepNum = (String) _hashInfo.get("stepText");
        String folderName = _labels.getString ("Setup.Folders");
        JLabel nameLabel = new JLabel(stepNum + folderName);
 
        nameLabel.setFont(bigFont);
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        gc.gridx = 0;
        // The title spans both grid columns.
        gc.gridwidth = 2;
        gc.gridy = 0;
        add(nameLabel, gc);

        JPanel intro = new JPanel(new BorderLayout());
        String instructions = "    " + _introduction;

        JTextPane introTP = new JTextPane();
        introTP.setBackground(intro.getBackground());
        introTP.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        introTP.setEditable(false);
            // Initialize some styles.
        String regular = "regular";

        // The regular style inherits from the default style and takes its size and family from the
        // wizard font.
        Style def = StyleContext.getDefaultStyleContext().getStyle(
        StyleContext.DEFAULT_STYLE);
        Style style_regular = introTP.addStyle(regular, def);
        StyleConstants.setFontSize(style_regular, font.getSize());
        StyleConstants.setFontFamily(style_regular, font.getFamily());
        StyleConstants.setBackground(style_regular, intro.getBackground());
        Document doc = introTP.getDocument();
        try 
        {
            doc.insertString(doc.getLength(), instructions,
            introTP.getStyle(regular));
        } 
        catch (BadLocationException ble) 
        {
            System.err.println("Couldn't insert initial text.");
        }

        intro.add(introTP, BorderLayout.CENTER);

        introTP.setBackground(intro.getBackground());

        JPanel iconPanel = new JPanel();
        iconPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        iconPanel.add(new JLabel(_icon, JLabel.LEFT));
        intro.add(iconPanel, BorderLayout.WEST);

        gc.insets = new Insets(10, 20, 0, 20);
        gc.gridy++;
        add(intro, gc);

        JPanel center = new JPanel(new BorderLayout());
        TitledBorder tb = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5,5,5,5),
                                                           _operation);
        tb.setTitleFont(font);
        center.setBorder(tb);

        JPanel chkBoxesPnl = new JPanel(new GridBagLayout());
        chkBoxesPnl.setBorder(BorderFactory.createEmptyBorder());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor     = GridBagConstraints.NORTHWEST;
        gbc.fill      = GridBagConstraints.NONE;
        gbc.insets = new Insets(5,10,0,0);
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        // gridx starts as GridBagConstraints.RELATIVE, which is -1, so the increment puts the
        // checkboxes in column 0.
        gbc.gridx++;
        gbc.gridy = 0;         

        // One checkbox is created per choice key, in key order. initialize reorders only its own
        // processing, not these boxes.
        Enumeration folderIDs = _core.getKeys(FOLDER_PANEL_KEY+".choices");

// Now create check boxes and therefore the list of sample parameters
        while (folderIDs.hasMoreElements()) 
        {
            String id = (String)folderIDs.nextElement();
            MVPCheckBox chkBx = new MVPCheckBox(id, false);
            chkBx.setFont(font);        
            _choiceCheckBoxVector.add(chkBx);
            gbc.gridy++;
            gbc.weightx = 1.0;
            chkBoxesPnl.add(chkBx, gbc);
            // Only the first checkbox gets the 5-pixel top inset; the rest sit closer together.
            gbc.insets = new Insets(0,10,0,0);
        } // while
        
        gbc.gridy++;
        // A trailing empty label takes all spare vertical space, so the checkboxes stay packed at
        // the top.
        gbc.weighty = 1.0;
        gbc.insets = new Insets(5,10,0,0);
        chkBoxesPnl.add(new JLabel(""), gbc);

        JScrollPane scrollPane
              = new JScrollPane(chkBoxesPnl,
                                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        JPanel scrollPnl = new JPanel(new BorderLayout());
        scrollPnl.add(scrollPane, BorderLayout.CENTER);
        center.add(scrollPnl, BorderLayout.CENTER);    

        // Tree children are filled before the model is built and reflect whatever choices are
        // selected at this point.
        addNodes();
        DefaultTreeModel model = new DefaultTreeModel(_rootNode);
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        // Leaves use the closed-folder icon, so every selected choice is drawn as a folder.
        renderer.setLeafIcon(renderer.getClosedIcon());
        renderer.setBackgroundNonSelectionColor(getBackground());
        _tree = new JTree(model);
        _tree.setFont(font);
        _tree.setShowsRootHandles(true);
        _tree.setCellRenderer(renderer);
        _tree.setBackground(getBackground());
        _tree.setForeground(getBackground());
        JScrollPane treeScrollPane = new JScrollPane(_tree);        

        _treePanel = new JPanel(new BorderLayout());
        _treePanel.add(treeScrollPane, BorderLayout.CENTER);
        tb = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5,5,0,5),
                                              _labels.getString("SetupDescr.SelectedFolders"));
        tb.setTitleFont(font);
        _treePanel.setBorder(tb);
        
        // The tree area is 95 pixels high when notEnoughHeight is set and 200 otherwise, with a
        // fixed width of 240.
        int height = ((Boolean)(_hashInfo.get("notEnoughHeight"))).booleanValue() ? 95 : 200;
        _treePanel.setPreferredSize(new Dimension(240, height));
        _treePanel.setMinimumSize(new Dimension(240, height));
        center.add(_treePanel, BorderLayout.EAST);

        JPanel description = new JPanel(new BorderLayout());
        tb = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5,5,0,5),
                                              _description);
        tb.setTitleFont(font);

        description.setBorder(tb);

        // These two live in fields because itemStateChanged rewrites the description text and
        // paintTree repaints and rescrolls it.
        _descrTextPanel = new JPanel(new BorderLayout());
        _descrTextPanel.setBackground((Color)_hashInfo.get("descriptionColor"));
        _descrTextPanel.setPreferredSize(new Dimension(500, 200));
        _descrTextPanel.setMinimumSize(new Dimension(500, 200));

        _descriptionTP = new JTextPane();
        _descriptionTP.setBorder(BorderFactory.createEmptyBorder(0,3,0,2));
        _descriptionTP.setEditable(false);
        _descriptionTP.setBackground((Color)_hashInfo.get("descriptionColor"));
        _descriptionTP.setFont(font);
        _descriptionTP.setCaretPosition(0);

        _descrTextPanel.add(_descriptionTP, BorderLayout.CENTER);
        _descrTextPanel.setBorder(BorderFactory.createLineBorder(Color.gray));

        description.add(new InnerScrollPane(_descrTextPanel, 20, 30), 
                        BorderLayout.CENTER);
        description.setPreferredSize(new Dimension(450, 80));
        description.setMinimumSize(new Dimension(450, 80));

        center.add(description, BorderLayout.SOUTH);
                
        // The central area sits in one column, indented 60 pixels, and fills only vertically.
        gc.insets = new Insets(0,60,0,0);
        gc.gridy++;
        gc.weightx = 0.0;
        gc.gridwidth = 1;
        gc.fill = GridBagConstraints.VERTICAL;
        add(center, gc);

        // The hint is the Setup.UseTaskLater pattern with the object and task names as arguments 0
        // and 1.
        String descText = "   " + MessageFormat.format(_labels.getString("Setup.UseTaskLater"),
                                                     new Object[] { _object, _task });
        JPanel descriptionL = new JPanel(new BorderLayout());
        descriptionL.setBorder(BorderFactory.createEmptyBorder(0,0,3,0));

        JTextPane descTP = new JTextPane();
        descTP.setBorder(BorderFactory.createEmptyBorder());
        descTP.setBackground(intro.getBackground());
        descTP.setEditable(false);
        style_regular = descTP.addStyle(regular, def);
        StyleConstants.setFontSize(style_regular, font.getSize());
        StyleConstants.setFontFamily(style_regular, font.getFamily());
        StyleConstants.setBackground(style_regular, intro.getBackground());
        doc = descTP.getDocument();
        try 
        {
            doc.insertString(doc.getLength(), descText,
            introTP.getStyle(regular));
        } 
        catch (BadLocationException ble) 
        {
            System.err.println("Couldn't insert initial text.");
        }

        descriptionL.add(descTP, BorderLayout.CENTER);

        descTP.setBackground(intro.getBackground());

        gc.gridy++;
        gc.weightx = 1.0;
        gc.insets = new Insets(0,65,0,20);
        gc.anchor     = GridBagConstraints.NORTHWEST;
        gc.fill       = GridBagConstraints.HORIZONTAL;
        add(descriptionL, gc);

        gc.gridy++;
        // The final filler row absorbs leftover height, so the content stays at the top.
        gc.weighty = 1.0;
        add(new JLabel(""), gc);

        // The panel stays disabled until initialize has read the server folders.
        setEnabled(false);
        
    } // panel created

    /**
     * Empty: synchronize creates folders itself with addFolder calls, not through this hook.
     */
    protected void createObject(Hashtable params, SynchronizationListener listener) 
    {

    }

    /**
     * Rewrites a newline-separated token list so that the 1st, 3rd, 5th and later odd-placed
     * non-operator tokens get the connectedDevices prefix. Operator tokens are copied unchanged
     * and do not advance the alternation. Example: "status\nlow\nEQUAL\n" becomes
     * "connectedDevices.*.<name>.status\nlow\nEQUAL\n". Text after the last newline is dropped.
     */
    protected String getConnectedFilter(String filter)
    {
        String connected_filter = "";
        String newline = "\n";
        boolean bNamePos = true;
        // Delimiters are returned as tokens, so each newline flushes the token seen before it. Two
        // newlines in a row flush an empty token, which counts as an operand.
        StringTokenizer st = new StringTokenizer(filter, newline, true);
        String last_value = "";
        while (st.hasMoreTokens()) 
        {
            String value = st.nextToken();
            if(value.equals(newline)) 
            {
                if(!last_value.equals("AND") && !last_value.equals("OR") && !last_value.equals("EQUAL") && !last_value.equals("NEQ") &&
                    !last_value.equals("GT")&& !last_value.equals("GTE")&& !last_value.equals("LT")&&
                    !last_value.equals("LTE")&& !last_value.equals("NOT")) 
                {
                    if(bNamePos)
                    {               
                        connected_filter += "connectedDevices.*.<name>.";
                    }
                    // Alternates between prefixing and not prefixing on each operand.
                    bNamePos = bNamePos ? false : true;
                }
                connected_filter += last_value + newline;
                last_value = "";
            }
            else
            {
                last_value = value;                 
            }
        }   
        return connected_filter;
    }

    /**
     * Builds a choice's filter token list from resources: either a direct ".filter" value, or else
     * the value named by ".filterKey". That second value is extended with its connected-device
     * variant, followed by one joining operator after both.
     */
    protected ListElem getFilter(String folderID) 
    {
        ListElem filter = new ListElem();
        
        String rtnval = "";
        String value = "";
        String last_value = "";
        try
        {
            rtnval = _core.getValue(FOLDER_PANEL_KEY+".choices." + folderID + ".filter");
            // Semicolons separate tokens in the resource. The trailing newline makes the parsing
            // loop below flush the last token.
            value = rtnval.replace(';', '\n');
            value += '\n';
        }
        catch(MissingResourceException e)
        {   
            String filterKey = _core.getValue(FOLDER_PANEL_KEY+".choices." + folderID + ".filterKey");
            rtnval = _core.getValue(filterKey);
            value = rtnval.replace(';', '\n');
            value += '\n';
            // The joining operator is AND when the base contains the EQUAL, NOT sequence and OR
            // otherwise. For base "a\nb\nEQUAL\n" the result is the base, then
            // "connectedDevices.*.<name>.a\nb\nEQUAL\n", then "OR\n".
            value += getConnectedFilter(value) + ((value.indexOf("EQUAL\nNOT\n") != -1) ? "AND\n" : "OR\n");
        }
        
        // SupplyLow is extended again: the connected variant of everything built so far, a joining
        // operator, then true and AND.
        if(folderID.equals("SupplyLow"))
        {
            value += getConnectedFilter(value) + ((value.indexOf("EQUAL\nNOT\n") != -1) ? "AND\n" : "OR\n");
            value += "true\nAND\n";
        }
// parse value and add to filter
        String newline = "\n";
        // Each newline-terminated token, empty ones included, becomes one list entry; e.g.
        // "a\nb\nEQUAL\n" yields the three entries a, b and EQUAL.
        StringTokenizer st = new StringTokenizer(value, newline, true);
        while (st.hasMoreTokens()) 
        {
            value = st.nextToken();
            if(value.equals(newline)) 
            {
                filter.add(last_value);
                last_value = "";
            }
            else
            {
                last_value = value;             
            }
        }         
        return filter;
    } 

    /**
     * The sample starts with only folderID and filter. isSameItem adds "folder" on a match, and
     * initialize adds "selected".
     */
    protected Hashtable getSampleData(String folderID) 
    {
        Hashtable values = new Hashtable(3);
        ListElem rtnval = getFilter(folderID);        
        values.put("folderID", folderID);
        values.put("filter", rtnval);
        return values;        
    }

    /**
     * No server element is supplied through this hook; folder data is read by getFolderData
     * instead.
     */
    protected Element getServerData() throws MethodException, RuleException 
    {
        return null;
    }

    protected void removeObject(Hashtable params, SynchronizationListener listener) 
    {

    }

    protected void setPanelName() 
    {
        _panelName = "Folders";    
    }

// private methods below this point

    private void addNodes() 
    {
        // Rebuilds the tree children from the selected choices, one node per choice labelled by
        // its resource text. Color Printers is then nested under Printers when both are selected.
        DefaultMutableTreeNode node;
        DefaultMutableTreeNode colorNode = null;
        DefaultMutableTreeNode printerNode = null;
        // Children are cleared first, so repeated calls do not stack duplicate nodes.
        _rootNode.removeAllChildren();
        Iterator iter = _selectedChoices.iterator();
        
// created nodes and place them in root node
        while(iter.hasNext())
        {
            String id = (String)iter.next();
            String value = _labels.getString(id);
            node = new DefaultMutableTreeNode(value);
            _rootNode.add(node);
            if(id.equals(COLOR_ID))
            {
                colorNode = node;
            }
            else if(id.equals(PRINTER_ID))
            {
                printerNode = node;
            }
        }
        
// remove color node from root node and place it in printer node if both selected        
        if(_selectedChoices.contains(COLOR_ID) && _selectedChoices.contains(PRINTER_ID))
        {
            // Both nodes were captured in the loop because both ids are among the selected
            // choices, so neither reference is null here.
            _rootNode.remove(colorNode);
            printerNode.add(colorNode);
        }
    } // addNodes()

    /**
     * Builds a map element for one server folder holding its path, its name, its filter (except
     * for the root) and, when bRecursive is set, a list of the same maps for its subfolders. Each
     * step is a conduit call, so any failure surfaces as MethodException to the caller.
     */
    private Element getFolderData(String folderID, boolean bRecursive) throws MethodException 
    {
        Element rtnval;
        Element folderElement;
        ListElem foldersTree;
        Element root = new MapElem();
        folderElement = new StringElem(folderID);
        root.addChild("folder", folderElement);
        rtnval = _conduit.callMethod(folderID, "getName");
        root.addChild("foldername", rtnval);     
        // Every non-root folder gets a filter child, and isSameItem reads that child when
        // comparing.
        if(!folderID.equals(ROOT_FOLDER))
        {
            rtnval = _conduit.callMethod(folderID, "getFilter");
            root.addChild("filter", rtnval); 
        }
        if(bRecursive)
        {
            foldersTree = new ListElem();
            rtnval = _conduit.callMethod(folderID, "getFolders");
            ElementIterator folders = rtnval.iterator();
            while(folders.hasNext())
            {
                Element subFolderID = folders.next();
                folderElement = _conduit.callMethod(subFolderID.stringValue(), "getName");
                // A subfolder is fetched recursively only when its own name matches the Printers
                // label. The snapshot therefore goes one level deeper under Printers folders,
                // where Color Printers lives, and stops elsewhere.
                foldersTree.add(getFolderData(subFolderID.stringValue(), isSameName(_labels.getString(PRINTER_ID), folderElement.stringValue())));
            }  
            root.addChild("subfolders", foldersTree);
        }        
        return root;
    } // getFolderData()
        
    /**
     * Looks for a choice's folder among the direct subfolders of node. It is called only for a
     * folder matched as Printers, whose name passed the same isSameName check that made
     * getFolderData include its subfolders. A match also records the Color Printers path through
     * isSameItem.
     */
    private boolean hasSampleFolder(Element node, String folderID)
    {
        boolean bExist = false;
        ElementIterator folders = node.getChild("subfolders").iterator();
        Hashtable sample = getSampleData(folderID);
        while(folders.hasNext())
        {
            Element subfolder = folders.next();
            if(isSameItem(sample, subfolder))
            {
                bExist = true;
                break;
            }
        }
        return bExist;
    } // hasSampleFolder()

    /**
     * Reports whether a matching folder exists for the sample, and along the way sets
     * _printerSelected, _colorSelected and the recorded paths. Results for Color Printers depend
     * on the Printers sample having been checked first.
     */
    private boolean isCreated(Hashtable sample, Element folders) 
    {
        boolean bCreated = false;
        // Color Printers with a known Printers folder is judged from _colorSelected, since it
        // lives inside that folder rather than at the top.
        if(!isSampleFolder(sample, COLOR_ID) || !_printerSelected)
        {
            for (ElementIterator itr=folders.iterator(); itr.hasNext();) 
            {
                Element folder = itr.next();
                if(isSameItem(sample, folder))
                {
                    bCreated = true;
                    // A non-Printers match stops the scan. A Printers match sets _printerSelected
                    // and then checks inside it for Color Printers, continuing to later folders if
                    // none is found.
                    if(!isSampleFolder(sample, PRINTER_ID))
                    {
                        break;
                    }
                    else
                    {
                        _printerSelected = true;
                    }
                    if(hasSampleFolder(folder, COLOR_ID))
                    {
                        _colorSelected = true;
                        break;
                    }
                }
            }
        }
        else
        {
            bCreated = _colorSelected;
        }       
        return bCreated;
    } // isCreated()
    
    /**
     * Matches a choice sample against a server folder element, first by label name through
     * isSameName and then token by token against the folder's filter. On a match the folder path
     * is stored in the sample as "folder", and also in _printerFolder or _colorFolder for those
     * two choices. Calling it therefore changes shared state.
     */
    protected boolean isSameItem(Hashtable item1, Element item2) 
    {
        String id1 = (String)item1.get("folderID");
        String name1 = _labels.getString(id1);
        Element displayName2 = item2.getChild("foldername");
        String name2 = displayName2.stringValue(); 
        boolean bMatch = isSameName(name1, name2); 
        if(bMatch)
        {
            ListElem filter1 = (ListElem)item1.get("filter");
            ListElem filter2 = (ListElem)item2.getChild("filter");
            ElementIterator filter1itr = filter1.iterator();
            ElementIterator filter2itr = filter2.iterator();
            // Every sample token must equal the server token at the same position, and a shorter
            // server filter fails.
            while(filter1itr.hasNext())
            {
                if(!filter2itr.hasNext())
                {
                    bMatch = false;
                    break;
                }
                Element value1 = filter1itr.next();
                Element value2 = filter2itr.next();
                if(!value1.stringValue().equals(value2.stringValue()))
                {
                    bMatch = false;
                    break;
                }
            }
            // Only the two tokens right after the sample's end are examined. For example, sample
            // a, b, EQUAL against server a, b, EQUAL, false, OR matches, but against a, b, EQUAL,
            // x it does not.
            if(bMatch && !filter1itr.hasNext() && filter2itr.hasNext()) 
            {
                bMatch = false; // a server filter may end with an extra "false OR" pair
                if (filter2itr.hasNext())
                {
                    Element false_item = filter2itr.next();
                    if (false_item.stringValue().equals("false") && filter2itr.hasNext())
                    {
                        if (filter2itr.next().stringValue().equals("OR"))
                        {
                            bMatch = true;
                        }
                    }
                }   
            }
        }         
        if(bMatch)
        {
            Element rtnval = item2.getChild("folder"); 
            item1.put("folder", rtnval.stringValue());
            if(id1.equals(PRINTER_ID))
            {
                _printerFolder = rtnval.stringValue();
            }
            if(id1.equals(COLOR_ID))
            {
                _colorFolder = rtnval.stringValue();
            }
        }
        return bMatch;
    } // isSameItem()

    private boolean isSampleFolder(Hashtable sample, String folderID)
    {
        return ((String)sample.get("folderID")).equals(folderID);
    } // isSampleFolder()

    /**
     * Rebuilding the nodes and installing a new model are queued on the event thread. A fresh
     * DefaultTreeModel makes the tree reload, since the node edits in addNodes fire no model
     * events.
     */
    private void paintTree()
    {
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run() 
            {
                addNodes();
                _tree.setModel(new DefaultTreeModel(_rootNode));
                _descrTextPanel.repaint();
                // Resets the caret to the start, so the description pane shows its beginning.
                _descriptionTP.setCaretPosition(0);
                _treePanel.repaint();
            }
        });
        
    } // paintTree()
} // FoldersPanel
