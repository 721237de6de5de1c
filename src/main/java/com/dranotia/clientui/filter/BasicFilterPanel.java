/*
 * Builds a two-column Swing editor that turns a set of configured filter panels into a
 * newline-separated filter grammar and reads such a grammar back into those panels. The
 * constructor creates one radio button, combo box, check box list, text or IP address panel per
 * configured key, stores each under its label, and lists the labels in a list whose renderer shows
 * each panel's active state as a check box; selecting a label shows that panel in the right
 * column. refresh hands the incoming grammar to the top panel, normalizes Yes/No wildcard values,
 * then lets every panel initialize itself and set its active state without broadcasting. User
 * edits go through FilterPanel.setActive, which keeps the shared active count and incomplete-panel
 * list in step and calls broadcastEvent to join every panel's grammar with the top panel's
 * conjoiner and device type filter. Listeners are detached around programmatic changes so those
 * changes do not broadcast.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.AddressDocument;
import com.dranotia.util.CheckBoxList;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.RegularExpression;
import com.dranotia.util.SortedComboBoxModel;
import com.dranotia.util.SortedListModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Holds the panel table, the label list and the shared counters that the inner FilterPanel classes
 * update directly; the inner panels also use the inherited _core, _labels and _charac lookups, so
 * they only work inside an instance of this class.
 */
public class BasicFilterPanel extends MVPanel implements ActionListener
{
  // Main table of filter panels, keyed by labels.
  Hashtable       _filterPanels = new Hashtable(20);
  // List of filters.
  JList           _filterList;
  // Current filter panel.
  JPanel          _currentFilterPanel = new JPanel();
  /**
   * Top strip that supplies the conjoiner and a device type filter; it receives the active count
   * through setConditions whenever that count changes.
   */
  FilterTopPanel  _filterTopPanel = new FilterTopPanel();
  // Number of active filters.
  int             _activeFilters = 0;
  // Set when a click selects a different filter, so that the click does not turn it off.
  boolean         _newFilterChosen;
  // Active panels that do not yet yield a filter.
  Vector          _incompletePanels = new Vector(5, 5);


  /**
   * The filter argument is the grammar shown at start; it goes to refresh only after every panel
   * exists, because refresh initializes each panel in the table.
   */
  public BasicFilterPanel(OutputConduit conduit, String filter)
  {
    super(conduit);
    setLayout(new BorderLayout());
    setBackground(Color.white);

    _filterTopPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    _filterTopPanel.addActionListener(this);
    add(_filterTopPanel, BorderLayout.NORTH);

    // Split panel into left and right halves.
    JPanel centerPanel = new JPanel()
    {
      public boolean getScrollableTracksViewportWidth()
      {
        // Do not allow horizontal scrolling.
        return true;
      }
    };

    centerPanel.setLayout(new GridLayout(1, 2));
    centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    centerPanel.setBackground(Color.white);

    _filterList = new JList(new SortedListModel())
    {
      public Dimension getPreferredScrollableViewportSize()
      {
        // Do not allow vertical scrolling.
        return getPreferredSize();
      }
    };

    MVPLabel label = new MVPLabel("SelectFilterType", _filterList);
    SortedListModel model = (SortedListModel)_filterList.getModel();

    // Build filters.
    int i = 0;
    // Each key under BasicFilterPanel names one filter; its settings are read under the prefix
    // "BasicFilterPanel.<key>", which the panel constructors receive as their deviceType argument.
    for (Enumeration e = _core.getKeys("BasicFilterPanel"); e.hasMoreElements();)
    {
      String key = (String)e.nextElement();
      // Get label.
      String label2 = _labels.getString(key);
      // The translated label is both the table key and the list item, so when two keys share a
      // label the later panel replaces the earlier one in the table.
      String value = _core.getValue("BasicFilterPanel." + key + ".filterType");

      // Populate table of filter panels.
      if (value.equals("ComboBox"))
      {
        _filterPanels.put(label2, new ComboBoxFilterPanel(label2, "BasicFilterPanel." + key));
      }
      else if (value.equals("List"))
      {
        _filterPanels.put(label2, new ListFilterPanel(label2, "BasicFilterPanel." + key));
      }
      else if (value.equals("TextField"))
      {
        _filterPanels.put(label2, new TextFieldFilterPanel(label2, "BasicFilterPanel." + key));
      }
      else if (value.equals("IPAddressField"))
      {
        _filterPanels.put(label2, new IPAddressFieldFilterPanel(label2, "BasicFilterPanel." + key));
      }
      else
      {
        // Any filterType other than the four names above, including a misspelled one, yields radio
        // buttons.
        _filterPanels.put(label2, new RadioButtonFilterPanel(label2, "BasicFilterPanel." + key));
      }

      model.addItem(label2);
      i++;
    }

    _filterList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // One check box and one link label are reused for every row; the renderer only restyles them
    // and returns the same rendererPanel each time.
    final JCheckBox cb = new JCheckBox();
    cb.setBorder(UIManager.getBorder("List.border"));
    final MVPLinkLabel ll = new MVPLinkLabel();
    ll.setFont(UIManager.getFont("List.font"));

    // Create renderer for list elements. Show active filters.
    final JPanel rendererPanel = new JPanel();
    rendererPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    rendererPanel.add(cb);
    rendererPanel.add(ll);

    final Border focusBorder = BorderFactory.createLineBorder(Color.yellow);
    final Border nonFocusBorder = UIManager.getBorder("List.Border");

    _filterList.setCellRenderer(new ListCellRenderer()
    {
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
      {
        if (value != null)
        {
          // Looked up by label; the check box mirrors that panel's active flag, which is why
          // setActive repaints the list after each change.
          FilterPanel panel = (FilterPanel)_filterPanels.get(value);
          ll.setTextLiteral((String)value);
          // Must set this, or else the renderer will not be updated when the list enabled state changes.
          ll.setEnabled(_filterList.isEnabled());
          cb.setSelected(panel.isActive());
          cb.setEnabled(_filterList.isEnabled());

          // Selected rows take the panel background instead of a separate selection colour.
          Color color = UIManager.getColor(isSelected ? "Panel.background" : "List.background");
          rendererPanel.setBackground(color);
          cb.setBackground(color);
          ll.setBackground(color);

          rendererPanel.setBorder(hasFocus ? focusBorder : nonFocusBorder);
          rendererPanel.getAccessibleContext().setAccessibleName((String)value);
        }

        return rendererPanel;
      }
    });

    _filterList.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    _filterList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent event)
      {
        // Only the final, non-adjusting event swaps the right column, so a drag across rows
        // rebuilds the detail panel once.
        if (!event.getValueIsAdjusting())
        {
          // Selecting a new filter must not turn it off on mouse release.
          _newFilterChosen = true;

          // The right column is added on the first selection; until then the grid holds only the
          // list column.
          if (centerPanel.getComponentCount() < 2)
          {
            centerPanel.add(_currentFilterPanel);
          }

          _currentFilterPanel.removeAll();
          _currentFilterPanel.add((FilterPanel)_filterPanels.get(_filterList.getSelectedValue()), BorderLayout.CENTER);
          _currentFilterPanel.revalidate();
          _currentFilterPanel.repaint();
        }
      }
    });

    _filterList.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent event)
      {
        // Reset; the selection listener sets this if the click chooses a new filter.
        _newFilterChosen = false;
      }

      public void mouseReleased(MouseEvent event)
      {
        // If the press and release did not change the selection, the click landed on the current
        // row, so an active filter there is turned off and broadcast; an inactive one is left
        // alone, because panels become active only through their own controls.
        if (!_newFilterChosen)
        {
          // Clicking the already selected filter turns it off.
          FilterPanel panel = (FilterPanel)_filterPanels.get(_filterList.getSelectedValue());

          if (panel.isActive())
          {
            panel.setActive(false, true);
          }
        }
      }
    });

    // Space, on key release while the list has focus, does what clicking the selected row does: it
    // turns that row's filter off if it is active. The -1 check skips the action when no row is
    // selected.
    _filterList.registerKeyboardAction(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          if (_filterList.getSelectedIndex() != -1)
          {
            FilterPanel panel = (FilterPanel)_filterPanels.get(_filterList.getSelectedValue());

            if (panel.isActive())
            {
              panel.setActive(false, true);
            }
          }
        }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true), JComponent.WHEN_FOCUSED);

    // Because the list reports its full preferred size as the viewport size, the scroll pane grows
    // with the list instead of scrolling it.
    JScrollPane pane = new JScrollPane(_filterList);
    pane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
    pane.setBackground(Color.white);

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(Color.white);

    panel.add(label, BorderLayout.NORTH);
    panel.add(pane, BorderLayout.CENTER);

    centerPanel.add(panel);
    // The right column holder is set up here but stays out of centerPanel until the first
    // selection.
    _currentFilterPanel.getAccessibleContext().setAccessibleName("currentPanel");
    _currentFilterPanel.setLayout(new BorderLayout());
    _currentFilterPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    add(centerPanel, BorderLayout.CENTER);

    // The list has no selection yet, so the first panel that refresh activates selects itself
    // through FilterPanel.setActive and appears on the right.
    refresh(filter);
  }


  /**
   * Any action from the top panel rebuilds and sends the whole grammar.
   */
  public void actionPerformed(ActionEvent event)
  {
    // Forward event from top panel.
    broadcastEvent();
  }


  // Refresh panels from filter grammar.
  public void refresh(Object data)
  {
    int index;

    // Refresh filter top panel without broadcasting.
    _filterTopPanel.removeActionListener(this);
    // The top panel reads the incoming grammar and returns the grammar the filter panels then
    // read; its listener is removed around the call so refresh does not broadcast a half-updated
    // state.
    String filter = _filterTopPanel.refresh((String)data);
    _filterTopPanel.addActionListener(this);

    // Replace Yes/true and No/false wildcard values with TRUE and FALSE.
    while ((index = filter.indexOf("\n.*Yes.*\n")) != -1)
    {
      // Each pass replaces one occurrence, e.g. "on\n.*Yes.*\nEQUAL\n" becomes
      // "on\nTRUE\nEQUAL\n", the form RadioButtonFilterPanel stores for a Yes or true option; the
      // loop ends because the replacement never contains the pattern.
      filter = filter.substring(0, index) + "\nTRUE\n" + filter.substring(index + "\n.*Yes.*\n".length());
    }

    while ((index = filter.indexOf("\n.*true.*\n")) != -1)
    {
      filter = filter.substring(0, index) + "\nTRUE\n" + filter.substring(index + "\n.*true.*\n".length());
    }

    // Wildcard No and false values become FALSE in the same way, matching the stored grammar for
    // No or false options.
    while ((index = filter.indexOf("\n.*No.*\n")) != -1)
    {
      filter = filter.substring(0, index) + "\nFALSE\n" + filter.substring(index + "\n.*No.*\n".length());
    }

    while ((index = filter.indexOf("\n.*false.*\n")) != -1)
    {
      filter = filter.substring(0, index) + "\nFALSE\n" + filter.substring(index + "\n.*false.*\n".length());
    }

    // Initialize each filter panel from the filter.
    for (Enumeration e = _filterPanels.elements(); e.hasMoreElements();)
    {
      ((FilterPanel)e.nextElement()).initialize(filter);
    }

    // Each initialize has set its panel's state without broadcasting, so the count is final here
    // and one repaint shows the new check boxes.
    _filterList.revalidate();
    _filterList.repaint();
    _filterTopPanel.setConditions(_activeFilters);

    // Turn off filter top panel broadcasting.
    _filterTopPanel.removeActionListener(this);
    // A grammar whose last line is OR sets the top panel's all flag to false; any other ending,
    // including an empty string, sets it to true. The listener is removed so this does not
    // broadcast.
    _filterTopPanel.setAll(!filter.endsWith("OR\n"));
    _filterTopPanel.addActionListener(this);

  } // refresh()


  // Enable or disable panel for user and admin edits.
  public void setEnabled(boolean state)
  {
    // The panel subclasses override setEnabled to switch only their inner controls, so each one is
    // called here; otherwise their widgets would not follow the enabled state of this panel.
    super.setEnabled(state);

    // Must set these, or else the panels will not be updated when the list enabled state changes.
    for (Enumeration e = _filterPanels.elements(); e.hasMoreElements();)
    {
      ((FilterPanel)e.nextElement()).setEnabled(state);
    }

    _filterList.setEnabled(state);
    _filterTopPanel.setEnabled(state);
  }


  // Broadcast new filter grammar to parent.
  protected void broadcastEvent()
  {
    _filterList.revalidate();
    _filterList.repaint();
    String conjoiner = _filterTopPanel.getConjoiner();
    String filter = "";

    for (Enumeration e = _filterPanels.elements(); e.hasMoreElements();)
    {
      String newFilter = ((FilterPanel)e.nextElement()).getFilter();

      if (newFilter.length() > 0)
      {
        // The right side reads filter before the append, so the conjoiner is added only once an
        // earlier panel has contributed, putting operators after their operands: "a\n1\nEQUAL\n"
        // then "b\n2\nEQUAL\n" with "AND\n" give "a\n1\nEQUAL\nb\n2\nEQUAL\nAND\n". Panel order
        // follows the Hashtable enumeration, not the list order.
        filter += newFilter + ((filter.length() > 0) ? conjoiner : "");
      }
    }

    String newFilter = _filterTopPanel.getDeviceTypeFilter();

    if (newFilter.length() > 0)
    {
      // The device type filter is joined with AND whatever the conjoiner is.
      filter += newFilter + ((filter.length() > 0) ? "AND\n" : "");
    }
    else if (filter.length() == 0)
    {
      // Never send an empty filter.
      filter = new String("false\n");
    }

    // Report whether any active panel is incomplete.
    eventOccurred(this, new String(), _incompletePanels.isEmpty() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
    // Listeners receive the completeness state first, taken from _incompletePanels, and then the
    // grammar; an active IP panel holding an invalid address, for example, reports incomplete
    // while its grammar is left out.
    eventOccurred(this, filter, MVEventListener.EVENT_SELECTION);

  } // broadcastEvent()


  // Specialized filter panel for IP addresses.
  class IPAddressFieldFilterPanel extends TextFieldFilterPanel implements DocumentListener
  {
    /**
     * The superclass constructor calls createDocument, which this class overrides, so the text
     * field is built on an AddressDocument; setActive and the document listener come unchanged
     * from TextFieldFilterPanel.
     */
    protected IPAddressFieldFilterPanel(String name, String deviceType)
    {
      super(name, deviceType);

      // Do not add a new listener, the superclass adds "this".
    }


    protected Document createDocument()
    {
      return new AddressDocument(true, false, false, true);
    }


    // Return filter grammar for enabled panel.
    protected String getFilter()
    {
      // Text that is not a valid IP address returns an empty string, which keeps the active panel
      // in _incompletePanels.
      if (isActive() && ((AddressDocument)_textField.getDocument()).isValidIP())
      {
        String filter = _textField.getText();
        // Without wildcards, use the IP address operator.
        boolean containsRegex = (filter.indexOf('*') != -1 || filter.indexOf('?') != -1);
        filter = _parameter + "\n" + (containsRegex ? RegularExpression.convertToRegularExpression(filter) + "\nEQUAL\n" :
          filter + "\nCONTAINSIPADDRESS\n");

        // With connected checks, the same test is repeated with the connected-devices prefix and
        // the two are joined by OR.
        return filter + ((_checkConnected) ? (getConnectedFilter(filter) + "OR\n") : "");
      }

      return "";
    }


    // Initialize panel.
    protected void initialize(String filter)
    {
      int index = filter.indexOf(_parameter + "\n");
      // Is filter active?
      if (index != -1)
      {
        // Cut out the value that follows the parameter.
        String text = filter.substring(index + _parameter.length() + 1, filter.indexOf("\n", index + _parameter.length() + 1));
        // The listener is removed so setting the text does not call setActive with a broadcast
        // during initialize.
        _textField.getDocument().removeDocumentListener(this);
        _textField.setText((filter.substring(index + _parameter.length() + text.length() + 2, index + _parameter.length() + text.length() + 7).equals("EQUAL")) ?
          RegularExpression.convertFromRegularExpression(text) : text);
        _textField.getDocument().addDocumentListener(this);

        setActive(true, false);
      }
      else
      {
        setActive(false, false);
      }
    }

  } // inner class IPAddressFieldFilterPanel


  // Textfield filter panel.
  class TextFieldFilterPanel extends FilterPanel implements DocumentListener
  {
    /**
     * _parameter, read from "<prefix>.parameter", is the first line of this panel's grammar and
     * the string initialize searches for.
     */
    String      _parameter;
    JTextField  _textField;


    protected TextFieldFilterPanel(String name, String deviceType)
    {
      super(name, deviceType);

      _parameter = _core.getValue(deviceType + ".parameter");
      setLayout(new FlowLayout(FlowLayout.LEFT));
      // createDocument can be overridden, so subclasses choose the document model; the listener is
      // attached to that same document afterwards.
      _textField = new JTextField(createDocument(), "" , 15);
      _textField.getAccessibleContext().setAccessibleName("FilterTextField");
      _textField.getDocument().addDocumentListener(this);
      add(_textField);
    }


    /**
     * insertUpdate and removeUpdate also land here; non-blank text activates the panel and blank
     * text deactivates it, both with a broadcast, so every document change sends a new grammar.
     */
    public void changedUpdate(DocumentEvent event)
    {
      String text = _textField.getText();

      if (text.trim().length() > 0)
      {
        setActive(true, true);
      }
      else
      {
        setActive(false, true);
      }
    }


    public void insertUpdate(DocumentEvent event)
    {
      changedUpdate(event);
    }


    public void removeUpdate(DocumentEvent event)
    {
      changedUpdate(event);
    }


    // Enable or disable component for user and admin edits.
    public void setEnabled(boolean state)
    {
      _textField.setEnabled(state);
    }


    protected Document createDocument()
    {
      return new PlainDocument();
    }


    // Return filter grammar for enabled panel.
    protected String getFilter()
    {
      if (isActive() && (_textField.getText().trim().length() > 0))
      {
        // With parameter "name" and text " abc ", the trimmed text is converted by
        // RegularExpression and placed between the name line and EQUAL.
        String filter = _parameter + "\n" + RegularExpression.convertToRegularExpression(_textField.getText().trim()) + "\nEQUAL\n";

        return filter + ((_checkConnected) ? (getConnectedFilter(filter) + "OR\n") : "");
      }

      return "";
    }


    // Initialize panel.
    protected void initialize(String filter)
    {
      int index = filter.indexOf(_parameter + "\n");
      _textField.getDocument().removeDocumentListener(this);
      _textField.setText((index != -1) ? RegularExpression.convertFromRegularExpression(filter.substring(index + _parameter.length() + 1,
        filter.indexOf("\n", index + _parameter.length() + 1))) : "");
      _textField.getDocument().addDocumentListener(this);

      setActive((index != -1), false);
    }


    // Set filter to active state, and adjust counter.
    protected void setActive(boolean active, boolean broadcast)
    {
      // When asked, super.setActive broadcasts first, while the panel is already inactive, so the
      // grammar sent leaves this field out before its text is cleared.
      super.setActive(active, broadcast);

      if (!isActive())
      {
        // Clearing is deferred because this can run inside changedUpdate, and Swing does not allow
        // a document to be changed during its own notification; the listener is removed so the
        // clear does not call setActive again.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            _textField.getDocument().removeDocumentListener(TextFieldFilterPanel.this);
            _textField.setText("");
            _textField.getDocument().addDocumentListener(TextFieldFilterPanel.this);
          }
        });
      }
    }

  } // inner class TextFieldFilterPanel


  // Button filter panel.
  class RadioButtonFilterPanel extends FilterPanel implements ActionListener
  {
    Hashtable   _options = new Hashtable(5, 5);
    Vector      _radioButtons = new Vector(2, 2);
    ButtonGroup _group = new ButtonGroup();


    protected RadioButtonFilterPanel(String name, String deviceType)
    {
      super(name, deviceType);

      setLayout(new BorderLayout());

      // Arrange radio buttons vertically.
      JPanel panel = new JPanel(new GridBagLayout());
      panel.setBackground(Color.WHITE);
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.weightx = 1.0;
      constraints.gridx = 0;
      Vector options = new Vector(2, 2);

      try
      {
        String parameter = _core.getValue(deviceType + ".parameter");
        // Get system filter options from client characteristics.
        for (Enumeration e = _charac.getKeys(_deviceType + "." + parameter + "-Options"); e.hasMoreElements();)
        {
          String key = (String)e.nextElement();
          String option;

          try
          {
            // When the label or its value is missing, the raw key becomes the button text.
            option = _labels.getStringWithException(_charac.getValue(_deviceType + "." + parameter + "-Options." + key));
          }
          catch (MissingResourceException e2)
          {
            option = key;
          }

          // Yes/true and No/false keys are stored as TRUE and FALSE, the forms refresh rewrites
          // wildcard values into, so both sides compare equal.
          if (key.equals("Yes") || key.equals("true"))
          {
            _options.put(option, parameter + "\nTRUE\nEQUAL");
          }
          else if (key.equals("No") || key.equals("false"))
          {
            _options.put(option, parameter + "\nFALSE\nEQUAL");
          }
          else
          {
            _options.put(option, parameter + "\n" + key + "\nEQUAL");
          }

          options.addElement(option);
        }
      }
      catch (MissingResourceException e)
      {
        for (Enumeration e2 = _core.getKeys(deviceType + ".options"); e2.hasMoreElements();)
        {
          String option = (String)e2.nextElement();
          String option2;

          try
          {
            option2 = _labels.getStringWithException(option);
          }
          catch (MissingResourceException e3)
          {
            option2 = option;
          }

          // Values in _core use ';' as the line separator; "p;x;EQUAL" is stored as "p\nx\nEQUAL".
          _options.put(option2, _core.getValue(deviceType + ".options." + option).replace(';', '\n'));
          options.addElement(option2);
        }
      }

      int j = 0;

      for (Enumeration e = options.elements(); e.hasMoreElements(); j++)
      {
        JRadioButton button = new JRadioButton((String)e.nextElement());
        button.setBackground(Color.white);
        button.getAccessibleContext().setAccessibleName(button.getText() + " Button");
        button.addActionListener(this);
        // All buttons share _group, so selecting one deselects the rest.
        _group.add(button);
        _radioButtons.addElement(button);
        constraints.gridy = j;
        // Only the last button gets vertical weight, which pushes the spare height below the
        // buttons and keeps them at the top-left.
        constraints.weighty = e.hasMoreElements() ? 0.0 : 1.0;
        panel.add(button, constraints);
      }

      InnerScrollPane pane = new InnerScrollPane(panel, true);
      pane.getViewport().setBackground(Color.white);

      add(pane, BorderLayout.CENTER);
    }


    /**
     * Any click activates the panel and broadcasts; getFilter reads the selected button
     * afterwards.
     */
    public void actionPerformed(ActionEvent event)
    {
      setActive(true, true);
    }


    // Enable or disable component for user and admin edits.
    public void setEnabled(boolean state)
    {
      for (Enumeration e = _radioButtons.elements(); e.hasMoreElements();)
      {
        ((JRadioButton)e.nextElement()).setEnabled(state);
      }
    }


    // Return filter grammar for enabled panel.
    protected String getFilter()
    {
      if (isActive())
      {
        for (Enumeration e = _radioButtons.elements(); e.hasMoreElements();)
        {
          JRadioButton button = (JRadioButton)e.nextElement();
  
          if (button.isSelected())
          {
            String filter = (String)_options.get(button.getText()) + "\n";
    
            // When the option grammar contains "EQUAL\nNOT\n", the plain and connected-device
            // tests are joined with AND instead of OR.
            return filter + ((_checkConnected) ? (getConnectedFilter(filter) + ((filter.indexOf("EQUAL\nNOT\n") != -1) ? "AND\n" : "OR\n")) : "");
          }
        }
      }

      return "";
    }


    // Initialize panel.
    protected void initialize(String filter)
    {
      boolean active = false;

      for (Enumeration e = _radioButtons.elements(); e.hasMoreElements();)
      {
        JRadioButton button = (JRadioButton)e.nextElement();
        // Do not fire events while changing the selection.
        button.removeActionListener(this);
        // Remove from group so that the button can be deselected.
        _group.remove(button);

        try
        {
          // With connected checks on, an option counts as selected only when the connected-devices
          // prefix follows it, as getFilter writes it: "p\nTRUE\nEQUAL" must be followed by
          // "\nconnectedDevices.*.<name>.".
          button.setSelected(_checkConnected ? (filter.indexOf((String)_options.get(button.getText()) + "\nconnectedDevices.*.<name>.") != -1) :
            (filter.indexOf((String)_options.get(button.getText())) != -1));
        }
        catch(Exception e2)
        {
          e2.printStackTrace();
        }

        // The selection is read before the button is put back into the group.
        active |= button.isSelected();
        _group.add(button);
        button.addActionListener(this);
      }

      setActive(active, false);
    }


    // Set filter to active state, and adjust counter.
    protected void setActive(boolean active, boolean broadcast)
    {
      super.setActive(active, broadcast);

      // Each button is taken out of the group to be cleared, because a ButtonGroup does not let
      // its selected button be set to false; the listeners are removed so clearing fires nothing.
      if (!active)
      {
        for (Enumeration e = _radioButtons.elements(); e.hasMoreElements();)
        {
          JRadioButton button = (JRadioButton)e.nextElement();
          button.removeActionListener(this);
          _group.remove(button);
          button.setSelected(false);
          _group.add(button);
          button.addActionListener(this);
        }
      }
    }

  } // inner class RadioButtonFilterPanel


  // Check box list filter panel.
  class ListFilterPanel extends FilterPanel implements ListSelectionListener
  {
    /**
     * _options maps each shown label to its grammar without a trailing newline; the label is also
     * the list item used to look it up.
     */
    Hashtable     _options = new Hashtable(5, 5);
    CheckBoxList  _list = new CheckBoxList(new SortedListModel());


    protected ListFilterPanel(String name, String deviceType)
    {
      super(name, deviceType);

      setLayout(new BorderLayout());
      SortedListModel model = (SortedListModel)_list.getModel();

      try
      {
        String parameter = _core.getValue(deviceType + ".parameter");
        int k = 0;
        String c = "";
        try
        {
          c = _core.getValue(deviceType + ".addWildcards");
        }
        catch (MissingResourceException e)
        {
        }
        // Only the exact string "true" turns wildcards on; a missing key leaves c empty, which
        // turns them off.
        boolean addWildcards = c.equals("true") ? true : false;
        // Get system filter options from client characteristics.
        for (Enumeration e = _charac.getKeys(_deviceType + "." + parameter + "-Options"); e.hasMoreElements();)
        {
          String key = (String)e.nextElement();
          String option;

          try
          {
            option = _labels.getStringWithException(_charac.getValue(_deviceType + "." + parameter + "-Options." + key));
          }
          catch (MissingResourceException e2)
          {
            option = key;
          }

          // With wildcards, key "abc" under parameter "p" is stored as "p\nabc.*\nEQUAL".
          _options.put(option, parameter + "\n" + key + (addWildcards ? ".*" : "") + "\nEQUAL");
          model.addItem(option);
        }
      }
      catch (MissingResourceException e)
      {
        for (Enumeration e2 = _core.getKeys(deviceType + ".options"); e2.hasMoreElements();)
        {
          String option = (String)e2.nextElement();
          String option2;

          try
          {
            option2 = _labels.getStringWithException(option);
          }
          catch (MissingResourceException e3)
          {
            option2 = option;
          }

          _options.put(option2, _core.getValue(deviceType + ".options." + option).replace(';', '\n'));
          model.addItem(option2);
        }
      }

      _list.getAccessibleContext().setAccessibleName("FilterCheckBoxList");
      _list.addListSelectionListener(this);

      add(new JScrollPane(_list), BorderLayout.CENTER);
    }


    // Enable or disable component for user and admin edits.
    public void setEnabled(boolean state)
    {
      _list.setEnabled(state);
    }


    public void valueChanged(ListSelectionEvent event)
    {
      // Every selection change sets the active flag from whether at least one row is selected, and
      // broadcasts.
      setActive((_list.getSelectedIndices().length > 0), true);
    }


    // Return filter grammar for enabled panel.
    protected String getFilter()
    {
      if (isActive())
      {
        String filter = "";
        Object elements[] = _list.getSelectedValues();

        for (int i = 0; i < elements.length; i++)
        {
          // Each selection after the first adds OR after its operand: with labels A, B and C
          // selected, and their grammars standing for the letters, the result is
          // "A\nB\nOR\nC\nOR\n".
          filter = filter + (String)_options.get(elements[i]) + ((i > 0) ? "\nOR\n" : "\n");
        }

        // The connected form is built from the whole OR chain, so the chain appears twice, once
        // plain and once prefixed, joined by a final OR.
        return filter + ((_checkConnected) ? (getConnectedFilter(filter) + "OR\n") : "");
      }

      return "";
    }


    // Initialize panel.
    protected void initialize(String filter)
    {
      _list.removeListSelectionListener(this);
      _list.clearSelection();

      Vector options = new Vector(_options.size(), 1);

      for (Enumeration e = _options.keys(); e.hasMoreElements();)
      {
        String option = (String)e.nextElement();

        // An option counts as present when its grammar plus a newline appears anywhere, which
        // matches the plain copy and the prefixed connected copy alike.
        if (filter.indexOf((String)_options.get(option) + "\n") != -1)
        {
          options.addElement(option);
        }
      }

      if (options.size() > 0)
      {
        SortedListModel model = (SortedListModel)_list.getModel();
        int index[] = new int[options.size()];
        int i = 0;

        for (Enumeration e = options.elements(); e.hasMoreElements(); i++)
        {
          // Rows are found by label in the model, so the indices follow the model's order and not
          // the order of _options.
          index[i] = model.getIndexOf(e.nextElement());
        }

        _list.setSelectedIndices(index);
      }

      _list.addListSelectionListener(this);
      // The listener is attached again before setActive, so later user clicks are heard; this
      // setActive call itself does not broadcast.
      setActive(options.size() > 0, false);
    }


    // Set filter to active state, and adjust counter.
    protected void setActive(boolean active, boolean broadcast)
    {
      super.setActive(active, broadcast);

      if (!active)
      {
        // Clearing with the listener attached would call valueChanged, and that would call
        // setActive again with a broadcast.
        _list.removeListSelectionListener(this);
        _list.clearSelection();
        _list.addListSelectionListener(this);
      }
    }

  } // inner class ListFilterPanel


  // Combo box filter panel.
  class ComboBoxFilterPanel extends FilterPanel implements ActionListener
  {
    Hashtable   _options = new Hashtable(5, 5);
    JComboBox   _comboBox = new JComboBox(new SortedComboBoxModel());


    protected ComboBoxFilterPanel(String name, String deviceType)
    {
      super(name, deviceType);

      setLayout(new FlowLayout(FlowLayout.LEFT));
      SortedComboBoxModel model = (SortedComboBoxModel)_comboBox.getModel();

      try
      {
        String parameter = _core.getValue(deviceType + ".parameter");
        // Get system filter options from client characteristics.
        for (Enumeration e = _charac.getKeys(_deviceType + "." + parameter + "-Options"); e.hasMoreElements();)
        {
          String key = (String)e.nextElement();
          String option;

          try
          {
            option = _labels.getStringWithException(_charac.getValue(_deviceType + "." + parameter + "-Options." + key));
          }
          catch (MissingResourceException e2)
          {
            option = key;
          }

          _options.put(option, parameter + "\n" + key + "\nEQUAL");
          model.addItem(option);
        }
      }
      catch (MissingResourceException e)
      {
        for (Enumeration e2 = _core.getKeys(deviceType + ".options"); e2.hasMoreElements();)
        {
          String option = (String)e2.nextElement();
          String option2;

          try
          {
            option2 = _labels.getStringWithException(option);
          }
          catch (MissingResourceException e3)
          {
            option2 = option;
          }

          _options.put(option2, _core.getValue(deviceType + ".options." + option).replace(';', '\n'));
          model.addItem(option2);
        }
      }

      _comboBox.getAccessibleContext().setAccessibleName("FilterComboBox");
      // With no item selected at the start, the panel stays inactive until the user picks one; the
      // listener is attached afterwards so this reset does not count as a choice.
      _comboBox.setSelectedItem(null);
      _comboBox.addActionListener(this);

      add(_comboBox);
    }


    public void actionPerformed(ActionEvent event)
    {
      // Any combo action activates the panel and broadcasts.
      setActive(true, true);
    }


    // Enable or disable component for user and admin edits.
    public void setEnabled(boolean state)
    {
      _comboBox.setEnabled(state);
    }


    // Return filter grammar for enabled panel.
    protected String getFilter()
    {
      if (isActive())
      {
        // The selected label maps to its grammar in _options; the newline is added because stored
        // grammars lack a trailing one.
        String filter = (String)_options.get(_comboBox.getSelectedItem()) + "\n";

        return filter + ((_checkConnected) ? (getConnectedFilter(filter) + "OR\n") : "");
      }

      return "";
    }


    // Initialize panel.
    protected void initialize(String filter)
    {
      boolean active = false;

      for (Enumeration e = _options.keys(); e.hasMoreElements();)
      {
        String option = (String)e.nextElement();

        // With connected checks on, only the connected form of an option is matched here, and the
        // first match wins.
        if (_checkConnected ? (filter.indexOf((String)_options.get(option) + "\nconnectedDevices.*.<name>.") != -1) :
          (filter.indexOf((String)_options.get(option)) != -1))
        {
          active = true;
          _comboBox.removeActionListener(this);
          _comboBox.setSelectedItem(option);
          _comboBox.addActionListener(this);
          break;
        }
      }

      setActive(active, false);
    }


    // Set filter to active state, and adjust counter.
    protected void setActive(boolean active, boolean broadcast)
    {
      super.setActive(active, broadcast);

      if (!active)
      {
        _comboBox.removeActionListener(this);
        // Index -1 clears the choice so the box shows nothing while the panel is off; the listener
        // is removed so this does not activate it again.
        _comboBox.setSelectedIndex(-1);
        _comboBox.addActionListener(this);
      }
    }

  } // inner class ComboBoxFilterPanel


  // Base class for filter panels.
  abstract class FilterPanel extends JPanel
  {
    /**
     * _name is the label shown in the list and the title; _deviceType is read from
     * "<prefix>.deviceType", and the constructor argument itself is only the configuration prefix.
     */
    String  _name, _deviceType;
    boolean _active = false, _checkConnected;


    protected FilterPanel(String name, String deviceType)
    {
      _name = name;
      _deviceType = _core.getValue(deviceType + ".deviceType");

      try
      {
        // Boolean treats only "true", in any letter case, as true; any other value turns connected
        // checks off, and a missing key turns them on.
        _checkConnected = new Boolean(_core.getValue(deviceType + ".checkConnectedDevices")).booleanValue();
      }
      catch (MissingResourceException e)
      {
        _checkConnected = true;
      }

      // The label becomes the border title, in a bold font derived through FontFactory.
      TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0), _name);
      border.setTitleFont(FontFactory.getInstance().deriveFont(border.getTitleFont(), Font.BOLD));
      setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 5, 5, 5)));
      setBackground(Color.white);

    }


    // Translate system filter grammar to use connected devices, if required.
    protected String getConnectedFilter(String filter)
    {
      // Walks the grammar with each newline kept as its own token; lines that are not operators
      // are operands, and the prefix goes on every other one, starting with the first, so names
      // get it and values do not: "p\nX\nEQUAL\n" becomes
      // "connectedDevices.*.<name>.p\nX\nEQUAL\n". A line is written only when its newline token
      // arrives, so input must end with a newline.
      String newFilter = "";
      StringTokenizer tokenizer = new StringTokenizer(filter, "\n", true);
      boolean prefix = true;
      String oldToken = "";

      while (tokenizer.hasMoreTokens())
      {
        String token = tokenizer.nextToken();

        if (token.equals("\n"))
        {
          // Lines equal to one of these operator names are copied unchanged and do not flip the
          // alternation.
          if (!(oldToken.equals("AND") || oldToken.equals("OR") || oldToken.equals("EQUAL") ||
            oldToken.equals("NEQ") || oldToken.equals("GT") || oldToken.equals("GTE") || oldToken.equals("LT") ||
            oldToken.equals("LTE") || oldToken.equals("NOT") || oldToken.equals("CONTAINSIPADDRESS")))
          {
            if (prefix)
            {
              newFilter += "connectedDevices.*.<name>.";
            }

            // Only add the prefix to every other term.
            prefix = (prefix) ? false : true;
          }

          newFilter += oldToken + "\n";
          oldToken = "";
        }
        else
        {
          oldToken = token;
        }
      }

      return newFilter;
    }


    // Return filter grammar for enabled panel.
    protected abstract String getFilter();
    // Initialize panel.
    protected abstract void initialize(String filter);


    // Return status of filter panel.
    protected boolean isActive()
    {
      return _active;
    }


    // Set filter to active state, and adjust counter.
    protected void setActive(boolean active, boolean broadcast)
    {
      // Counters change only on a real transition, so repeated setActive(true) calls do not
      // inflate _activeFilters; deactivation also removes the panel from _incompletePanels.
      if (_active && !active)
      {
        _active = false;
        _activeFilters--;
        _incompletePanels.removeElement(this);
        _filterTopPanel.setConditions(_activeFilters);
      }
      else if (!_active && active)
      {
        _active = true;
        _activeFilters++;
        _filterTopPanel.setConditions(_activeFilters);
      }

      // An active panel whose getFilter is empty, such as an IP panel holding an invalid address,
      // is listed once in _incompletePanels, and it is removed as soon as it yields grammar.
      if (active)
      {
        // Keep track of active panels that do not yet yield a filter.
        if (getFilter().length() > 0)
        {
          _incompletePanels.removeElement(this);
        }
        else if (!_incompletePanels.contains(this))
        {
          _incompletePanels.addElement(this);
        }
        // Make this the current selection if the list currently has no selection.
        if (_filterList.getSelectedIndex() == -1)
        {
          // Selecting by name fires the list's selection listener, which shows this panel in the
          // right column, and the true argument scrolls the row into view.
          _filterList.setSelectedValue(_name, true);
        }
      }

      // Repaints so the check box in this panel's row shows the new state.
      _filterList.revalidate();
      _filterList.repaint();

      // Without a broadcast the change stays local; initialize passes false, and refresh, which
      // drives it, does not broadcast either.
      if (broadcast)
      {
        broadcastEvent();
      }
    }

  } // inner class FilterPanel


} // class BasicFilterPanel
