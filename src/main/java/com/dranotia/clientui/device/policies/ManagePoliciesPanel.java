/*
 * Shows the device policies held by a remote policy service as a managed list, and adds export and
 * import of single policies as XML files. The static block loads one icon per policy type.
 * initialize() registers observers, applies the remove-confirmation setting and fills the list.
 * event() then keeps the list current as policies are saved or removed. policyHash maps each
 * displayed name to its policy id: export uses it to turn the selected label into an id, and
 * import uses it to choose a free " (n)" suffix. exportImportAction drives both file flows through
 * a JFileChooser. shutDown() detaches the observers and drops the name map.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.ListManagementPanel;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.schedule.update.ScheduleUpdater;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.ObjectElem;
import core.StringElem;
import core.TerminalElem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class ManagePoliciesPanel extends ListManagementPanel
        implements EventListener
{
    static final String DEVICE_POLICY_SERVICE = "devicePolicyService";
    /**
     * Shared by all instances and filled once by the static block, mapping a policy-type string to
     * its ImageIcon; a type with no entry yields a null icon when list items are added.
     */
    static Hashtable _icons;
    static final String POLICY_EXPORT = ".xml";
    /**
     * Id of the per-user persistent-data resource, returned by the GetPersistentData rule in
     * initialize(); it stays null if that call never succeeds.
     */
    String _persistentData;
    /**
     * Starts true and is overwritten by event() whenever the remove-confirmation setting is read
     * or changes; onRemove() asks before deleting only while it is true.
     */
    boolean _confirmDeletion;
    /**
     * Scratch list of the numeric suffixes found during one import; it is cleared before each use
     * and passed to sortAlgo.
     */
    Vector _sort;
    /**
     * These tag strings define the policy XML format: elementToString writes them, and
     * stringToElement and the import path match them exactly, so changing one changes what can be
     * read back.
     */
    String xmlMAPstartTag;
    String xmlMAPendTag;
    String xmlINTstartTag;
    String xmlINTendTag;
    String xmlSTRstartTag;
    String xmlSTRendTag;
    String xmlBOOLstartTag;
    String xmlBOOLendTag;
    String xmlNULLstartTag;
    String xmlNULLendTag;
    String xmlChildEndTag;
    String xmlNUMstartTag;
    String xmlNUMendTag;
    String xmlOBJstartTag;
    String xmlOBJendTag;
    /**
     * Last file written by an export; after each export or import its parent directory is stored
     * as the export directory, and the user's home directory is used while it is null.
     */
    File _exportFile;
    File _importFile;
    /**
     * Display text of the most recent non-null list selection, passed to export as the key into
     * policyHash.
     */
    String _selectedLabelText;
    private JPanel exportImportPanel;
    private MVPButton _exportButton;
    private MVPButton _importButton;
    /**
     * Display name to policy id. addItem keeps the first id seen for a name, and shutDown() sets
     * it to null, after which addItem, updateItem and the export id lookup skip it.
     */
    private Hashtable policyHash;
    /**
     * Paired by index with _replacementCharacters; elementToString walks the pair forwards to
     * escape and stringToElement walks it backwards to unescape.
     */
    private String[] _escapableCharacters;
    private String[] _replacementCharacters;

    static
    {
        // Capacity 2 is only the starting size; the table grows with the number of policy types
        // found.
        _icons = new Hashtable(2);

        Enumeration keys;
        try
        {
            // Each key under "DeviceNode" is a policy type, and the value stored at
            // "DeviceNode.<type>" is the image path for that type's icon.
            keys = _core.getKeys("DeviceNode");
            while (keys.hasMoreElements()) {
                String policyType = (String)keys.nextElement();
                String path = _core.getValue("DeviceNode." + policyType);
                _icons.put(policyType, new ImageIcon(ImageLoader.getImage(path)));
            }
        }
        catch (IOException e)
        {
            // An IOException ends the loading loop but not class initialization; icons loaded
            // before the failure stay, and the remaining types get null icons.
            System.err.println("Error loading Policy icons: " + e.getMessage());
        }
    }

    public ManagePoliciesPanel(OutputConduit conduit)
    {
        // Hands the conduit and fixed keys to ListManagementPanel, then sets the defaults this
        // class relies on: deletion confirmation on, an empty suffix list, the XML tags, an empty
        // name map and the escape tables.
        super(conduit, "NewPolicy", "NewPolicy", "DevicePolicies", "DevicePoliciesManage");

        this._confirmDeletion = true;
        this._sort = new Vector();

        this.xmlMAPstartTag = "<MapElem>";
        this.xmlMAPendTag = "</MapElem>";
        this.xmlINTstartTag = "<IntegerElem>";
        this.xmlINTendTag = "</IntegerElem>";
        this.xmlSTRstartTag = "<StringElem>";
        this.xmlSTRendTag = "</StringElem>";
        this.xmlBOOLstartTag = "<BooleanElem>";
        this.xmlBOOLendTag = "</BooleanElem>";
        this.xmlNULLstartTag = "<NullElem>";
        this.xmlNULLendTag = "</NullElem>";
        this.xmlChildEndTag = "</child>";
        this.xmlNUMstartTag = "<NumberElem>";
        this.xmlNUMendTag = "</NumberElem>";
        this.xmlOBJstartTag = "<ObjectElem>";
        this.xmlOBJendTag = "</ObjectElem>";

        this.policyHash = new Hashtable();

        // The two arrays are paired by index. "&" comes first so that ampersands produced by later
        // entries are not escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        this._escapableCharacters = new String[] { "&", "'", "\"", "<", ">" };

        // Reversing this table on decode turns "&amp;" back into "&" last, so "&amp;lt;" becomes
        // "&lt;" rather than "<".
        this._replacementCharacters = new String[] { "&amp;", "&apos;", "&quot;", "&lt;", "&gt;" };
    }

    /**
     * Adds an export/import button row under the item list. Export starts disabled and is turned
     * on by the selection listener only when a real policy is selected; import needs no selection.
     */
    public void addOtherComponents(JPanel itemPanel)
    {
        this._exportButton = new MVPButton("Export...");
        this._exportButton.setEnabled(false);
        this._exportButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt) {
                // The selected label is later looked up in policyHash to get the policy id to
                // export.
                ManagePoliciesPanel.this.exportImportAction("export", ManagePoliciesPanel.this._selectedLabelText);
            }
        });
        this._importButton = new MVPButton("Import...");
        this._importButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt) {
                // Import works without a selection, so the id argument is empty.
                ManagePoliciesPanel.this.exportImportAction("import", "");
            }
        });
        JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttonsPanel.add(this._exportButton);
        buttonsPanel.add(this._importButton);

        this.exportImportPanel = new JPanel(new BorderLayout());
        // Placing the row at BorderLayout "North" keeps the buttons at the top of the panel's
        // area.
        this.exportImportPanel.add(buttonsPanel, "North");

        this._exportButton = new MVPButton("Export...");
        this._exportButton.setEnabled(false);
        this._exportButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt) {
                ManagePoliciesPanel.this.exportImportAction("export", ManagePoliciesPanel.this._selectedLabelText);
            }
        });
        this._importButton = new MVPButton("Import...");
        this._importButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt) {
                ManagePoliciesPanel.this.exportImportAction("import", "");
            }
        });
        JPanel buttonsPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        buttonsPanel2.add(this._exportButton);
        buttonsPanel2.add(this._importButton);

        this.exportImportPanel = new JPanel(new BorderLayout());
        this.exportImportPanel.add(buttonsPanel2, "North");

        // The listener closes over the underlying JList, so it must be registered after the base
        // class has created _itemList.
        final JList list = this._itemList.getList();

        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e) {
                ListManagementPanel.Item selItem = (ListManagementPanel.Item)list.getSelectedValue();

                if (selItem != null) {
                    // Only non-null selections update the label, so clearing the selection keeps
                    // the previous text; export is disabled on the next line in that case anyway.
                    ManagePoliciesPanel.this._selectedLabelText = selItem.toString();
                }
                // _newItem is the placeholder entry for creating a policy; it has no id in
                // policyHash, so exporting it is not allowed.
                ManagePoliciesPanel.this._exportButton.setEnabled((selItem != null) && (selItem != ManagePoliciesPanel.this._newItem));
            }

        });
        itemPanel.add(this.exportImportPanel);
    }

    /**
     * Two kinds of notification arrive here. A change to the remove-confirmation setting carries a
     * boolean. Otherwise eventData is a list whose child 0 is the event type and child 1 the
     * policy id; for "Saved", child 2 is a map with policyName and policyType. Event types other
     * than "Saved" and "Removed" are ignored.
     */
    public void event(String observerID, String resourceID, Element eventData)
    {
        
        if (resourceID.equals("MarkVision.PersonalSettings.ConfirmRemovePolicies"))
        {
            this._confirmDeletion = eventData.booleanValue();
        }
        else
        {
            String eventType = eventData.getChild(0).stringValue();
            if (eventType.equals("Saved"))
            {
                // addItem also records the name-to-id pair in policyHash unless that name is
                // already present, so a policy that import has already registered keeps its first
                // id.
                addItem(eventData.getChild(1).stringValue(), eventData.getChild(2).getChild("policyName").stringValue(), (ImageIcon)_icons.get(eventData.getChild(2).getChild("policyType").stringValue()));
                // The button changes are queued onto the Swing event thread rather than made
                // directly on the thread delivering the event.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run() {
                        ManagePoliciesPanel.this._exportButton.setEnabled(true);
                        ManagePoliciesPanel.this._importButton.setEnabled(true);
                    }
                });
            }
            else if (eventType.equals("Removed"))
            {
                // This calls the one-argument removeItem inherited from the base panel, not the
                // two-argument override below, which also deletes the policy on the server.
                removeItem(eventData.getChild(1).stringValue());
            }
        }
    }

    /**
     * Order matters: the service observer is registered first so no change is missed. Fetching the
     * persistent-data id must come before the second observer and the setting read that use it.
     * The list is filled last. Any OutputConduitException on the way disables the whole panel.
     */
    public void initialize()
    {
        try
        {
        	
            this._conduit.addObserver("devicePolicyService", "change", this);
            this._persistentData = this._conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();

            this._conduit.addObserver(this._persistentData, "MarkVision.PersonalSettings.ConfirmRemovePolicies", this);

            try
            {
                // The stored setting is fed through event() as if a change notification had
                // arrived. A MethodException, such as when the setting was never stored, leaves
                // _confirmDeletion at its default of true.
                event(this._persistentData, "MarkVision.PersonalSettings.ConfirmRemovePolicies", this._conduit.callMethod(this._persistentData, "getData", new ListElem().add("MarkVision").add("PersonalSettings.ConfirmRemovePolicies")));
            }
            catch (MethodException localMethodException)
            {
            }

            // The List call of the DevicePolicy Configure service returns one map per policy,
            // carrying policyId, policyName and policyType.
            ElementIterator e = this._conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("List"))).iterator();

            while (e.hasNext()) {
                Element item = e.next();
                addItem(item.getChild("policyId").stringValue(), item.getChild("policyName").stringValue(), (ImageIcon)_icons.get(item.getChild("policyType").stringValue()));
            }
        }
        catch (OutputConduitException oce)
        {
            // Disabling is queued onto the Swing event thread because initialize() may run
            // elsewhere.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run() {
                    ManagePoliciesPanel.this.setEnabled(false);
                }
            });
        }
    }

    /**
     * Export follows the list selection, while import is always re-enabled here.
     */
    public void enableOtherItems(JList list)
    {
        this._exportButton.setEnabled(!list.isSelectionEmpty());
        this._importButton.setEnabled(true);
    }

    /**
     * Both buttons stay disabled while a new item is being edited (_newItem is non-null) or the
     * panel is disabled. Export otherwise follows the list selection.
     */
    public void setEnabled(boolean enabled)
    {
        // The base class is enabled or disabled first, then the button states are recomputed from
        // its result.
        super.setEnabled(enabled);
        
        JList list = this._itemList.getList();
        this._exportButton.setEnabled((enabled) && (!list.isSelectionEmpty()) && (this._newItem == null));

        this._importButton.setEnabled((enabled) && (this._newItem == null));
    }

    public void shutDown()
    {
        // After the base shutdown, both observers registered in initialize() are detached.
        super.shutDown();
        RemoveObserverAdapter roa = new RemoveObserverAdapter();
        this._conduit.removeObserver("devicePolicyService", "change", this, roa);

        // Nulling the map makes any later addItem or updateItem calls skip it instead of storing
        // entries.
        this.policyHash = null;
        try
        {
            // A NullPointerException thrown while detaching the setting observer is caught and
            // ignored, so shutdown finishes regardless.
            this._conduit.removeObserver(this._persistentData, "MarkVision.PersonalSettings.ConfirmRemovePolicies", this, new RemoveObserverAdapter());
        }
        catch (NullPointerException localNullPointerException)
        {
        }
    }

    /**
     * Duplicate names keep the first id: if two policies are both named "A", policyHash maps "A"
     * to whichever was added first.
     */
    protected void addItem(String id, String name, Icon icon)
    {
        super.addItem(id, name, icon);
        if ((this.policyHash != null) && (!this.policyHash.containsKey(name))) {
            this.policyHash.put(name, id);
        }
    }

    /**
     * Only names already in the map get a new id; a name seen for the first time here is not
     * added.
     */
    protected void updateItem(String id, String name, Icon icon)
    {
        super.updateItem(id, name, icon);
        if ((this.policyHash != null) && (this.policyHash.containsKey(name))) {
            this.policyHash.put(name, id);
        }
    }

    /**
     * When confirmation is on, answering No or closing the dialog leaves the item in place; only
     * YES_OPTION reaches the base removal.
     */
    protected void onRemove()
    {
        boolean doRemove = true;

        if (this._confirmDeletion)
        {
            int response = JOptionPane.showConfirmDialog(this, this._labels.getString("RemovePolicyWarning"), this._labels.getString("RemovePolicy"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

            doRemove = response == JOptionPane.YES_OPTION;
        }

        if (doRemove)
            super.onRemove();
    }

    /**
     * Deletes the policy on the server, drops its name from policyHash, and refreshes the
     * "DevicePolicy" schedules through ScheduleUpdater. Status messages go out before and after.
     * If the conduit call fails, an error message is posted, and policyHash and the schedules are
     * left untouched.
     */
    protected void removeItem(String id, String name)
    {
    	eventOccurred(this, "" + this._labels.getString("RemovingPolicy") + ": " + name, MVEventListener.EVENT_STATUSMESSAGE);
    	
        try
        {
            Element policyId = new MapElem();
            // The remove request carries the policy id under the key "name".
            policyId.addChild("name", new StringElem(id));

            this._conduit.callRule("CallService", new ListElem().add("DevicePolicy").add("Configure").add(new ListElem().add("Remove").add(policyId)));
            this.policyHash.remove(name);

            ScheduleUpdater updater = new ScheduleUpdater(this._conduit, this);
            updater.updateSchedule("DevicePolicy");
            
            eventOccurred(this, "" + this._labels.getString("FinishedRemovingPolicy") + ": " + name, MVEventListener.EVENT_STATUSMESSAGE);
            
            // Export is re-evaluated because the removed entry may have been the selection.
            this._exportButton.setEnabled((isEnabled()) && (!this._itemList.getList().isSelectionEmpty()));
        }
        catch (OutputConduitException e)
        {
            eventOccurred(this, "" + this._labels.getString("ErrorRemovingPolicy") + ": " + name, MVEventListener.EVENT_ERRORMESSAGE);
        }
    }

    /**
     * Runs one export or import. iOrE is "export" or "import"; ID is the display name of the
     * policy to export. The starting directory comes from the stored export settings, falling back
     * to the home directory. Both flows end by saving the export directory. Any exception, from
     * the conduit or from file I/O, is reported through exportImportFailed.
     */
    private void exportImportAction(String iOrE, String ID)
    {
        String policyName = "";
        String policyID = "";
        int newVersion = 0;
        String xmlString = "";

        JFileChooser dialog = new JFileChooser();

        String savePath = "";
        String fileName = "";

        if (this.policyHash != null) {
            // policyID becomes null when the name is not in the map, as with the empty ID passed
            // for import.
            policyID = (String)this.policyHash.get(ID);
        }
        try
        {
            savePath = this._conduit.getData("LocalSettings.ExportDirectory").stringValue();
            fileName = this._conduit.getData("LocalSettings.ExportFileName").stringValue();
        }
        catch (GetDataException e)
        {
            savePath = System.getProperty("user.home");
            // Apart from being replaced by a chosen file's name, fileName only appears in error
            // messages.
            fileName = ".xml";
        }

        dialog.setCurrentDirectory(new File(savePath));
        boolean isMultiple = false;

        Element policyValues = NullElem.getInstance();

        try
        {
            if (iOrE.equals("export"))
            {
                MapElem data = new MapElem();
                data.addChild("name", new StringElem(policyID));
                // The export payload is fetched before the dialog opens, so a failing service call
                // reports an error without showing the file chooser.
                policyValues = this._conduit.callMethod("devicePolicyService", "Configure", new ListElem().add("NewExport").add(data));

                dialog.setDialogTitle(this._labels.getString("Export"));

                dialog.setApproveButtonText(this._labels.getString("Save"));
                // Directories can be browsed but not chosen.
                dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);

                dialog.setMultiSelectionEnabled(isMultiple);

                // The filter shows folders so they can be browsed, but offers only files whose
                // names end in ".xml" in any letter case.
                FileFilter FileFilter = new FileFilter()
                {
                    public boolean accept(File f)
                    {
                        return (f.isDirectory()) || (f.getName().toLowerCase().endsWith(".xml"));
                    }

                    public String getDescription() {
                        return VisualProxy._labels.getString("XMLFiles");
                    }
                };
                dialog.addChoosableFileFilter(FileFilter);

                // Cancel or close skips the write.
                if (dialog.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), this._labels.getString("Export")) == JFileChooser.APPROVE_OPTION) {
                    savePath = dialog.getCurrentDirectory().getPath();
                    fileName = dialog.getSelectedFile().getName();
                    File desiredFile = dialog.getSelectedFile();

                    // ".xml" is appended only when the name has no dot at all: "policy" becomes
                    // "policy.xml", while "policy.v2" is kept as typed.
                    if ((!fileName.toLowerCase().endsWith(".xml")) && (fileName.lastIndexOf('.') == -1)) {
                        fileName.trim();
                        fileName = fileName + ".xml";
                        desiredFile = new File(savePath, fileName);
                    }
                    // An existing file is overwritten only if the user picks yes.
                    if ((!desiredFile.exists()) || (JOptionPane.showOptionDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), MessageFormat.format(this._labels.getString("FileExists"), new Object[] { desiredFile.getName() }), this._labels.getString("Export"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) == JOptionPane.YES_OPTION))
                    {
                        this._exportFile = desiredFile;
                        // Export stays disabled during the write. If the write throws,
                        // exportImportFailed re-enables it according to the selection.
                        this._exportButton.setEnabled(false);

                        FileOutputStream fosWrite = new FileOutputStream(this._exportFile);
                        try
                        {
                            // The payload's string value is written using the platform's default
                            // charset.
                            fosWrite.write(policyValues.stringValue().getBytes());
                        }
                        finally
                        {
                            fosWrite.close();
                        }
                        this._exportButton.setEnabled(true);
                    }
                }
            }
            else if (iOrE.equals("import"))
            {
                policyValues = NullElem.getInstance();

                dialog.setDialogTitle(this._labels.getString("Import"));

                dialog.setApproveButtonText(this._labels.getString("Open"));
                dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);

                dialog.setMultiSelectionEnabled(isMultiple);

                FileFilter fileFilter = new FileFilter()
                {
                    public boolean accept(File f)
                    {
                        return (f.isDirectory()) || (f.getName().toLowerCase().endsWith(".xml"));
                    }

                    public String getDescription() {
                        return VisualProxy._labels.getString("XMLFiles");
                    }
                };
                dialog.addChoosableFileFilter(fileFilter);
                // Cancelling the dialog, or choosing a file that does not exist, skips the import
                // but still saves the export directory below.
                if (dialog.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), this._labels.getString("Import")) == JFileChooser.APPROVE_OPTION)
                {
                    savePath = dialog.getCurrentDirectory().getPath();
                    fileName = dialog.getSelectedFile().getName();
                    File desiredFile = dialog.getSelectedFile();

                    if ((desiredFile != null) && (desiredFile.exists()))
                    {
                        this._importFile = desiredFile;
                        this._importButton.setEnabled(false);

                        String xmlInput = "";
                        // The whole file is parsed as XML and written back to a string; the result
                        // is null when the file cannot be parsed.
                        String xmlString2 = convertXMLFileToString(this._importFile);
                        String parsedString = "";

                        // A file whose serialized text contains the version marker string is
                        // treated as the newer format (newVersion 1); anything else goes through
                        // the legacy single-line path.
                        if ((xmlString2 != null) && (xmlString2.contains("GraniteElement version") == true))
                        {
                            newVersion = 1;
                        }

                        if (newVersion == 0)
                        {
                            FileInputStream fisRead = new FileInputStream(this._importFile);
                            BufferedReader r = new BufferedReader(new InputStreamReader(fisRead));

                            try
                            {
                                // Each line read replaces the previous one, so only the last line
                                // is kept; for a two-line file, only the second line is checked
                                // and parsed.
                                while (r.ready()) {
                                    xmlInput = r.readLine();
                                }
                            }
                            finally
                            {
                                r.close();
                            }

                            // The legacy text must begin with "<MapElem>" and end with
                            // "</MapElem>", and must not be empty.
                            if ((!checkForImport(xmlInput)) || (xmlInput.length() == 0))
                            {
                                JOptionPane.showMessageDialog(this, this._labels.getString("ThisIsNotAValidFileThatCanBeImported"));
                                this._importButton.setEnabled(true);
                                return;
                            }

                            try
                            {
                                // The server-side parser is tried first. Any exception from it
                                // falls back to the local stringToElement, and an error there ends
                                // the import with an error message.
                                policyValues = this._conduit.callRule("PolicyXMLParserForImport", new ListElem().add(xmlInput));
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    policyValues = stringToElement(xmlInput);
                                }
                                catch (Exception e1)
                                {
                                    eventOccurred(this, "Error Importing Policy: " + fileName, MVEventListener.EVENT_ERRORMESSAGE);
                                    this._importButton.setEnabled(true);
                                    return;
                                }
                            }
                            policyName = policyValues.getChild("policyName").stringValue();
                        }
                        else
                        {
                            if (xmlString2.length() == 0)
                            {
                                JOptionPane.showMessageDialog(this, this._labels.getString("ThisIsNotAValidFileThatCanBeImported"));
                                this._importButton.setEnabled(true);
                                return;
                            }
                            // The service parses the new format. The parsed policy sits as the
                            // first child of the "value" child, which is also what gets sent back
                            // on import.
                            policyValues = this._conduit.callMethod("devicePolicyService", "DevicePolicyStringToElement", new ListElem().add(xmlString2));

                            policyName = policyValues.getChild("value").getChild(0).getChild("policyName").stringValue();
                        }

                        // Every imported policy gets a " (n)" suffix. n is 2 unless existing names
                        // starting with the same base already carry numeric suffixes, in which
                        // case it is their maximum plus one. For example, importing "Office" while
                        // "Office", "Office (2)" and "Office (5)" exist collects {2, 5} and
                        // produces "Office (6)".
                        int postFix = 2;
                        String policyNamePostFix = "";
                        String policyNamenow = "";
                        String pName = "";

                        if (policyName.endsWith(")")) {
                            // A name ending in ")" is cut at its first "(" to get the base used
                            // for matching.
                            policyNamenow = policyName.substring(0, policyName.indexOf("("));
                        }
                        else {
                            policyNamenow = policyName;
                        }
                        Vector enumVec = new Vector();
                        Enumeration names = this.policyHash.keys();

                        // Each existing name in policyHash that starts with the base takes part in
                        // the suffix search.
                        while (names.hasMoreElements()) {
                            pName = (String)names.nextElement();
                            if (pName.startsWith(policyNamenow)) {
                                enumVec.addElement(pName);
                            }
                        }
                        // Only the suffixes of the names matching this import count
                        this._sort.removeAllElements();
                        for (int nameLength = 0; nameLength < enumVec.size(); nameLength++) {
                            if (enumVec.elementAt(nameLength).toString().endsWith(")")) {
                                String namewithBrackets = enumVec.elementAt(nameLength).toString();
                                // The text between the first "(" and the first ")" is read as the
                                // suffix; a non-numeric one such as "Lab (x)" is skipped by the
                                // catch below.
                                String namewithoutBrackets = namewithBrackets.substring(namewithBrackets.indexOf("(") + 1, namewithBrackets.indexOf(")"));

                                try {
                                    this._sort.addElement(new Integer(namewithoutBrackets));
                                } catch (NumberFormatException e1) {
                                }
                            } else {
                                postFix = 2;
                            }
                        }if (this._sort.size() > 0) {
                            // sortAlgo returns the largest suffix, so the new one is always one
                            // above every numbered copy.
                            postFix = sortAlgo(this._sort) + 1;
                        }
                        if (policyName.trim().endsWith(")"))
                            policyName = policyName.substring(0, policyName.indexOf("(")) + " (" + postFix + ")";
                        else {
                            policyName = policyName + " (" + postFix + ")";
                        }
                        MapElem data1 = new MapElem();
                        Element importResponse = NullElem.getInstance();

                        if (newVersion == 0)
                        {
                            // For the legacy format, the computed name replaces policyName inside
                            // the parsed map, which is sent under "data" with the "Import"
                            // command.
                            policyValues.addChild("policyName", new StringElem(policyName));
                            data1.addChild("data", policyValues);

                            importResponse = this._conduit.callMethod("devicePolicyService", "Configure", new ListElem().add("Import").add(data1));
                        }
                        else {
                            // For the new format, the "value" child is sent as parsed under "data"
                            // with the "NewImport" command.
                            data1.addChild("data", policyValues.getChild("value"));

                            importResponse = this._conduit.callMethod("devicePolicyService", "Configure", new ListElem().add("NewImport").add(data1));
                        }
                        this._importButton.setEnabled(true);
                        // The response's string value is stored as the id for the new name.
                        // Because addItem keeps existing names, a later "Saved" event for the same
                        // name leaves this entry as it is.
                        this.policyHash.put(policyName, importResponse.stringValue());
                    }
                }
            }
            // This runs after either action, even after a cancelled dialog. The saved directory is
            // the last export file's folder, or the home directory if nothing has been exported.
            String savePath1 = null;
            if (this._exportFile == null) {
                savePath1 = System.getProperty("user.home");
            }
            else {
                savePath1 = this._exportFile.getParent();
            }
            Hashtable values = new Hashtable(1);
            values.put("LocalSettings.ExportDirectory", new StringElem(savePath1));

            this._conduit.setData(values, new SetDataAdapter());
        }
        catch (OutputConduitException localOutputConduitException)
        {
            exportImportFailed(iOrE, fileName);
        }
        catch (Exception localException)
        {
            exportImportFailed(iOrE, fileName);
        }
    }

    /**
     * Posts an error status naming the action and file, then restores both buttons by the same
     * rule as setEnabled, so a failed write does not leave them disabled.
     */
    private void exportImportFailed(String iOrE, String fileName)
    {
        eventOccurred(this, "Error " + (iOrE.equals("export") ? "Exporting" : "Importing") + " Policy: " + fileName, MVEventListener.EVENT_ERRORMESSAGE);
        JList list = this._itemList.getList();
        this._exportButton.setEnabled((isEnabled()) && (!list.isSelectionEmpty()) && (this._newItem == null));
        this._importButton.setEnabled((isEnabled()) && (this._newItem == null));
    }

    /**
     * Parses the file into a DOM and serializes it back through a default Transformer. The text
     * therefore comes from the parser's view of the document, not the raw bytes. Any failure
     * prints a stack trace and returns null.
     */
    private String convertXMLFileToString(File xmlFile)
    {
        try
        {
            DocumentBuilderFactory fileFactory = DocumentBuilderFactory.newInstance();
            // Keep external entities and DTDs out of the parse
            fileFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fileFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            fileFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            fileFactory.setExpandEntityReferences(false);

            FileInputStream stream = new FileInputStream(xmlFile);
            Document doc = fileFactory.newDocumentBuilder().parse(stream);

            StringWriter sw = new StringWriter();
            TransformerFactory tf = TransformerFactory.newInstance();
            javax.xml.transform.Transformer transformer = tf.newTransformer();

            transformer.transform(new DOMSource(doc), new StreamResult(sw));

            return sw.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }return null;
    }

    /**
     * Recursively serializes an Element into the tagged XML format. Terminal values go inside
     * their type's tags; maps wrap each child in a child element whose name attribute holds the
     * key; lists wrap their items in ListElem tags. For example, a map {n: 3} becomes
     * <MapElem><child name="n"><IntegerElem>3</IntegerElem></child></MapElem>. Terminal types
     * without a branch produce an empty string.
     */
    private String elementToString(Element aElement)
    {
        StringBuffer xmlString = new StringBuffer();
        if ((aElement instanceof TerminalElem))
        {
            if ((aElement instanceof IntegerElem))
            {
                xmlString.append(this.xmlINTstartTag + aElement.intValue() + this.xmlINTendTag);
            } else if ((aElement instanceof StringElem))
            {
                String eventData = aElement.stringValue();

                // Only string values are escaped, with "&" handled first; for example, "x<y" is
                // written as "x&lt;y".
                for (int i = 0; i < this._escapableCharacters.length; i++)
                    eventData = replace(eventData, this._escapableCharacters[i], this._replacementCharacters[i]);
                xmlString.append(this.xmlSTRstartTag + eventData + this.xmlSTRendTag);
            }
            else if ((aElement instanceof BooleanElem))
            {
                xmlString.append(this.xmlBOOLstartTag + aElement.booleanValue() + this.xmlBOOLendTag);
            }
            else if ((aElement instanceof NumberElem))
            {
                xmlString.append(this.xmlNUMstartTag + aElement.numberValue() + this.xmlNUMendTag);
            }
            else if ((aElement instanceof ObjectElem))
            {
                xmlString.append(this.xmlOBJstartTag + aElement.objectValue() + this.xmlOBJendTag);
            }
            else if ((aElement instanceof NullElem))
            {
                xmlString.append("<NullElem/>");
            } 
        } else if ((aElement instanceof MapElem))
        {
            MapElem tempElement = (MapElem)aElement;
            // The timeStamp child is removed from the caller's map itself, not from a copy, so the
            // map passed in loses that entry.
            if (tempElement.hasChild("timeStamp"))
                tempElement.removeChild("timeStamp");

            xmlString.append(this.xmlMAPstartTag);

            Enumeration elementNames = tempElement.getChildNames();
            String temp = "";

            while (elementNames.hasMoreElements()) {
                temp = (String)elementNames.nextElement();
                xmlString.append("<child name=\"" + temp + "\">");

                xmlString.append(elementToString(tempElement.getChild(temp)));
                xmlString.append(this.xmlChildEndTag);
            }
            xmlString.append(this.xmlMAPendTag);
        } else if ((aElement instanceof ListElem))
        {
            ListElem tempList = (ListElem)aElement;
            xmlString.append("<ListElem>");
            ElementIterator itr = tempList.iterator(true);

            while (itr.hasNext())
                xmlString.append(elementToString(itr.next()));
            xmlString.append("</ListElem>");
        }
        return xmlString.toString();
    }

    /**
     * Hand-written parser for the tagged format. It handles one top-level MapElem whose children
     * are terminal values or one level of nested MapElem, and returns null when the input is not
     * wrapped in MapElem tags. Each loop pass cuts off the text up to the next "</child>", turns
     * it into a child, then drops it from the front of the remaining input.
     */
    private Element stringToElement(String xmlString)
    {
        String currentSection = "";
        String nextSection = "";
        String sectionOfSection = "";
        String sourceAttr = "";
        String lowerSection = "";
        String value = "";
        String targetAttr = "";
        String targetNewAttr = "";

        MapElem returningElem = null;
        MapElem returningElemTemp = null;

        if ((xmlString.startsWith(this.xmlMAPstartTag)) && (xmlString.endsWith(this.xmlMAPendTag)))
        {
            xmlString = xmlString.substring(this.xmlMAPstartTag.length(), xmlString.length() - this.xmlMAPendTag.length());

            returningElem = new MapElem();

            while (xmlString.length() > 0)
            {
                currentSection = xmlString.substring(0, xmlString.indexOf(this.xmlChildEndTag) + this.xmlChildEndTag.length());

                // When the section contains no "<MapElem>", indexOf gives -1, and regionMatches
                // returns false for a negative offset, so the section is handled as a terminal
                // child.
                if (currentSection.regionMatches(currentSection.indexOf(this.xmlMAPstartTag), this.xmlMAPstartTag, 0, this.xmlMAPstartTag.length()))
                {
                    // A nested map's section is widened to the first "</MapElem>" plus one
                    // "</child>"; the child name is the text between the first pair of quotes.
                    currentSection = xmlString.substring(0, xmlString.indexOf(this.xmlMAPendTag) + this.xmlMAPendTag.length() + this.xmlChildEndTag.length());

                    targetAttr = currentSection.substring(currentSection.indexOf("\"") + 1, currentSection.indexOf("\"", currentSection.indexOf("\"") + 2));

                    returningElemTemp = new MapElem();

                    sourceAttr = currentSection.substring(currentSection.indexOf(this.xmlMAPstartTag) + this.xmlMAPstartTag.length(), currentSection.indexOf(this.xmlMAPendTag));
                    while (sourceAttr.length() > 0)
                    {
                        lowerSection = sourceAttr.substring(0, sourceAttr.indexOf(this.xmlChildEndTag) + this.xmlChildEndTag.length());

                        // Fragments that do not both start with "<child" and end with "</child>"
                        // are skipped without producing a child.
                        if ((!lowerSection.startsWith("<child")) || (!lowerSection.endsWith(this.xmlChildEndTag))) {
                            sourceAttr = sourceAttr.substring(lowerSection.length());
                        }
                        else
                        {
                            nextSection = lowerSection.substring(lowerSection.indexOf(">") + 1, lowerSection.indexOf(this.xmlChildEndTag));
                            targetNewAttr = lowerSection.substring(lowerSection.indexOf("\"") + 1, lowerSection.lastIndexOf("\""));

                            if (nextSection.startsWith(this.xmlSTRstartTag))
                            {
                                value = nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));

                                // Decoding runs the table in reverse so "&amp;" is restored last;
                                // the decoded value is then trimmed.
                                for (int i = this._replacementCharacters.length - 1; i >= 0; i--)
                                    value = replace(value, this._replacementCharacters[i], this._escapableCharacters[i]);
                                returningElemTemp.addChild(targetNewAttr, new StringElem(value.trim()));
                            }
                            else if (nextSection.startsWith(this.xmlINTstartTag))
                            {
                                value = nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));
                                try {
                                    // A value that is not a valid integer is dropped, so the map
                                    // simply lacks that key.
                                    returningElemTemp.addChild(targetNewAttr, new IntegerElem(new Integer(value)));
                                } catch (NumberFormatException e1) {
                                }
                            }
                            else if (nextSection.startsWith(this.xmlNULLstartTag))
                            {
                                // Null children are recognised but not added, so the key is absent
                                // from the result.
                                nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));
                            }
                            else if (nextSection.startsWith(this.xmlBOOLstartTag))
                            {
                                returningElemTemp.addChild(targetNewAttr, BooleanElem.valueOf(nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"))));
                            }
                            else if (nextSection.startsWith(this.xmlNUMstartTag))
                            {
                                value = nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));
                                try {
                                    returningElemTemp.addChild(targetNewAttr, new NumberElem(new Double(value)));
                                } catch (NumberFormatException e1) {
                                }
                            }
                            else if (nextSection.startsWith(this.xmlOBJstartTag))
                            {
                                value = nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));

                                returningElemTemp.addChild(targetNewAttr, new ObjectElem(value));
                            }

                            sourceAttr = sourceAttr.substring(lowerSection.length());
                        }
                    }
                    // The nested map is added to the result under the name taken from its child
                    // attribute.
                    returningElem.addChild(returningElemTemp, targetAttr);
                }
                else if ((currentSection.startsWith("<child")) && (currentSection.endsWith(this.xmlChildEndTag)))
                {
                    nextSection = currentSection.substring(currentSection.indexOf(">") + 1, currentSection.indexOf(this.xmlChildEndTag));

                    targetNewAttr = currentSection.substring(currentSection.indexOf("\"") + 1, currentSection.lastIndexOf("\""));

                    if (nextSection.startsWith(this.xmlSTRstartTag))
                    {
                        value = nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));
                        returningElem.addChild(targetNewAttr, new StringElem(value));
                    }
                    else if (nextSection.startsWith(this.xmlINTstartTag))
                    {
                        value = nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));
                        try {
                            returningElem.addChild(targetNewAttr, new IntegerElem(new Integer(value)));
                        } catch (NumberFormatException e1) {
                        }
                    }
                    else if (nextSection.startsWith(this.xmlNULLstartTag))
                    {
                        nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));
                    }
                    else if (nextSection.startsWith(this.xmlBOOLstartTag))
                    {
                        returningElem.addChild(targetNewAttr, BooleanElem.valueOf(nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"))));
                    }
                    else if (nextSection.startsWith(this.xmlNUMstartTag))
                    {
                        value = nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));
                        try {
                            returningElem.addChild(targetNewAttr, new NumberElem(new Double(value)));
                        } catch (NumberFormatException e1) {
                        }
                    }
                    else if (nextSection.startsWith(this.xmlOBJstartTag))
                    {
                        value = nextSection.substring(nextSection.indexOf(">") + 1, nextSection.indexOf("</"));

                        returningElem.addChild(targetNewAttr, new ObjectElem(value));
                    }
                }

                // Advancing by the length of the consumed section moves parsing on to the next
                // child.
                xmlString = xmlString.substring(currentSection.length());
            }
        }
        return returningElem;
    }

    /**
     * Returns the largest value in v1 by sorting a copy ascending and taking the last element. For
     * example, {5, 2, 9} sorts to [2, 5, 9] and returns 9. The caller only passes a non-empty
     * vector; an empty one would index position -1 and throw.
     */
    int sortAlgo(Vector v1) {
        Integer[] array = new Integer[v1.size()];
        Object[] nums = v1.toArray();
        for (int i = 0; i < nums.length; i++) {
            array[i] = ((Integer)nums[i]);
        }
        startQuickSort(array, 0, array.length - 1);
        return array[(array.length - 1)];
    }

    /**
     * In-place ascending quicksort. The middle element is swapped to the left to act as pivot,
     * smaller items are moved just after it with j marking the boundary, and the pivot is then
     * swapped to j before both sides are sorted. For example, [5, 2, 9] becomes [2, 5, 9] after
     * the first swap, pivot 2 stays at index 0, and [5, 9] is then sorted.
     */
    void startQuickSort(Integer[] dataItems, int left, int right)
    {
        int i = 0; int j = 0;
        if (left >= right) {
            return;
        }

        swap(dataItems, left, (left + right) / 2);
        j = left;
        for (i = left + 1; i <= right; i++)
            if (dataItems[i].intValue() < dataItems[left].intValue())
                swap(dataItems, ++j, i);
        swap(dataItems, left, j);
        startQuickSort(dataItems, left, j - 1);
        startQuickSort(dataItems, j + 1, right);
    }

    /**
     * Swaps via the int value and a fresh Integer; swapping a slot with itself leaves it
     * unchanged.
     */
    void swap(Integer[] v, int i, int j) {
        int temp = 0;
        temp = v[i].intValue();
        v[i] = v[j];
        v[j] = new Integer(temp);
    }

    /**
     * Replaces every non-overlapping occurrence of pattern, scanning left to right, so
     * replace("a&&b", "&", "&amp;") gives "a&amp;&amp;b". An empty pattern is rejected because
     * indexOf("") would match at the same spot forever, and any null argument throws
     * NullPointerException.
     */
    private String replace(String str, String pattern, String replace)
    {
        if ((str != null) && (pattern != null) && (replace != null))
        {
            if ("".equals(pattern)) {
                throw new IllegalArgumentException("Non-deterministic Substitution not allowed");
            }

            int s = 0;
            int e = 0;
            StringBuffer result = new StringBuffer();

            while ((e = str.indexOf(pattern, s)) >= 0) {
                result.append(str.substring(s, e));
                result.append(replace);
                s = e + pattern.length();
            }
            result.append(str.substring(s));
            return result.toString();
        }

        throw new NullPointerException("null parameters not allowed!");
    }

    /**
     * Checks only the outer wrapping: leading or trailing whitespace, or any other root tag, makes
     * it return false.
     */
    boolean checkForImport(String xmlStringtoCheck)
    {
        if ((xmlStringtoCheck.startsWith("<MapElem>")) && (xmlStringtoCheck.endsWith("</MapElem>"))) {
            return true;
        }
        return false;
    }
}
