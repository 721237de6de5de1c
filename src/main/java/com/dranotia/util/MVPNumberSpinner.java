package com.dranotia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * <code>MVPNumberSpinner</code> is a spinner component. MVPNumberSpinner
 * displays an ordered sequence of numbers and allows the user to select
 * a single number.
 */
public class MVPNumberSpinner extends JSpinner implements DocumentListener {

   /**
    * The editor's text field, cached once the editor is installed. Typed text is read from it and
    * the focus checks restore it.
    */
   protected JTextField _textField;

   /**
    * Action listeners, notified each time the typed text parses to a number within the model's
    * bounds.
    */
   protected List _listeners = new LinkedList();

   /**
    * Created on first request and reused after that.
    */
   protected AccessibleContext _accessibleContext = null;

   /**
    * Constructs a <code>MVPNumberSpinner</code> with the specified values.
    * The <code>MVPNumberSpinner</code> will by default have 
    * increments of value 1.
    * 
    * @param minimum min value
    * @param maximum max value
    */
   public MVPNumberSpinner(int minimum, int maximum) {

      super();

      // The value starts at the minimum. The model must be set before the editor, because the
      // editor reads its bounds from the spinner's model.
      setModel(new MVPSpinnerNumberModel(minimum, minimum, maximum, 1));

      setEditor(new MVPNumberEditor(this));

      // This cast holds only because the editor set just above is an MVPNumberEditor.
      _textField = ((MVPNumberEditor) getEditor()).getTextField();

      setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));

      // For example, bounds 1 and 10 give " 1 - 10". This runs after setEditor so that the
      // overridden setter also reaches the new text field.
      setToolTipText(" " + minimum + " - " + maximum);

      // The editor listens for change events, so this fills the text field from the model's value.
      fireStateChanged();
   }

   /**
    * Constructs a <code>MVPNumberSpinner</code> with the specified values
    * and increment.
    * 
    * @param minimum min value
    * @param maximum max value
    * @param stepSize increment to use
    */
   public MVPNumberSpinner(int minimum, int maximum, int stepSize) {

      super();

      setModel(new MVPSpinnerNumberModel(
         minimum,
         minimum,
         maximum,
         stepSize));

      setEditor(new MVPNumberEditor(this));
      _textField = ((MVPNumberEditor) getEditor()).getTextField();

      setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));

      setToolTipText(" " + minimum + " - " + maximum);

      fireStateChanged();
   }

   /**
    * A change is not an action event 
    * so this method is not implemented.
    * 
    * @param event DocumentEvent 
    */
   public void changedUpdate(DocumentEvent event) {
   }

   /**
    * Notifies the listeners when a valid number is typed in the 
    * JSpinner
    * 
    * @param event event to send to listeners
    */
   public void insertUpdate(DocumentEvent event) {
      try {
         // The whole document is read, not just the inserted piece, so the check applies to the
         // full text the user now sees.
         String val = event.getDocument().getText(
            0,
            event.getDocument().getLength());

         int intVal = Integer.parseInt(val);

         int min = ((Integer) ((MVPSpinnerNumberModel) getModel())
            .getMinimum()).intValue();
         int max = ((Integer) ((MVPSpinnerNumberModel) getModel())
            .getMaximum()).intValue();

         // Bounds are inclusive. Empty or non-numeric text throws NumberFormatException, which is
         // swallowed, so no listener is notified.
         if ((intVal >= min) && (intVal <= max)) {
            for (Iterator iter = _listeners.iterator(); iter.hasNext();) {
               ActionListener listener = (ActionListener) iter.next();
               // Each listener gets its own event with an empty command string.
               listener.actionPerformed(new ActionEvent(
                  this,
                  ActionEvent.ACTION_PERFORMED,
                  ""));
            }
         }
      }
      catch (NumberFormatException e) {
      }
      catch (BadLocationException e) {

      }

   }

   /** 
    * Notifies the listeners when something is deleted from the
    * JSpinner.
    * 
    * @param event event to send to listeners
    */
   public void removeUpdate(DocumentEvent event) {

      // The check is the same as for insertion. Deleting down to an empty field notifies nobody,
      // because "" does not parse.
      insertUpdate(event);

   }

   /**
    * Adds a listener for an action event.
    * 
    * @param listener listener to add
    */
   public void addActionListener(ActionListener listener) {
      _listeners.add(listener);
   }

   /**
    * Removes a listener for an action event.
    * 
    * @param listener listener to remove
    */
   public void removeActionListener(ActionListener listener) {
      _listeners.remove(listener);
   }

   /**
    * Clears the value of the spinner.
    */
   public void clearValue() {
      // Only the text is cleared. The model keeps its value, so getIntValue still returns the
      // previous number.
      _textField.setText("");
   }

   /**
    * Returns the maximum value in the JSpinner.
    * 
    * @return int value
    */
   public int getMaximum() {
      return ((Integer) ((MVPSpinnerNumberModel) getModel()).getMaximum())
         .intValue();
   }

   /**
    * Sets the maximum value in the JSpiner.
    * 
    * @param newMax The maximum value in the JSpinner.
    */
   public void setMaximum(int newMax) {
      ((MVPSpinnerNumberModel) getModel()).setMaximum(new Integer(newMax));
   }

   /**
    * Returns the minimum value in the JSpinner.
    * 
    * @return the minimum value in the JSpinner.
    */
   public int getMinimum() {
      return ((Integer) ((MVPSpinnerNumberModel) getModel()).getMinimum())
         .intValue();
   }

   /**
    * Sets the minimum value in the JSpinner.
    * 
    * @param newMin The minimum value in the JSpinner.
    */
   public void setMinimum(int newMin) {

      ((MVPSpinnerNumberModel) getModel()).setMinimum(new Integer(newMin));
   }

   /**
    * Returns the text currently in the JSpinner.
    * 
    * @return the text currently in the JSpinner.
    */
   public String getText() {
      return _textField.getText();
   }

   /**
    * Returns the value in the spinner.
    * 
    * @return the int value in the spinner.
    */
   public int getIntValue() {
      // The model is built from ints, so the value is always an Integer unless a caller stored
      // some other Number.
      return ((Integer) getValue()).intValue();
   }

   /**
    * Sets the value in the spinner.
    * 
    * @param newValue The value to add to the spinner.
    */
   public void setValue(int newValue) {
      setValue(new Integer(newValue));

      // The model fires only when the value actually changes. This forces the text to resync even
      // when the same value is set again, for example after clearValue.
      fireStateChanged();
   }

   /**
    * Returns whether or not a value has been set in the JSpinner
    * 
    * @return <code>true</code> if there is a value in the JSpinner.
    *         <code>false</code> if there is not a value in the JSpinner.
    */
   public boolean isValueSet() {
      try {
         int value = Integer.parseInt(getText());

         int minimum = ((Integer) ((MVPSpinnerNumberModel) getModel())
            .getMinimum()).intValue();
         int maximum = ((Integer) ((MVPSpinnerNumberModel) getModel())
            .getMaximum()).intValue();

         // This checks the text against the current bounds, so it is false after clearValue, while
         // the model still holds the previous number.
         return ((value >= minimum) && (value <= maximum));
      }
      catch (NumberFormatException e) {
         return false;
      }

   }

   /**
    * Sets the labelFor property on the specified label for this spinner
    * 
    * @param label label for the MVPSpinner
    */
   public void setLabel(JLabel label) {

      // The label targets the editable field, so the label's mnemonic focuses where the user can
      // type.
      label.setLabelFor(_textField);
   }

   /**
    * Sets the number of columns in the spinner.
    * 
    * @param numColumns Number of columns in this spinner.
    */
   public void setColumns(int numColumns) {
      _textField.setColumns(numColumns);
   }

   /**
   * Set the tool text.
   * 
   * @param toolTipText text to set for tooltip
   */
   public void setToolTipText(String toolTipText) {
      super.setToolTipText(toolTipText);

      // The text field fills the editor, so the tooltip must also be set on it to show up over the
      // spinner.
      getEditor().setToolTipText(toolTipText);
   }

   /**
    * Returns the AccessibleContext associated with this MVP Number Spinner. 
    * 
    * @return the AccessibleContext associated with this MVP Number Spinner..
    */
   public AccessibleContext getAccessibleContext() {
      // If we already have a AccessibleContext for this component,
      // we return it.
      if (_accessibleContext == null)
         _accessibleContext = (new MVPNumberSpinner.AccessibleSpinner());

      return _accessibleContext;
   }

   /**
    * The class used to obtain the accessible role for this object.
    */
   protected class AccessibleSpinner extends AccessibleJComponent {

      /**
       *  AccessibleSpinner constructor.
       */
      protected AccessibleSpinner() {
         super();
      }

      /**
       * Set the accessible name.
       * 
       * @param newName new name for accessible context
       */
      public void setAccessibleName(String newName) {

         // The text field's name follows this one. For example, "Port" gives "Port-TextField".
         super.setAccessibleName(newName);

         /*
          * Give the text field's accessible context a name
          * related to this accessible name
          */
         _textField.getAccessibleContext().setAccessibleName(
            newName + "-TextField");
      }
   }

   /**
    * 
    * The MVPNumberSpinnerModel.
    * This model wraps around to the minimum or maximum value when
    * stepping past the bounds.
    * 
    */
   public class MVPSpinnerNumberModel extends SpinnerNumberModel {

      /**
       * MVPSpinnerNumberModel constructor.
       * 
       * @param value number to initialize the model
       * @param minimum minimum number for the model
       * @param maximum maximum number for the model
       * @param stepSize increment for the model
       *
       */
      public MVPSpinnerNumberModel(
         int value,
         int minimum,
         int maximum,
         int stepSize) {

         super(value, minimum, maximum, stepSize);
      }

      /**
       * Returns the next value the spinner should display, wrapping
       * around to the minimum when the maximum is exceeded.
       * 
       * @return the next object in the sequence
       * @see SpinnerModel#getNextValue
       */
      public Object getNextValue() {
         // The superclass returns null once stepping would pass the maximum. For example, with min
         // 1, max 10 and step 3, 9 would become 12, so the value wraps to 1, not 2.
         Object next = super.getNextValue();
         if (next == null)
            next = getMinimum();

         return next;

      }

      /**
       * Returns the previous value the spinner should display, wrapping
       * around to the maximum when the minimum is passed.
       * 
       * @return the previous object in the sequence
       * @see SpinnerModel#getPreviousValue
       */
      public Object getPreviousValue() {
         Object previous = super.getPreviousValue();
         // Likewise, with min 1, max 10 and step 3, a value of 3 steps back to 10, not 9.
         if (previous == null)
            previous = getMaximum();
         return previous;
      }
   }

   /**
    * A simple minded editor for JSpinners using a JTextField
    * as its subcomponent.
    * 
    */
   public class MVPNumberEditor extends JPanel
      implements ChangeListener,
         LayoutManager {

      private JTextField _tf;

      /**
       * MVPNumberEditor constructor.
       * 
       * @param spinner spinner for which this is an editor
       */
      MVPNumberEditor(MVPNumberSpinner spinner) {
         super();
         final int minimum;
         final int maximum;
         // getModel resolves to the enclosing spinner, so its model must already be set. These
         // bounds are read once for sizing; the typing filter and the focus check below read the
         // spinner's current bounds.
         minimum = ((Integer) ((MVPSpinnerNumberModel) getModel())
            .getMinimum()).intValue();
         maximum = ((Integer) ((MVPSpinnerNumberModel) getModel())
            .getMaximum()).intValue();

         _tf = new JTextField();
         _tf.setText(((Integer) spinner.getValue()).toString());
         _tf.setEditable(true);
         // Room for the longer bound plus one. For example, min -5 and max 100 give max(2, 3) + 1
         // = 4 columns.
         _tf.setColumns(Math
            .max(String.valueOf(minimum).length(), String.valueOf(maximum)
               .length())
            + 1);
         _tf.setHorizontalAlignment(JTextField.RIGHT);
         _tf.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 3));
         _tf.setDocument(new PlainDocument() {
            public void insertString(
               int offset,
               String str,
               AttributeSet attr)
               throws BadLocationException {

               // This is the text as it would be after the insertion, used to judge the edit
               // before it is applied.
               String tmpStr =
                  getText(0, offset) + str + getText(offset, getLength()
                     - offset);

               if (tmpStr.length() > 0) {
                  try {
                     int tmpValue = Integer.parseInt(tmpStr);

                     // Non-numeric results, apart from a lone minus sign when negative values are
                     // allowed, and values above the maximum are dropped silently.
                     // Values below the minimum are still shown so that multi-digit entries can be
                     // typed. For example, with min 10, the "1" of "15" is kept.
                     if (tmpValue <= MVPNumberSpinner.this.getMaximum()) {
                        super.insertString(offset, str, attr);

                        if (tmpValue >= MVPNumberSpinner.this.getMinimum()) {
                           // The text is re-read after the insertion, so it includes the new
                           // characters. Only in-range values reach the model.
                           setValue(new Integer(_tf.getText()));
                        }
                     }

                  }
                  catch (NumberFormatException e) {
                     if (tmpStr.equals("-")
                        && (MVPNumberSpinner.this.getMinimum() < 0)) {
                        super.insertString(offset, str, attr);
                     }
                  }
               }
               else {
                  super.insertString(offset, str, attr);
               }
            }
         });

         final MVPSpinnerNumberModel model =
            (MVPSpinnerNumberModel) spinner.getModel();
         final MVPNumberSpinner finalSpinner = spinner;
         _tf.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               // Up and Down step through the model, which wraps at the bounds.
               model.setValue(model.getNextValue());
            }
         }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

         _tf.registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               model.setValue(model.getPreviousValue());
            }
         }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

         _tf.addFocusListener(new FocusListener() {

            // The text at focus gain, restored when the text left on exit does not parse.
            String _lastValue;

            public void focusGained(FocusEvent event) {
               // This resolves to the spinner's getText, which reads the same text field.
               _lastValue = getText();
            }

            public void focusLost(FocusEvent event) {

               try {
                  int tmpVal = Integer.parseInt(_tf.getText());

                  // When the number is out of range on exit, the last committed model value is put
                  // back.
                  if ((tmpVal < finalSpinner.getMinimum())
                     || (tmpVal > finalSpinner.getMaximum())) {
                     // The spinner's document listener is detached so that the restore does not
                     // fire action listeners.
                     _tf.getDocument().removeDocumentListener(finalSpinner);
                     _tf.setText(String.valueOf(finalSpinner.getIntValue()));
                     _tf.getDocument().addDocumentListener(finalSpinner);
                  }

               }
               catch (NumberFormatException f) {
                  // Unparsable text on exit, including an empty field, reverts to what was shown
                  // at focus gain.
                  _tf.getDocument().removeDocumentListener(finalSpinner);
                  _tf.setText(_lastValue);
                  _tf.getDocument().addDocumentListener(finalSpinner);
               }
            }
         });

         // This must follow setDocument above; a listener added before would sit on the replaced
         // document.
         _tf.getDocument().addDocumentListener(finalSpinner);

         add(_tf);

         // The panel is its own layout manager, see layoutContainer.
         setLayout(this);

         // Model changes, including arrow-key steps, rewrite the text through stateChanged.
         spinner.addChangeListener(this);

      }

      /**
       * Handles a state change
       *  
       * @param e change event
       */
      public void stateChanged(ChangeEvent e) {
         // The source is the spinner this editor registered with in its constructor.
         Integer value = (Integer) ((JSpinner) e.getSource()).getValue();
         // Text that already shows the value is left as it is, so typed text is not rewritten.
         if (!value.toString().equals(_tf.getText())) {
            setText(value);
         }
      }

      /**
       * Sets the spinner text.
       * 
       * @param intVal for the JSpinner
       */
      public void setText(Integer intVal) {
         // The text passes through the filtering document, so it is subject to the maximum check.
         _tf.setText(intVal.toString());
      }

      public void setToolTipText(String toolTipText) {
         // Only the text field gets the tooltip; the panel itself keeps none.
         _tf.setToolTipText(toolTipText);
      }

      /**
       * Gets the JSpinner.
       * 
       * @return JSpinner of this component or null
       *          if none of its ancestors are a JSpinner
       */
      public JSpinner getSpinner() {
         Component c;
         // Walks up the parents until a JSpinner is found, or null past the top.
         for (c = this
            ; (c != null)
            && !(c instanceof JSpinner)
            ; c = c.getParent())
            ;

         return (JSpinner) ((c instanceof JSpinner) ? c : null);
      }

      /**
       * Gets the text field.
       * 
       * @return the textfield that displays and parses the spinner's model
       */
      public JTextField getTextField() {
         return _tf;
      }

      /**
       *
       *  @param name the layout constraints to be enforced 
       *  @param comp the component to be laid out
       *
       * @see LayoutManager#addLayoutComponent
       */
      public void addLayoutComponent(String name, Component comp) {

      }

      /**
       * Removes the specified component from the layout.
       * 
       * @param comp component to remove
       */
      public void removeLayoutComponent(Component comp) {

      }

      private Dimension insetSize(Container parent) {
         Insets insets = parent.getInsets();
         int w = insets.left + insets.right;
         int h = insets.top + insets.bottom;
         return new Dimension(w, h);
      }

      /**
       * Returns the preferred dimensions for a spinner component.
       * 
       * @param parent parent container
       * @return the preferred dimensions for a spinner component.
       */
      public Dimension preferredLayoutSize(Container parent) {
         // Preferred size is the insets plus the first child's preferred size. With no child, only
         // the insets count.
         Dimension size = insetSize(parent);
         if (parent.getComponentCount() > 0) {
            Dimension childSize = getComponent(0).getPreferredSize();
            size.width += childSize.width;
            size.height += childSize.height;
         }
         return size;
      }

      /**
       * Returns the minimum dimensions for a spinner component.
       * 
       * @param parent parent
       * @return the minimum dimensions for a spinner component.
       */
      public Dimension minimumLayoutSize(Container parent) {
         Dimension size = insetSize(parent);
         if (parent.getComponentCount() > 0) {
            Dimension childSize = getComponent(0).getMinimumSize();
            size.width += childSize.width;
            size.height += childSize.height;
         }
         return size;
      }

      /**
       * Lays out the specified container for a spinner component (in this case
       * the text field).
       * 
       * @param parent The container to be laid out
       */
      public void layoutContainer(Container parent) {
         if (parent.getComponentCount() > 0) {
            Insets insets = parent.getInsets();
            int w = parent.getWidth() - (insets.left + insets.right);
            int h = parent.getHeight() - (insets.top + insets.bottom);
            // The first child fills the whole area inside the insets.
            getComponent(0).setBounds(insets.left, insets.top, w, h);
         }
      }
   }
}
