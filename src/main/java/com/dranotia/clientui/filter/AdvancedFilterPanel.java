package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LimitedWidthComboBox;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPTable;
import com.dranotia.util.SortedComboBoxModel;

import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Advanced filter panel for use with the View panel
 * 
 **/
public class AdvancedFilterPanel extends MVPanel implements ActionListener {

  private final static long serialVersionUID = -7478681432560185617l;
  /**
   * The normal font.
   */
  private final static Font NORMAL_FONT = FontFactory.getInstance().getFont(
      Font.SANS_SERIF, Font.PLAIN, 11);

  /**
   * The normal font in bold.
   */
  private final static Font BOLD_FONT = FontFactory.getInstance()
      .deriveFont(NORMAL_FONT, Font.BOLD);

  /**
   * Minimum height of the table within this panel.
   */
  static int MINIMUM_TABLEHEIGHT = 200;

  /**
   * The delete icon.
   */
  static ImageIcon DELETE_ICON;

  /**
   * The characteristic key of the most recently selected parameter.
   */
  private String selected_parameter;

  /**
   * The cell renderer used within the table and as a component during cell
   * editing.
   */
  static TableCellRenderer _tableRenderer = new TableCellRenderer() {
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      // Cells hold the Swing components themselves. A null cell renders as an empty label.
      Component comp = value != null ? (Component) value : new JLabel();
      comp.setEnabled(table.isEnabled());
      return comp;
    }
    // end public Component getTableCellRendererComponent(
  };

  /**
   * The renderer used for the table column headers.
   */
  static TableCellRenderer _headerRenderer = new DefaultTableCellRenderer() {
    private static final long serialVersionUID = -1610883742818706706L;

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      this.setText(value == null ? "" : value.toString());
      this.setForeground(UIManager.getColor("Button.foreground"));
      this.setBackground(UIManager.getColor("Button.background"));
      this.setFont(BOLD_FONT);
      this.setHorizontalAlignment(SwingConstants.CENTER);
      this.setEnabled(table.isEnabled());
      return this;
    }
    // end public Component getTableCellRendererComponent(
  };

  /**
   * A map of user-friendly names to their characteristic keys.
   */
  static Hashtable<String, String> _characteristics = new Hashtable<String, String>(
      50);
  static {
    // load the characteristics that we want to enable filtering by
    for (Enumeration e = _charac.getKeys(); e.hasMoreElements();) {
      // Every top-level key is walked with an empty prefix. Leaves are found recursively.
      loadCharacteristics((String) e.nextElement(), "");
    }
    try {
      DELETE_ICON = new ImageIcon(ImageLoader
          .getImage("/graphics/deleteRow.gif"));
    } catch (IOException e) {
      System.err
          .println("Error loading AdvancedFilterPanel icons: " + e.getMessage());
    }
  }

  /**
   * The table showing all of the edittable filter conditions.
   */
  MVPTable _conditionTable;

  /**
   * The list of conditions with a selected parameter currently visible in the
   * panel.
   */
  List<FilterCondition> _conditions = new LinkedList<FilterCondition>();

  /**
   * The list of incomplete conditions currently visible in the panel. An
   * incomplete condition is one with no characteristic selected or with no
   * value specified.
   */
  List<FilterCondition> _incompleteConditions = new LinkedList<FilterCondition>();

  /**
   * The panel showing the "(All|Any) of the following hold" header and the
   * device type selector.
   */
  FilterTopPanel _filterTopPanel = new FilterTopPanel();

  /**
   * The button used to create a new blank filter condition.
   */
  MVPButton _newButton;

  /**
   * The new filter condition whose parameter hasn't been selected yet.
   */
  FilterCondition _newCondition = null;

  /**
   * Accessible names such as "Parameter 1" use this counter. It never resets, so rebuilt
   * conditions get new numbers.
   */
  int _nextAccessibilityIndex = 1; // start counting them at 1

  /**
   * Creates the panel for this client.
   * 
   * @param conduit
   *          the client's server connection
   * @param filter
   *          the initial filter to set
   * 
   **/
  public AdvancedFilterPanel(OutputConduit conduit, String filter) {
    super(conduit);

    // Add filter characteristics for the installed embedded solutions
    try {
      String user_language = System.getProperty("user.language");
      // The user's language is sent with the request. Each installed solution then adds four
      // display names to the static map, and these persist for later panels.
      ListElem solutions = (ListElem) _conduit.callMethod(
          "embeddedSolutions", "getInstalledSolutions", new ListElem()
              .add(new StringElem(user_language)));
      if (solutions.getNumChildren() > 0) {
        // prepare new child keys
        for (int i = 0; i < solutions.getNumChildren(); i++) {
          String displayName = solutions.getChild(i).getChild("name")
              .stringValue();
          String key = solutions.getChild(i).getChild("id").stringValue();

          String installedBasic = _labels.getString("EmbeddedSolutions");
          String runningBasic = _labels.getString("RunningStateLDAS");
          String licenseBasic = _labels.getString("EmbeddedSolutionsLicenseState");
          String versionBasic = _labels.getString("EmbeddedSolutionsVersion");

          // create an embedded solution's basic filter
          String installedFilter = installedBasic + ":" + displayName;
          // The characteristic key has the form "EmbededCall:<kind>:<id>", with one kind per
          // filter added here.
          _characteristics.put(installedFilter, "EmbededCall:installed:" + key);

          // create an embedded solution's running state filter
          String runningStateFilter = runningBasic + ":" + displayName;
          _characteristics.put(runningStateFilter, "EmbededCall:state:" + key);

          // create an embedded solution's license state filter
          String licenseStateFilter = licenseBasic + ":" + displayName;
          _characteristics.put(licenseStateFilter, "EmbededCall:lic:" + key);

          // create an embedded solution's version filter
          String versionFilter = versionBasic + ":" + displayName;
          _characteristics.put(versionFilter, "EmbededCall:ver:" + key);
        }

      }
    } catch (Exception e) {
      e.printStackTrace();

    }

    setLayout(new BorderLayout());
    setBackground(Color.white);

    JPanel p = new JPanel();
    p.setLayout(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    p.setBackground(Color.white);

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;

    c.gridx = 0;
    c.weightx = 1.0;

    _filterTopPanel.addActionListener(this);
    c.gridy = 0;
    c.weighty = 0.0;
    p.add(_filterTopPanel, c);

    _newButton = new MVPButton("New");
    _newButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        onNew();
      }
    });
    MVPHelpButton filterHelp = new MVPHelpButton(p, "FilterAdd");
    filterHelp.setBackground(Color.white);
    JPanel newpanel = new JPanel(new GridBagLayout());
    newpanel.setBackground(Color.white);
    GridBagConstraints c1 = new GridBagConstraints();
    c1.anchor = GridBagConstraints.NORTHWEST;
    c1.gridx = 0;
    c1.gridy = 0;
    c1.insets = new Insets(2, 2, 2, 2);
    newpanel.add(_newButton, c1);
    c1.anchor = GridBagConstraints.NORTHWEST;
    c1.gridx++;
    c1.gridy = 0;
    c1.insets = new Insets(2, 2, 2, 2);
    newpanel.add(filterHelp, c1);
    c.gridy++;
    c.weighty = 1.0;
    p.add(newpanel, c);

    // finish initializing the top-half panel
    add(p, BorderLayout.NORTH);

    // Set up the table

    DefaultTableModel model = new DefaultTableModel();
    _conditionTable = new MVPTable(model, "AdvancedFilterConditionTable") {
      /**
       * Overridden so that if the table isn't big enough, it restricts it to be
       * no smaller than MINIMUM_TABLEHEIGHT
       * 
       * @return a dimension that this table would like to have
       */
      public Dimension getPreferredScrollableViewportSize() {
        Dimension d = getPreferredSize();
        // Example: with a preferred height of 120, the viewport asks for 200. With 260, it asks
        // for 260.
        d.height = d.height >= MINIMUM_TABLEHEIGHT ? d.height
            : MINIMUM_TABLEHEIGHT;
        return d;
      }

      private static final long serialVersionUID = 3286015633553865794L;
    };

    _conditionTable.setShowGrid(false);
    // Without this, each model.addColumn below would replace the configured columns with default
    // ones.
    _conditionTable.setAutoCreateColumnsFromModel(false);

    FilterEditor conditionEditor = new FilterEditor();

    String names[] = new String[] { _labels.getString("Parameter"),
        _labels.getString("Operation"), _labels.getString("Value") };

    int widths[] = new int[] { 200, 125, 125 };
    for (int i = 0; i < names.length; i++) {
      TableColumn column = new TableColumn(i);
      column.setHeaderValue(names[i]);
      column.setHeaderRenderer(_headerRenderer);
      column.setCellRenderer(_tableRenderer);
      column.setCellEditor(conditionEditor);
      column.setPreferredWidth(widths[i]);
      _conditionTable.addColumn(column);
      // The model needs one column per table column so that addRow's four-element rows fit.
      model.addColumn(column.getIdentifier());
    }

    // add the column containing the delete button
    TableColumn column = new TableColumn(3);
    column.setHeaderValue("");
    column.setHeaderRenderer(_headerRenderer);
    column.setCellRenderer(_tableRenderer);
    column.setCellEditor(conditionEditor);
    column.setPreferredWidth(DELETE_ICON.getIconWidth() + 5);
    _conditionTable.addColumn(column);
    model.addColumn(column.getIdentifier());

    JScrollPane scroll = new JScrollPane(_conditionTable);
    scroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory
        .createEmptyBorder(5, 5, 5, 5), BorderFactory
        .createLineBorder(Color.black)));
    scroll.getViewport().setBackground(Color.white);
    scroll.setBackground(Color.white);
    add(scroll, BorderLayout.CENTER);

    // This must run after the table and columns exist, because each FilterCondition adds a row to
    // _conditionTable.
    refresh(filter);
    // end public AdvancedFilterPanel(OutputConduit conduit, String filter)
  }

  /**
   * Called on changes in the top panel.
   */
  public void actionPerformed(ActionEvent evt) {
    // send the filters to the view panel
    broadcastEvent();
  }

  /**
   * Does a standard refresh if necessary.
   **/
  public void refresh() {
    // A blank row is offered only when there are no conditions, no device type filter and no
    // pending row.
    if (_conditions.isEmpty()
        && _filterTopPanel.getDeviceTypeFilter().length() == 0
        && _newCondition == null) {
      onNew();
    }
    // end public void refresh()
  }

  /**
   * Does a refresh using the passed-in filter.
   * 
   * @param filter
   *          the filter to set
   **/
  public void refresh(Object filter) {
    // Stop editing, if needed
    if (_conditionTable.isEditing()) {
      // Editing stops before rows are removed, so the editor does not keep a component whose row
      // is gone.
      _conditionTable.getCellEditor().stopCellEditing();
    }
    
    // Shut-down previous components
    if (_newCondition != null) {
      _newCondition.shutDown();
      _newCondition = null;
    }
    for (FilterCondition c : _conditions) {
      c.shutDown();
    }
    _conditions.clear();
    _incompleteConditions.clear();

    // Remove existing rows
    DefaultTableModel model = (DefaultTableModel) _conditionTable.getModel();
    // FilterCondition constructors append rows, so the model must be empty before conditions are
    // rebuilt from the filter.
    while (model.getRowCount() > 0) {
      model.removeRow(0);
    }

    // Store the new filter
    _filterTopPanel.removeActionListener(this);
    String condition = _filterTopPanel.refresh((String) filter);
    _filterTopPanel.addActionListener(this);

    // Process the new condition
    boolean all = true;
    // getFilters returns "false\n" when no condition is complete and there is no device type
    // filter, so this string means "no conditions" and no rows are built.
    if (!condition.equals("false\n")) {
      // Parse the new condition
      StringTokenizer tokens = new StringTokenizer(condition, "\n", true);
      LinkedList list = new LinkedList();
      String token = "";
      int i = 0;
      while (tokens.hasMoreTokens()) {
        String temp = tokens.nextToken();
        if (temp.equals("\n")) {
          list.add(token);
          token = "";
        } else {
          token = temp;
        }
        i++;
      }

      // Add the sub-conditions
      i = 0;
      int count = 0;
      // The tokens are postfix: a conjoiner follows every condition after the first. For
      // conditions A, B and C this reads A, B, conjoiner, C, conjoiner. This matches the order
      // getFilters writes.
      while (i < list.size()) {
        FilterCondition it = new FilterCondition(_nextAccessibilityIndex++);
        // setFilter returns the index of the first token it did not consume. The next token is
        // either the following condition or, after the first condition, a conjoiner.
        i = it.setFilter(list, i, selected_parameter);
        _conditions.add(it);
        // The first condition has no conjoiner after it. Later ones do, and the last conjoiner
        // read sets "all".
        if (count > 0) {
          // The top-level conjoiner
          all = ((String) list.get(i++)).equals("AND");
        }
        count++;
      }
    }
    _filterTopPanel.removeActionListener(this);
    _filterTopPanel.setAll(all);
    _filterTopPanel.addActionListener(this);
    _filterTopPanel.setConditions(_conditions.size());
    // After a rebuild there is no blank condition, but a condition whose characteristic is
    // unknown is incomplete, and New stays off while one exists.
    _newButton.setEnabled(isEnabled() && _incompleteConditions.size() == 0);
    revalidate();
    repaint();
    // end public void refresh(Object filter)
  }

  /**
   * Enabled/disables this panel and its components.
   * 
   * @param enable
   *          the new enabled status
   **/
  public void setEnabled(boolean enable) {
    super.setEnabled(enable);
    _conditionTable.setEnabled(enable);
    // New is enabled only if the panel is enabled and no blank or incomplete condition is pending.
    _newButton.setEnabled(enable && _newCondition == null
        && _incompleteConditions.size() == 0);
    _filterTopPanel.setEnabled(enable);
    // end public void setEnabled(boolean enable)
  }

  /**
   * Called when this panel is being removed from use.
   **/
  public void shutDown() {
    super.shutDown();
    for (FilterCondition it : _conditions) {
      it.shutDown();
    }
    // end public void shutDown()
  }

  /**
   * Broadcasts whether all conditions are complete, followed by the current
   * filters.
   **/
  protected void broadcastEvent() {
    // Completeness is sent first, as type 10 when every condition is complete and 9 otherwise. The
    // filter string then follows as type 0.
    eventOccurred(this, new String(),
        _incompleteConditions.isEmpty() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
    eventOccurred(this, getFilters(), MVEventListener.EVENT_SELECTION);
    // end protected void broadcastEvent()
  }

  /**
   * Returns the filters that are currently in effect.
   * 
   * @return the filter string
   **/
  protected String getFilters() {
    String conjunction = _filterTopPanel.getConjoiner();
    String requests = "";
    boolean single = true;
    for (FilterCondition it : _conditions) {
      // Incomplete conditions add nothing and do not clear "single", so the first complete
      // condition still gets no conjoiner.
      if (_incompleteConditions.contains(it)) {
        continue;
      }
      requests += it.getFilter() + (single ? "" : conjunction);
      single = false;
    }
    String deviceFilter = _filterTopPanel.getDeviceTypeFilter();
    if (deviceFilter.length() > 0) {
      // Conditions and device filter are joined in the same postfix form, e.g.
      // "<conditions><device>AND\n". With no conditions, only the device filter is returned and no
      // AND is added.
      return requests + deviceFilter + (requests.length() > 0 ? "AND\n" : "");
    }
    return requests.length() > 0 ? requests : new String("false\n");
    // end protected String getFilters()
  }

  /**
   * Creates a new blank filter condition.
   **/
  protected void onNew() {
    // The constructor appends the row. The condition stays out of _conditions until a parameter is
    // selected.
    _newCondition = new FilterCondition(_nextAccessibilityIndex++);
    _newButton.setEnabled(false);
    // end protected void onNew()
  }

  /**
   * Loads all sub-characteristics for the specified key and updates their name
   * so that subcategories come first.
   * 
   * @param key
   *          the key to load all characteristics for
   * @param prefix
   *          the possibly empty prefix to append to the beginning
   **/
  private static void loadCharacteristics(String key, String prefix) {
    try {
      // if we have subcategories, load all of them, prepending the category
      // name
      Enumeration e = _charac.getKeys(key);
      // add this category's name to the prefix
      try {
        // The category label is found in two steps, through _core then _labels. If either is
        // missing, the prefix is left as it was.
        prefix += _labels.getString(_core
            .getValue("AdvancedFilterPanel.categories." + key))
            + ": ";
      } catch (MissingResourceException f) {
      }
      while (e.hasMoreElements()) {
        String subKey = (String) e.nextElement();
        // Subkeys ending in "-Options" are never treated as categories.
        if (!subKey.endsWith("-Options")) {
          loadCharacteristics(key + "." + subKey, prefix);
        }
      }
    } catch (MissingResourceException ex) {
      // no subcategories, long characteristic information -- load if included
      // add this category's name to the prefix
      try {
        prefix += _labels.getString(_core
            .getValue("AdvancedFilterPanel.categories." + key))
            + ": ";
      } catch (MissingResourceException f) {
      }
      try {
        // A leaf is listed only if its include entry parses as true. A missing entry leaves it
        // out.
        if ((new Boolean(_core.getValue("AdvancedFilterPanel.include." + key)))
            .booleanValue()) {
          // The display name is the category labels followed by the leaf label, e.g. "Printer:
          // Status: Toner" maps to its key.
          _characteristics.put(prefix
              + _labels.getString(_charac.getValue(key)), key);
        }
      } catch (MissingResourceException f) {
      }
    }
    // end private static void loadCharacteristics(String key, String prefix)
  }

  // Miscellaneous inner classes

  /**
   * The cell editor for each cell editable each cell of the condition table.
   **/
  class FilterEditor extends AbstractCellEditor implements TableCellEditor {
    private static final long serialVersionUID = -572131156785080406L;

    // The component currently being edited.

    Object _value;

    /**
     * Sets up this object as an editor for the specified component.
     **/
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column) {
      // The live component in the cell is handed back as the editor, so the user works directly
      // with the combo boxes and buttons.
      _value = value;
      return (Component) value;
      // end public Component getTableCellEditorComponent(
    }

    /**
     * Returns the component being edited.
     **/
    public Object getCellEditorValue() {
      return _value;
      // end public Object getCellEditorValue()
    }
    // end class FilterEditor extends AbstractCellEditor implements
    // TableCellEditor {
  }

  class FilterCondition implements MVEventListener, ActionListener {
    LimitedWidthComboBox _parameter = new LimitedWidthComboBox(
        new SortedComboBoxModel());
    AdvancedFilterValue _currentValue;

    /**
     * The panel that holds the _currentValue panel.
     */
    JPanel _valuePanel;

    /**
     * The button that will delete this condition when clicked.
     */
    MVPButton _deleteButton;

    /**
     * The current operation.
     */
    LimitedWidthComboBox _operation = new LimitedWidthComboBox();

    /**
     * An index to assist with client accessibility.
     */
    int _accessibilityIndex;

    /**
     * Creates a new filter condition.
     * 
     * @param accessibilityIndex
     *          the index of the filter condition this will be
     **/
    protected FilterCondition(int accessibilityIndex) {
      super();
      _accessibilityIndex = accessibilityIndex;

      // Create, present, and add the parameter combo box
      Vector vec = new Vector(_characteristics.size(), 1);
      Enumeration k = _characteristics.keys();
      while (k.hasMoreElements()) {
        vec.addElement((String) k.nextElement());
      }
      _parameter.getAccessibleContext().setAccessibleName(
          "Parameter " + _accessibilityIndex);
      ((SortedComboBoxModel) _parameter.getModel()).addItems(vec);
      _parameter.setBorder(BorderFactory.createCompoundBorder(BorderFactory
          .createEmptyBorder(5, 0, 0, 0), _parameter.getBorder()));
      _parameter.setBackground(Color.white);
      _parameter.addActionListener(this);
      _parameter.setFont(NORMAL_FONT);
      _parameter.addItemListener(new java.awt.event.ItemListener() {
        public void itemStateChanged(java.awt.event.ItemEvent e) {
          onParameterSelection();
        } // end public void itemStateChanged
      });

      // create the operation combo box
      _operation.getAccessibleContext().setAccessibleName(
          "Operation " + _accessibilityIndex);
      _operation.setBorder(BorderFactory.createCompoundBorder(BorderFactory
          .createEmptyBorder(5, 0, 0, 0), _operation.getBorder()));
      _operation.setBackground(Color.white);
      _operation.setRenderer(new DefaultListCellRenderer() {

        private static final long serialVersionUID = 6880173745985227059L;

        public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
          return super.getListCellRendererComponent(list,
              value != null ? _labels.getString((String) value) : value, index,
              isSelected, cellHasFocus);
        }
        // end public Component getListCellRendererComponent(
      });
      _operation.setFont(NORMAL_FONT);
      // No operations exist until a parameter is chosen, because the operation list comes from the
      // value component.
      _operation.setEnabled(false); // no operations until a parameter is
      // selected
      _operation.addActionListener(this);
      _operation.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          _currentValue.setOperation((String) _operation.getSelectedItem());
        }
      });

      // create the value panel
      _valuePanel = new JPanel() {

        private static final long serialVersionUID = -4094285144991154158L;

        // pass the enable status onto the sub components
        public void setEnabled(boolean enable) {
          // Only the child components are toggled.
          for (int i = 0; i < this.getComponentCount(); i++) {
            this.getComponent(i).setEnabled(enable);
          }
        }
      };
      _valuePanel.getAccessibleContext().setAccessibleName(
          "Value " + _accessibilityIndex);
      _valuePanel.setLayout(new BorderLayout());
      _valuePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
      _valuePanel.setBackground(Color.white);
      _currentValue = new AdvancedFilterValue();
      _currentValue.setFont(NORMAL_FONT);
      // add the initial value component to the value panel
      _valuePanel.add(_currentValue, BorderLayout.CENTER);

      // Create and add the delete button
      JPanel deletePanel = new JPanel() {

        private static final long serialVersionUID = 6460479241771482202L;

        // pass the enable status onto the sub components
        public void setEnabled(boolean enable) {
          for (int i = 0; i < this.getComponentCount(); i++) {
            this.getComponent(i).setEnabled(enable);
          }
        }
      };
      deletePanel.getAccessibleContext().setAccessibleName(
          "Delete " + _accessibilityIndex);
      deletePanel.setBackground(Color.white);
      if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
        // Windows uses a different layout and border size than other platforms
        deletePanel.setLayout(new BorderLayout());
        deletePanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
      } else {
        // For other platforms
        deletePanel.setLayout(new FlowLayout());
        deletePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      }
      _deleteButton = new MVPButton(DELETE_ICON, "AdvancedFilterDelete");
      _deleteButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onDelete();
        }
      });
      deletePanel.add(_deleteButton);

      // add all four pieces to the table
      ((DefaultTableModel) _conditionTable.getModel()).addRow(new Object[] {
          _parameter, _operation, _valuePanel, deletePanel });

      // make sure the row is big enough
      if (_conditionTable.getRowHeight() < _parameter.getPreferredSize().height + 5) {
        _conditionTable
            .setRowHeight(_parameter.getPreferredSize().height + 5);
      }
      // end protected FilterCondition(int accessibilityIndex)
    }

    /**
     * Value available.
     */
    public void actionPerformed(ActionEvent evt) {
      // Any parameter or operation action is treated like a value change, so completeness is
      // recomputed.
      eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
    }

    /**
     * An event is occurring.
     * 
     * @param source
     *          the origin of events or <code>null</code>
     * @param data
     *          data associated with the event or <code>null</code>
     * @param type
     *          one of the types defined in this interface
     * 
     * @return true if the event is accepted, false if it is rejected
     **/
    public boolean eventOccurred(Object source, Object data, int type) {
      // A condition is complete only when a parameter is selected and its value produces a
      // non-empty filter. It is added to the incomplete list at most once.
      if (_parameter.getSelectedIndex() != -1
          && _currentValue.getFilter().length() > 0) {
        _incompleteConditions.remove(this);
      } else if (!_incompleteConditions.contains(this)) {
        _incompleteConditions.add(this);
      }
      // Only one pending condition is allowed at a time, so New stays off while a blank row or an
      // incomplete condition exists.
      _newButton.setEnabled(_newCondition == null
          && _incompleteConditions.size() == 0);
      broadcastEvent();
      return true;
      // end public boolean eventOccurred(Object source, Object data, int type)
    }

    /**
     * Gets the filter that this condition is requesting.
     * 
     * @return the filter or <code>null</code> if this condition shouldn't be
     *         considered while filtering
     **/
    protected String getFilter() {
      // A condition with no parameter selected gives null.
      return _parameter.getSelectedIndex() != -1 ? _currentValue.getFilter()
          : null;
      // end protected String getFilter()
    }

    /**
     * Called when the user requets that this condition be deleted.
     **/
    protected void onDelete() {
      // If we're editing a sub-cell, stop editting
      if (_conditionTable.isEditing()) {
        _conditionTable.getCellEditor().stopCellEditing();
      }
      // The value component is shut down before its row and list entries go away.
      shutDown();
      // The pending new condition's row is always the last one. Other rows match _conditions in
      // order, so indexOf gives the row to remove.
      if (_newCondition == this) {
        ((DefaultTableModel) _conditionTable.getModel())
            .removeRow(_conditionTable.getRowCount() - 1);
        _newCondition = null;
      } else {
        // Delete the row and drop this condition from both lists
        ((DefaultTableModel) _conditionTable.getModel())
            .removeRow(_conditions.indexOf(this));
        _incompleteConditions.remove(this);
        _conditions.remove(this);
      }
      _newButton.setEnabled(_newCondition == null
          && _incompleteConditions.size() == 0);
      // The top panel is told how many conditions remain.
      _filterTopPanel.setConditions(_conditions.size());
      broadcastEvent();
      // end protected void onDelete()
    }

    /**
     * Called when the user makes a selection from the parameter dropdown.
     **/
    protected void onParameterSelection() {
      // Remove the old selector and add the new one
      _currentValue.shutDown();
      String characteristic = _characteristics.get(_parameter
          .getSelectedItem());
      selected_parameter = characteristic;

      // if necessary, add this parameter to the list of conditions
      if (this == _newCondition) {
        _conditions.add(this);
        _incompleteConditions.add(this);
        _filterTopPanel.setConditions(_conditions.size());
        _newCondition = null;
        broadcastEvent();
      }

      // Load the new representation
      try {
        // The proxy class name comes from configuration keyed by the characteristic. If there is
        // no entry, the standard value selector is used.
        _currentValue = (AdvancedFilterValue) _conduit.requestVisualProxy(
            _core
                .getValue("AdvancedFilterPanel.useProxy." + characteristic),
            characteristic);
      } catch (MissingResourceException mnaex) {
        // use "standard" selector
        _currentValue = (AdvancedFilterValue) _conduit.requestVisualProxy(
            "clientui.filter.AdvancedFilterStandardValue", characteristic);
      }
      _currentValue.setAccessibleIndex(_accessibilityIndex);
      // Type 2 events from the new value reach eventOccurred, which recomputes completeness and
      // rebroadcasts.
      _currentValue.registerForEvent(MVEventListener.EVENT_DIRTY, this);

      _currentValue.setFont(NORMAL_FONT);
      _valuePanel.removeAll();
      _valuePanel.add(_currentValue, BorderLayout.CENTER);

      // Reset the operation
      _operation.removeActionListener(this);
      _operation.removeAllItems();
      Iterator operations = _currentValue.getOperations().iterator();
      while (operations.hasNext()) {
        _operation.addItem(operations.next());
      }
      _operation.setSelectedItem(_currentValue.getOperation());
      _operation.addActionListener(this);
      _operation.setEnabled(true);

      // refresh the table
      _conditionTable.revalidate();
      _conditionTable.repaint();
      // end protected void onParameterSelection()
    }

    /**
     * Sets up this condition based on the specified filter tokens.
     * 
     * @param conds
     *          the list of filter tokens
     * @param index
     *          the index within the list to start looking at
     * 
     * @return the index to resume at in the list of elements
     **/
    protected int setFilter(LinkedList conds, int index, String param) {
      // Check for the policy conformance filter
      if (conds.size() > index + 1
          && ((String) conds.get(index + 1)).equals("POLICYCONFORM")) {
        // Remove the old selector and add the new one
        _parameter.removeActionListener(this);
        _parameter.setSelectedItem(_labels.getString("PolicyConformance"));
        _parameter.addActionListener(this);

        // Process the condition
        index = _currentValue.setFilter(conds, index);
        _operation.removeActionListener(this);
        _operation.setSelectedItem(_currentValue.getOperation());
        _operation.addActionListener(this);
        return index;
      }

      String key = new String();

      // Create a temporary variable to hold the value side, and find the
      // desired parameter
      String condition = (String) conds.get(index);

      Enumeration k = _characteristics.keys();

      while (k.hasMoreElements()) {
        key = (String) k.nextElement();
        // This is a suffix match over Hashtable keys, whose order is unspecified. If several
        // characteristic keys end with the same token, any one of them may be picked.
        if (_characteristics.get(key).endsWith(condition)) {
          // Remove the old selector and add the new one
          _parameter.removeActionListener(this);
          _parameter.setSelectedItem(key);
          _parameter.addActionListener(this);

          // Process the condition
          index = _currentValue.setFilter(conds, ++index);
          _operation.removeActionListener(this);
          _operation.setSelectedItem(_currentValue.getOperation());
          _operation.addActionListener(this);
          break;
        }
      }
      // If no characteristic matches, the condition stays unselected and incomplete, and its
      // tokens are skipped up to the AND or OR that joins it to the conditions before it. Each
      // name or value adds an operand and each comparison, AND or OR joins two into one, so that
      // conjoiner is the first AND or OR met with a single operand.
      if (_parameter.getSelectedIndex() == -1) {
        _incompleteConditions.add(this);
        for (int operands = 0; index < conds.size()
            && (operands != 1 || !((String) conds.get(index)).matches("AND|OR")); index++) {
          String token = (String) conds.get(index);
          operands += token.matches("AND|OR|EQUAL|NEQ|GT|GE|LT|LTE|CONTAINSIPADDRESS") ? -1
              : token.matches("NOT|DEVICE") ? 0 : 1;
        }
      }
      return index;
      // end protected int setFilter(LinkedList conds, int index, String param)
    }

    /**
     * Called prior to this condition being deleted.
     **/
    protected void shutDown() {
      _currentValue.shutDown();
      // end protected void shutDown()
    }
    // end class FilterCondition
  }

}
