/*
 * Shows settings as a sortable table with one column per configured parameter and one row per row
 * renderer, plus optional Export and Print buttons along the bottom. The constructor builds the
 * columns and restores the configured sort column. It leaves both buttons disabled until
 * onInitialize or setEnabled turns them on. Export and print run in two phases. The user first
 * picks a file or printer, the choice is held in _exportFile or _printJob, and every row renderer
 * is activated. If activateAll or checkForOutstandingCalls returns true, the work waits for
 * onAllCallsComplete; otherwise it starts at once. doExport and doPrint do their work in a
 * runnable posted to the conduit, then re-enable their button on the event thread.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.ConvSortedTable;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.SortedTableModel;
import com.dranotia.util.SortedTableModelListener;
import com.dranotia.util.SortedTableRenderer;

import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This Table based on the ConvSortedTable class supports the automatic export and print
 * functionality incorporated into the ConvSortedTable class.
 */
abstract class SettingsTable extends SettingsPanel implements SortedTableModelListener {

    /**
     * File name the export dialog proposes when the conduit has no stored export location.
     */
    private static final String PREFERRED_EXPORT_FILENAME = "export.csv"; // $NON-NLS-1$
    /**
     * Used case-insensitively by the chooser filter, and appended to a chosen file name that
     * contains no dot.
     */
    private static final String PREFERRED_EXPORT_EXTENSION = ".csv"; // $NON-NLS-1$
    /**
     * Popup-menu provider id passed to the table's constructor.
     */
    protected static final String POPUP_MENU_PROVIDER_KEY = "convSortedTable"; // $NON-NLS-1$

    /**
     * Shared by every column. Cell values are themselves components, so each value is returned as
     * its own renderer and a null cell draws as an empty label. Any non-null value must be a
     * JComponent.
     */
    private static TableCellRenderer _tableRenderer = new TableCellRenderer() {
            /**
             * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
             *      java.lang.Object, boolean, boolean, int, int)
             */
            public Component getTableCellRendererComponent(JTable arg0, Object value, boolean arg2, boolean arg3, int arg4, int arg5) {
                return (value != null ? (JComponent) value : new JLabel());
            }
        };

    /**
     * Its cells hold SettingsCellEditor components that the row renderers supply.
     */
    public ConvSortedTable _table;

    /**
     * Stays null when both print and export are switched off in the resources; addButton then
     * ignores its argument.
     */
    private JPanel _buttonPanel = null;

    /**
     * Each button is null unless its feature is enabled by the resources.
     */
    private MVPButton _exportButton = null;
    private MVPButton _printButton = null;

    /**
     * Model column index of the current sort, kept up to date by sortedColumnChanged for
     * subclasses to read.
     */
    protected int _sortedColumn = 0;

    /**
     * Pending export target. onExport sets it after the user confirms, and doExport clears it as
     * it starts, so a non-null value means an export is waiting for onAllCallsComplete.
     */
    private File _exportFile = null;

    /**
     * Milliseconds at which the latest call began, recorded by onCallInitiated.
     */
    private long _startTime;

    /**
     * Pending print job, with the same set-then-clear pattern as _exportFile, between onPrint and
     * doPrint.
     */
    private PrinterJob _printJob = null;

    /**
     * Set as the last step of shutDown.
     */
    protected boolean _shutDown = false;
    protected boolean printEnabled = false;
    protected boolean exportEnabled = false;

    /**
     * Single placeholder editor shared by every row of every table. getValue returns it for a
     * column that has no component, and it shows "--".
     */
    protected static SettingsCellEditor UNKNOWN_COMPONENT;

    static {
        JLabel l = new JLabel("--") {

            // The label's string form is its text, which is what gets exported.
            @Override
            public String toString() {
                return this.getText();
            };
        };
        l.setVerticalAlignment(SwingConstants.TOP);
        // Marks the placeholder as not editable through the "Editable" client property.
        l.putClientProperty("Editable", new Boolean(false));

        // getExportString returns the editor's own string form.
        UNKNOWN_COMPONENT = new SettingsCellEditor(l) {

            /**
             * @see com.dranotia.clientui.device.settings.SettingsCellEditor#getExportString()
             */
            @Override
            public String getExportString() {
                return this.toString();
            }
        };
    }

    /**
     * Reads the inherited _params, _labels, _res, _key and _isObjectStore. It builds the columns
     * first, then the scroll pane, then the optional button row.
     */
    protected SettingsTable(OutputConduit conduit, String clazz, String key, ConfigResource res) {
        super(conduit, clazz, key, res, true, true);

        this.setLayout(new BorderLayout());
        this.setBackground(Color.white);

        // Set border on the scroll pane
        UIManager.put("Table.scrollPaneBorder", BorderFactory.createLineBorder(Color.black));

        // The scroll-pane border default set just above lives in the global UIManager defaults, so
        // it reaches every scroll pane created later, not only this one.
        _table = new SettingsTableConvSortedTable(conduit, "SettingsTable", _key, "SettingsTable", POPUP_MENU_PROVIDER_KEY); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$ // $NON-NLS-4$

        ((SortedTableModel) _table.getModel()).addListener(this);

        // Register the action for TAB key.
        // Register the key for the action, and the instance of the action.
        _table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, true), "tabPressed"); // $NON-NLS-1$

        // Bound to Tab key release. It moves focus to the Export button only when export is
        // enabled; otherwise Tab in the table does nothing here.
        _table.getActionMap().put("tabPressed", new AbstractAction("tabPressed") { // $NON-NLS-1$ // $NON-NLS-2$

            public void actionPerformed(ActionEvent e) {
                if (exportEnabled) {
                    _exportButton.requestFocus();
                }
            }
        });

        // Model column index for each new TableColumn, so column x shows model column x in _params
        // order.
        int x = 0;
        for(String cID:_params) {
            TableColumn col = new TableColumn(x);
            _table.addColumn(col);
            // For ids of the form "dynamicEmbedded:a:b", the two substrings drop everything
            // through the second colon: "dynamicEmbedded:grp:Speed" gives the header "Speed". With
            // only one colon, as in "dynamicEmbedded:Speed", the second indexOf returns -1 and +1
            // makes it 0, so the header is still "Speed".
            if(_isObjectStore && cID.startsWith("dynamicEmbedded:")) { // $NON-NLS-1$
                String tempId = cID.substring(cID.indexOf(":")+1, cID.length()); // $NON-NLS-1$
                tempId = tempId.substring(tempId.indexOf(":")+1, tempId.length()); // $NON-NLS-1$
                col.setHeaderValue(tempId);
            } else {
                // Object-store columns take their header from the labels bundle; other columns
                // take it from getParameterDisplay.
                col.setHeaderValue(_isObjectStore ? _labels.getString(cID) : getParameterDisplay(cID)); // $NON-NLS-1$
            }
            // The raw id stays the identifier; the sort-column lookup below matches on it.
            col.setIdentifier(cID);
            // Preferred width is the header text's rendered width plus 20 pixels of padding, so
            // every header fits without truncation. A column without a renderer of its own is
            // drawn by the table header's.
            col.setPreferredWidth((col.getHeaderRenderer() != null ? col.getHeaderRenderer() : _table.getTableHeader().getDefaultRenderer()).getTableCellRendererComponent(_table, col.getHeaderValue(), false, false, 0, 0).getPreferredSize().width + 20);
            // Every column draws cells with the shared pass-through renderer.
            col.setCellRenderer(_tableRenderer);
            x += 1;
        }

        // A missing ".sortcolumn" or ".ascending" key throws MissingResourceException and leaves
        // the model's default sort. new Boolean(text) is true only for "true" in any case, so any
        // other ascending value sorts descending.
        try {
            String sortOrder = _res.getValue(_key + ".sortcolumn"); // $NON-NLS-1$
            TableColumnModel columns = _table.getColumnModel();
            SortedTableModel model = (SortedTableModel) _table.getModel();

            for(int i = 0; i < columns.getColumnCount(); i++) {
                // An identifier that matches no column sets no sort at all.
                if(sortOrder.equals(columns.getColumn(i).getIdentifier())) {
                    model.setSortColumn(i, new Boolean(_res.getValue(_key + ".ascending"))); // $NON-NLS-1$
                    model.setDefaultSortColumn(i, new Boolean(_res.getValue(_key + ".ascending"))); // $NON-NLS-1$
                }
            }
        } catch (MissingResourceException mre) {
        }

        // Refreshes the table after the columns and sort are in place and before it is added to
        // the scroll pane.
        _table.updateTable();
        this.add(new InnerScrollPane(_table, true), BorderLayout.CENTER);

        // if resource file evaluates to true, then the print button is located
        // at the bottom of the form. The default is true.
        printEnabled = (_res.containsKey(_key + ".print") ? new Boolean(_res.getValue(_key + ".print")).booleanValue() : true); // $NON-NLS-1$ // $NON-NLS-2$

        // if resource file evaluates to true, then the export button is located
        // at the bottom of the form. The default is true.
        exportEnabled = (_res.containsKey(_key + ".export") ? new Boolean(_res.getValue(_key + ".export")).booleanValue() : true); // $NON-NLS-1$ // $NON-NLS-2$

        // The panel is built only when at least one button is wanted; otherwise _buttonPanel stays
        // null.
        if(printEnabled || exportEnabled) {
            _buttonPanel = new JPanel();
            _buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            _buttonPanel.setBackground(Color.white);

            if(exportEnabled) {
                _exportButton = new MVPButton("Export...", MVPButton.PLAIN_BUTTON); // $NON-NLS-1$
                // Starts disabled; onInitialize or setEnabled turns it on.
                _exportButton.setEnabled(false);
                _exportButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        onExport();
                    }
                });
                _exportButton.setMnemonic('X');
                _buttonPanel.add(_exportButton);
            }

            if(printEnabled) {
                _printButton = new MVPButton("Print...", MVPButton.PLAIN_BUTTON); // $NON-NLS-1$

                // Starts disabled, like the export button.
                _printButton.setEnabled(false);
                _printButton.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        onPrint();
                    }
                });
                _printButton.setMnemonic('P');
                _buttonPanel.add(_printButton);

                // The optional ".printtitle" value is first tried as a label key and used as
                // literal text if no label exists. With no ".printtitle" key at all, no print
                // title is set.
                try {
                    String title = _res.getValue(_key + ".printtitle"); // $NON-NLS-1$
                    try {
                        _table.setPrintTitle(_labels.getStringWithException(title));
                    } catch (MissingResourceException mre) {
                        _table.setPrintTitle(title);
                    }
                } catch (MissingResourceException mre) {
                }
            }

            // South of the table, below the scroll pane.
            add(_buttonPanel, BorderLayout.SOUTH);
        }
    }

    // Track the viewport width so the table does not scroll horizontally
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    /**
     * Shuts down the superclass first, then every row renderer, then the table. Every model
     * renderer must be an AbstractTableRowRenderer or the cast fails.
     */
    public void shutDown() {
        super.shutDown();

        SortedTableModel model = (SortedTableModel) _table.getModel();
        for(int x = 0; x < model.getRowCount(); x++) {
            ((AbstractTableRowRenderer) model.getRenderer(x)).shutDown();
        }

        _table.shutDown();

        _shutDown = true;
    }

    /**
     * @see com.dranotia.util.SortedTableModelListener#sortedColumnChanged(com.dranotia.util.SortedTableModel, int, boolean)
     */
    public void sortedColumnChanged(SortedTableModel model, int sortedColumn, boolean isSortedAscending) {
        // Stores the new model column before telling each row renderer, so a renderer that reads
        // _sortedColumn sees the new value.
        _sortedColumn = sortedColumn;

        for(int x = 0; x < model.getRowCount(); x++) {
            ((AbstractTableRowRenderer) model.getRenderer(x)).onSortColumnChanged();
        }
    }

    /**
     * Also enables the buttons, even if onInitialize has not yet run.
     */
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);

        _table.setEnabled(isEnabled);

        if(_exportButton != null) {
            _exportButton.setEnabled(isEnabled);
        }
        if(_printButton != null) {
            _printButton.setEnabled(isEnabled);
        }
    }

    /**
     * Extra buttons are added only when the button panel exists.
     */
    public void addButton(JButton b) {
        if(_buttonPanel != null) {
            _buttonPanel.add(b);
        }
    }

    /**
     * Wraps each created component in a cell editor for the table.
     */
    protected HashMap createComponents(String cID, String path, List params, MVEventListener listener) {

        // The superclass map is keyed by String. Each value must be a JComponent and is wrapped in
        // a SettingsTableSettingsCellEditor so the table can use it both to render and to edit.
        HashMap ret = super.createComponents(cID, path, params, listener);
        HashMap ret2 = new HashMap(ret.size() + 1);

        Iterator keysEnum = ret.keySet().iterator();
        while(keysEnum.hasNext()) {
            String k = (String) keysEnum.next();
            ret2.put(k, new SettingsTableSettingsCellEditor((JComponent) ret.get(k)));
        }

        return ret2;
    }

    /**
     * Writes the table contents to the chosen export file and remembers its location.
     */
    protected void doExport() {
        // The pending file is copied and cleared before anything else, so a later
        // onAllCallsComplete does not start the same export again.
        final File exportFile = _exportFile;
        _exportFile = null;

        // Writing the file runs in a runnable posted to the conduit.
        _conduit.post(new Runnable() {

            public void run() {
                BufferedOutputStream w;
                try {
                    // If the file cannot be opened, FileNotFoundException reaches the outer catch
                    // and is reported as an error message event.
                    w = new BufferedOutputStream(new FileOutputStream(exportFile));
                    try {
                        _table.export(w);
                        w.flush();
                        w.close();

                        // Only after a successful write are the file's directory and name saved
                        // through the conduit, so the next onExport proposes them.
                        Hashtable exportData = new Hashtable(2);
                        exportData.put("LocalSettings.ExportDirectory", new StringElem(exportFile.getParent())); // $NON-NLS-1$

                        exportData.put("LocalSettings.ExportFileName", new StringElem(exportFile.getName())); // $NON-NLS-1$

                        _conduit.setData(exportData, new SetDataAdapter());

                    } catch (IOException ioe) {
                        // A failure to close is ignored; the write error is still reported below.
                        try {
                            w.close();
                        } catch (IOException closeEx) {
                        }
                        eventOccurred(SettingsTable.this, VisualProxy._labels.getString("ErrorWritingFile") + ": " + exportFile.getName(), MVEventListener.EVENT_ERRORMESSAGE); // $NON-NLS-1$

                    }
                } catch (FileNotFoundException fnfe) {
                    eventOccurred(SettingsTable.this, VisualProxy._labels.getString("ExportErrorOpeningOutputFile") + ": " + exportFile.getName(), MVEventListener.EVENT_ERRORMESSAGE); // $NON-NLS-1$

                }

                // Runs on every path, success or error, so the export button always becomes usable
                // again.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        _exportButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Prints the contents of the table with the table's header information.
     */

    protected void doPrint() {
        // Same copy-then-clear step as doExport, so each chosen job prints once.
        final PrinterJob job = _printJob;
        _printJob = null;

        _conduit.post(new Runnable() {

            public void run() {

                // A PrinterException is reported as an event; the print button is still re-enabled
                // below.
                try {
                    // The job prints the table, which onPrint set as its pageable.
                    job.print();
                } catch (PrinterException pe) {
                    eventOccurred(SettingsTable.this, pe.toString(), MVEventListener.EVENT_ERRORMESSAGE);
                }

                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        _printButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Runs the deferred work once outstanding calls finish. It resets the model counters first,
     * then runs any pending print and then any pending export; both can run in one pass.
     */
    protected void onAllCallsComplete() {
        ((SortedTableModel) _table.getModel()).resetCounters();

        if(_printButton != null && _printJob != null) {
            doPrint();
        }

        if(_exportButton != null && _exportFile != null) {
            doExport();
        }
    }

    protected void onCallInitiated() {
        // System.currentTimeMillis() value, kept in _startTime.
        _startTime = System.currentTimeMillis();
    }

    protected void onExport() {

        JFileChooser fd = new JFileChooser();
        String currentDirectory;
        String currentFile;

        // If either lookup fails, both fall back to the user's home directory and "export.csv".
        try {
            currentDirectory = _conduit.getData("LocalSettings.ExportDirectory").stringValue(); // $NON-NLS-1$
            currentFile = _conduit.getData("LocalSettings.ExportFileName").stringValue(); // $NON-NLS-1$
        } catch (GetDataException e) {
            currentDirectory = System.getProperty("user.home"); // $NON-NLS-1$
            currentFile = PREFERRED_EXPORT_FILENAME;
        }

        fd.setDialogTitle(_labels.getString("Export")); // $NON-NLS-1$
        fd.setApproveButtonText(_labels.getString("Save")); // $NON-NLS-1$
        fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fd.setMultiSelectionEnabled(false);
        fd.setCurrentDirectory(new File(currentDirectory));
        // Proposes the previous file (or the default) in the start directory.
        fd.setSelectedFile(new File(currentDirectory + File.separator + currentFile));
        // Adds a filter that shows directories and files ending in ".csv" in any case.
        fd.addChoosableFileFilter(new FileFilter() {

            public boolean accept(File pathname) {
                return (pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(PREFERRED_EXPORT_EXTENSION));
            }

            public String getDescription() {
                return VisualProxy._labels.getString("CommaSeparatedVariableFiles"); // $NON-NLS-1$
            }
        });

        int result = fd.showDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), _labels.getString("Export")); // $NON-NLS-1$
        if(result == JFileChooser.APPROVE_OPTION) {
            // The chosen file name gets ".csv" only if it has no dot at all. "report" becomes
            // "report.csv" in the chooser's current directory; "report.txt" and "Data.CSV" are
            // kept as chosen.
            String mPath = fd.getCurrentDirectory().getPath();
            String mCheck = fd.getSelectedFile().getName();
            File path = fd.getSelectedFile();
            if(!mCheck.toLowerCase().endsWith(PREFERRED_EXPORT_EXTENSION) && mCheck.lastIndexOf('.') == -1) {
                path = new File(mPath, mCheck.trim() + PREFERRED_EXPORT_EXTENSION);
            }

            // Asks before overwriting an existing file; answering No or closing the dialog cancels
            // the export.
            if(!path.exists() || (JOptionPane.showOptionDialog(SwingUtilities.getAncestorOfClass(Frame.class, this), MessageFormat.format(_labels.getString("FileExists"), //$NON-NLS-1$
                    new Object[] { path.getName() }), _labels.getString("Export"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) == JOptionPane.YES_OPTION)) { //$NON-NLS-1$ // $NON-NLS-2$

                // The target is stored and the button disabled before activation, so
                // onAllCallsComplete can find the file if the export must wait.
                _exportFile = path;
                _exportButton.setEnabled(false);

                // activateAll runs first; checkForOutstandingCalls runs only when activateAll
                // returns false. If either is true the export waits for onAllCallsComplete;
                // otherwise it starts now.
                if(activateAll() || (checkForOutstandingCalls())) {
                    return;
                }

                doExport();
            }
        }

    }

    /**
     * Enables whichever buttons exist, later on the event thread.
     */
    protected void onInitialize() throws OutputConduitException {

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if(_printButton != null) {
                    _printButton.setEnabled(true);
                }

                if(_exportButton != null) {
                    _exportButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Creating the job and showing the print dialog happen in a runnable posted to the conduit.
     * The button and deferral steps are then handed back to the event thread.
     */
    protected void onPrint() {
        _conduit.post(new Runnable() {

            public void run() {
                PrinterJob job = PrinterJob.getPrinterJob();

                // The table supplies the pages.
                job.setPageable(_table);

                boolean doPrint = job.printDialog();

                if(doPrint) {
                    // The job is stored before the event-thread step, so onAllCallsComplete can
                    // print it if printing is deferred.
                    _printJob = job;

                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            _printButton.setEnabled(false);

                            // Same deferral rule as in onExport: print now only if no row was
                            // newly activated and checkForOutstandingCalls returns false.
                            if(activateAll() || (checkForOutstandingCalls())) {
                                return;
                            }

                            doPrint();
                        }
                    });
                }
            }
        });
    }

    /**
     * Uses the non-short-circuit | so setActive runs on every row even after one returns true.
     * With rows [active, inactive, active], only the second calls onSetActive, and the result is
     * false|true|false = true.
     */
    private boolean activateAll() {
        boolean ret = false;

        SortedTableModel model = (SortedTableModel) _table.getModel();
        for(int x = 0; x < model.getRowCount(); x++) {
            ret = ret | ((AbstractTableRowRenderer) model.getRenderer(x)).setActive();
        }

        return ret;
    }

    /**
     * One instance per table row. It supplies a component for each column and pushes changes to
     * the sorted model.
     */
    abstract class AbstractTableRowRenderer implements SortedTableRenderer, MVEventListener {
        /**
         * Sized to the table's column count at the moment the renderer is created.
         */
        JComponent[] _components = new JComponent[_table.getColumnCount()];

        boolean _active = false;

        /**
         * Any event from the row's components makes the model update this row. It always returns
         * true.
         */
        public boolean eventOccurred(Object src, Object event, int type) {
            // something changed, notify the table
            ((SortedTableModel) _table.getModel()).update(this);

            return true;
        }

        /**
         * @see com.dranotia.util.SortedTableRenderer#getColumnClass(int)
         */
        public Class getColumnClass(int column) {
            // Every column reports JPanel as its class.
            return JPanel.class;
        }

        /**
         * @see com.dranotia.util.SortedTableRenderer#getValue(int)
         */
        public Object getValue(int column) {
            // A column with no component falls back to the shared placeholder. Colors are reset on
            // each call, so the shared placeholder always matches the current table colors.
            JComponent ret = (_components[column] != null ? _components[column] : UNKNOWN_COMPONENT);
            ret.setBackground(UIManager.getColor("Table.background")); // $NON-NLS-1$
            ret.setForeground(UIManager.getColor("Table.foreground")); // $NON-NLS-1$

            return ret;
        }

        /**
         * @see com.dranotia.util.SortedTableRenderer#isEditable(int)
         */
        public boolean isEditable(int column) {
            // the cell editor will turn off editing on a non-editable component
            return true;
        }

        /**
         * Method called when the renderer needs to be activated.
         */
        abstract protected void onSetActive();

        /**
         * Method called when the table's sort column changes.
         */
        abstract protected void onSortColumnChanged();

        /**
         * newValue is not stored; the model only updates this row.
         */
        public void setValue(int column, Object newValue) {
            ((SortedTableModel) _table.getModel()).update(this);
        }

        /**
         * Activates this renderer if is inactive.
         */
        protected boolean setActive() {
            // Activation happens once: only the first call runs onSetActive and returns true, and
            // later calls return false.
            if(!_active) {
                _active = true;
                onSetActive();
                return true;
            }

            return false;
        }

        /**
         * Does nothing here; subclasses can override it to release resources.
         */
        protected void shutDown() {
        }
    }

    /**
     * Table whose cells act as their own editors, and whose export and print data come from each
     * cell's export string.
     */
    private final class SettingsTableConvSortedTable extends ConvSortedTable {
        private SettingsTableConvSortedTable(OutputConduit conduit, String clazz, String key, String name, String providerID) {
            super(conduit, clazz, key, name, providerID);
        }

        /**
         * Every cell value must be a SettingsCellEditor; the component shown is also the one that
         * edits.
         */
        public TableCellEditor getCellEditor(int row, int column) {
            return (SettingsCellEditor) getValueAt(row, column);
        }

        /**
         * Transform the Table Data to a universal representation that can be translated to either an Array form or a String.
         */
        protected void getTableDataForExport() {
            // Rows are built only while _tableDataForExport is empty; a list that is already
            // filled is reused as is.
            if(_tableDataForExport.size() == 0) {
                TableColumnModel columns = getColumnModel();
                for(int x = 0; x < getRowCount(); x++) {
                    // One entry per view column. Entries that are not filled stay null.
                    String[] line = new String[columns.getColumnCount()];
                    for(int y = 0; y < columns.getColumnCount(); y++) {
                        try {
                            // getValueAt takes view indexes, so the export follows the current
                            // sort and column order.
                            SettingsCellEditor cell = (SettingsCellEditor) getValueAt(x, y);

                            // an inactive device component stops processing of the row's remaining columns
                            if(cell.getComponent(0) instanceof MultipleDeviceSettingsTable.InactiveDeviceRendererComponent) {
                                System.out.println("Encountered BIDI inactive device during export, " + ((MultipleDeviceSettingsTable.InactiveDeviceRendererComponent) cell.getComponent(0)).getComponent(0) + "; skipping!"); //$NON-NLS-1$
                                break;
                            }

                            line[y] = cell.getExportString();
                        } catch (ClassCastException cce) {
                            Object obj = getValueAt(x, y);
                            if(obj instanceof JLabel) {
                                line[y] = ((JLabel) obj).getText();
                            }
                        }
                    }

                    _tableDataForExport.add(line);
                }
            }
        }

        /**
         * Transform the Table Data to a universal representation that can be translated to either an Array form or a String.
         */
        protected void getTableDataForPrinting() {
            // Each cell's export string is split on ";" across several printed lines. Cells "a;b"
            // and "x" in one row give the lines ["a","x"] and ["b",""].
            if(_tableDataForPrinting.size() == 0) {
                TableColumnModel columns = getColumnModel();
                for(int x = 0; x < getRowCount(); x++) {
                    java.util.List lines = new LinkedList();
                    for(int y = 0; y < columns.getColumnCount(); y++) {
                        try {
                            SettingsCellEditor cell = (SettingsCellEditor) getValueAt(x, y);

                            // an inactive device component stops processing of the row's remaining columns
                            if(cell.getComponent(0) instanceof MultipleDeviceSettingsTable.InactiveDeviceRendererComponent) {
                                System.out.println("Encountered BIDI inactive device during print, " + ((MultipleDeviceSettingsTable.InactiveDeviceRendererComponent) cell.getComponent(0)).getComponent(0) + "; skipping!"); //$NON-NLS-1$
                                break;
                            }

                            StringTokenizer tok = new StringTokenizer(cell.getExportString(), ";"); //$NON-NLS-1$
                            int count = 0;
                            while(tok.hasMoreTokens()) {
                                // A new line is added when count reaches lines.size(). It is
                                // pre-filled with "" so columns with fewer parts print blank.
                                if(lines.size() - 1 < count) {
                                    String[] line = new String[columns.getColumnCount()];
                                    for(int z = 0; z < line.length; z++) {
                                        line[z] = ""; //$NON-NLS-1$
                                    }

                                    lines.add(line);
                                }

                                ((String[]) lines.get(count))[y] = tok.nextToken();
                                count += 1;
                            }
                        } catch (ClassCastException cce) {
                            // Non-editor JLabel cells are split on ";" across lines the same way.
                            Object obj = getValueAt(x, y);
                            if(obj instanceof JLabel) {
                                StringTokenizer tok = new StringTokenizer(((JLabel) obj).getText(), ";"); //$NON-NLS-1$

                                int count = 0;
                                while(tok.hasMoreTokens()) {
                                    if(lines.size() - 1 < count) {
                                        String[] line = new String[columns.getColumnCount()];
                                        for(int z = 0; z < line.length; z++) {
                                            line[z] = ""; //$NON-NLS-1$
                                        }

                                        lines.add(line);
                                    }

                                    ((String[]) lines.get(count))[y] = tok.nextToken();
                                    count += 1;
                                }
                            }
                        }
                    }

                    // Appends every printed line of this row, in order, after those of earlier
                    // rows.
                    Iterator list = lines.iterator();
                    while(list.hasNext()) {
                        _tableDataForPrinting.add(list.next());
                    }
                }
            }
        }
    }

    /**
     * Cell editor that builds its export text from the component it wraps.
     */
    static class SettingsTableSettingsCellEditor extends SettingsCellEditor {

        public SettingsTableSettingsCellEditor() {
            super();
        }

        public SettingsTableSettingsCellEditor(JComponent comp) {
            super(comp);
        }

        /**
         * @see com.dranotia.clientui.device.settings.SettingsCellEditor#getExportString()
         */
        public String getExportString() {
            StringBuffer buf = new StringBuffer();
            JComponent comp = (JComponent) getComponent(0);

            // Controls export their string form, and VisualProxy components export their title.
            if(comp instanceof Control) {
                return comp.toString();
            } else if(comp instanceof VisualProxy) {
                return ((VisualProxy) comp).getTitle();
            } else {
                // Other containers are read as pairs of children: each pair gives "first second",
                // and pairs are joined with ";". Children [A, B, C, D] give "A B;C D", and a
                // container with no children gives "".
                String ret = ""; //$NON-NLS-1$
                for(int x = 0; x < comp.getComponentCount(); x += 2) {
                    Component cur = comp.getComponent(x);

                    buf.append((buf.length() > 0 ? ";" : "")); //$NON-NLS-1$ //$NON-NLS-2$

                    // The first child of each pair exports its title if it is a VisualProxy and
                    // its string form otherwise.
                    buf.append((cur instanceof VisualProxy ? ((VisualProxy) cur).getTitle() : cur.toString()));

                    buf.append(" "); //$NON-NLS-1$
                    buf.append(comp.getComponent(x + 1).toString());

                }

                ret = buf.toString();
                return ret;
            }
        }
    }
}
