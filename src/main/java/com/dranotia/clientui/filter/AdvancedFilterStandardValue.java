package com.dranotia.clientui.filter;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.RegularExpression;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.MissingResourceException;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The standard value editor of an advanced filter condition, used for every characteristic that
 * has no "AdvancedFilterPanel.useProxy.<characteristic>" entry. A characteristic with
 * "<characteristic>-Options" gets an editable combo box of the option labels, any other one a
 * text field. The condition it yields is "<name>\n<value>\n<operator>\n", where the name is the
 * characteristic without its first segment and the value is converted to a regular expression.
 * Unless "AdvancedFilterPanel.dontCheckConnected.<characteristic>" exists, the same condition is
 * repeated for the connected devices and the two are ORed.
 */
public class AdvancedFilterStandardValue extends AdvancedFilterValue implements ActionListener, DocumentListener
{
  /** The input component: a JTextField, or a JComboBox with an editable text field. */
  protected JComponent _component;

  /** Maps each shown option label to the value sent in the filter. */
  protected Hashtable _options = new Hashtable(5, 5);

  public AdvancedFilterStandardValue(OutputConduit conduit, String parameter)
  {
    super(conduit, parameter);

    setLayout(new BorderLayout());
    setBackground(Color.white);

    try
    {
      Enumeration keys = _charac.getKeys(parameter + "-Options");
      MVPComboBox box = new MVPComboBox();

      // Editable, so a value that is not one of the options can still be typed.
      box.setEditable(true);
      while (keys.hasMoreElements())
      {
        String key = (String) keys.nextElement();
        String option;

        try
        {
          option = _labels.getStringWithException(_charac.getValue(parameter + "-Options." + key));
        }
        catch (MissingResourceException mre)
        {
          option = key;
        }

        // Yes/true and No/false are sent as TRUE and FALSE, as BasicFilterPanel does.
        if (key.equals("Yes") || key.equals("true"))
        {
          _options.put(option, "TRUE");
        }
        else if (key.equals("No") || key.equals("false"))
        {
          _options.put(option, "FALSE");
        }
        else
        {
          _options.put(option, key);
        }
        box.addItem(option);
      }
      box.setSelectedIndex(-1);
      _component = box;
    }
    catch (MissingResourceException mre)
    {
      _component = new JTextField();
    }

    // The document is replaced before the listeners are added, so they watch the one in use.
    setDocument();
    getTextField().getDocument().addDocumentListener(this);
    if (_component instanceof JComboBox)
    {
      ((JComboBox) _component).addActionListener(this);
    }
    else
    {
      ((JTextField) _component).addActionListener(this);
    }

    add(_component, BorderLayout.CENTER);
  }

  /**
   * Every change of the value fires event id 2 with an empty string as the payload.
   */
  public void actionPerformed(ActionEvent e) { eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY); }
  public void changedUpdate(DocumentEvent e) {}
  public void insertUpdate(DocumentEvent e) { eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY); }
  public void removeUpdate(DocumentEvent e) { eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY); }

  public String getFilter()
  {
    String value = getValue();

    if (value.length() > 0)
    {
      if (_options.containsKey(value))
      {
        value = (String) _options.get(value);
      }

      String operator = "EQUAL";

      if (_operation.equals("NotEqualTo"))
      {
        operator = "NEQ";
      }
      else if (_operation.equals("GreaterThan"))
      {
        operator = "GT";
      }
      else if (_operation.equals("LessThan"))
      {
        operator = "LT";
      }

      String stream = _parameter.substring(_parameter.indexOf(".") + 1, _parameter.length()) +
                      "\n" + RegularExpression.convertToRegularExpression(value) + "\n" + operator + "\n";

      try
      {
        _core.getValue("AdvancedFilterPanel.dontCheckConnected." + _parameter);
      }
      catch (MissingResourceException mre)
      {
        // also match devices connected behind this one
        stream += "connectedDevices.*.<name>." + stream + "OR\n";
      }

      return stream;
    }
    return "";
  }

  /**
   * Equality for every value; a numeric value can also be compared by size.
   */
  public LinkedList getOperations()
  {
    LinkedList operations = new LinkedList();

    operations.add("EqualTo");
    operations.add("NotEqualTo");
    if (isNumeric())
    {
      operations.add("GreaterThan");
      operations.add("LessThan");
    }

    return operations;
  }

  public void setAccessibleIndex(int index)
  {
    _component.getAccessibleContext().setAccessibleName("Value " + index);
  }

  /**
   * Reads the value and operator that getFilter wrote, starting at the value, and returns the index
   * after them and after the connected devices' copy when getFilter adds one.
   */
  public int setFilter(LinkedList filter, int index)
  {
    int items       = 2;
    String operator = (String) filter.get(index + 1);
    String value    = RegularExpression.convertFromRegularExpression((String) filter.get(index));

    if (operator.equals("NEQ"))
    {
      setOperation("NotEqualTo");
    }
    else if (operator.equals("GT"))
    {
      setOperation("GreaterThan");
    }
    else if (operator.equals("LT"))
    {
      setOperation("LessThan");
    }
    else
    {
      setOperation("EqualTo");
    }

    // Shows the option label of a value that is one of the options.
    for (Enumeration e = _options.keys(); e.hasMoreElements();)
    {
      String key = (String) e.nextElement();

      if (((String) _options.get(key)).equals(value))
      {
        value = key;
        break;
      }
    }
    setValue(value);

    try
    {
      _core.getValue("AdvancedFilterPanel.dontCheckConnected." + _parameter);
    }
    catch (MissingResourceException mre)
    {
      // the connected devices' name, value and operator, and the OR
      items += 4;
    }

    return index + items;
  }

  /**
   * Returns the text of the text field, or of the combo box's editor.
   */
  protected String getValue()
  {
    return getTextField().getText();
  }

  /**
   * Whether the value is a number; a subclass that answers true also gets the size comparisons.
   */
  protected boolean isNumeric()
  {
    return false;
  }

  /**
   * Lets a subclass put its own document into the text field or the combo box's editor; called
   * once, from the constructor. The standard editor keeps the default document.
   */
  protected void setDocument()
  {
  }

  /**
   * The listener is detached while the value is set in code, so restoring a value never fires
   * event id 2.
   */
  protected void setValue(String value)
  {
    JTextField field = getTextField();

    field.getDocument().removeDocumentListener(this);
    field.setText(value);
    field.getDocument().addDocumentListener(this);
  }

  private JTextField getTextField()
  {
    if (_component instanceof JTextField)
    {
      return (JTextField) _component;
    }
    return (JTextField) ((JComboBox) _component).getEditor().getEditorComponent();
  }
}
