/*
 * Provides a compact 12-hour time editor made of hour, minute and AM/PM text fields plus one
 * vertical scroll bar shared by them. Each field's document filters typed input, focus handlers
 * fill or pad a field when it loses focus, and the up and down arrow keys step or toggle a value
 * with wraparound. The bar runs inverted against the focused field (bar value is 13 minus the
 * hour, or 59 minus the minute). Moving the bar rewrites that field. Every document change
 * re-syncs the bar with its listener detached and then notifies all registered ActionListeners.
 * setTime and getTime convert to and from the US short time format.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.markvision.widget.FontFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Listens both to its own bar and to all three field documents; each role writes what the other
 * reads, so both detach this listener around their own writes.
 */
public class TimeField extends JPanel implements AdjustmentListener, DocumentListener {
   JTextField _hrField;
   JTextField _minField;
   JTextField _ampmField;
   JScrollBar _bar;
   /**
    * ActionListeners added through addActionListener; each is called once per insert, removal or
    * change in any of the three documents, so a setText that replaces existing text notifies
    * twice.
    */
   LinkedList _listeners = new LinkedList();

   public TimeField() {
      // Zero gaps keep the hour, colon, minute, AM/PM and bar touching inside the black line
      // border.
      this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      this.setBackground(Color.white);
      this.setBorder(BorderFactory.createLineBorder(Color.black));
      this._hrField = new JTextField(2);
      this._hrField.setHorizontalAlignment(JTextField.RIGHT);
      this._minField = new JTextField(2);
      this._minField.setHorizontalAlignment(JTextField.CENTER);
      this._ampmField = new JTextField(2);
      this._hrField.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
      // The hour accepts 1 to 12 (strictly between 0 and 13); the minute below accepts 0 to 59
      // (strictly between -1 and 60).
      this._hrField.setDocument(new TimeDocument(2, 0, 13));
      this._minField.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
      this._minField.setDocument(new TimeDocument(2, -1, 60));
      this._ampmField.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
      this._ampmField.setDocument(new AMPMDocument(2));
      this._bar = new JScrollBar();
      // Matches the bar height to the hour field so the row stays one text line high.
      this._bar.setPreferredSize(new Dimension(this._bar.getPreferredSize().width, this._hrField.getPreferredSize()
            .height));
      this._hrField.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e) {

            TimeField.this._hrField.setSelectedTextColor(SystemColor.textHighlightText);
            TimeField.this._bar.removeAdjustmentListener(TimeField.this);
            // The bar is reconfigured for hours with this listener detached, so setValues does not
            // rewrite the field; the range 0..13 leaves one step past each end for wrapping, e.g.
            // hour 12 puts the bar at 1 and hour 1 puts it at 12.
            TimeField.this._bar.setValues(13 - (new Integer(TimeField.this._hrField.getText())).intValue(), 0, 0, 13);
            TimeField.this._bar.addAdjustmentListener(TimeField.this);

         }

         public void focusLost(FocusEvent e) {
            String value = TimeField.this._hrField.getText();
            // TimeDocument does not filter deletions, so "10" can become "0" or empty; both fall
            // back to 12.
            if ((value.length() == 0) || value.equals("0")) {
               TimeField.this._hrField.setText("12");
            }
         }
      });
      this._minField.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e) {

            TimeField.this._minField.setSelectedTextColor(SystemColor.textHighlightText);
            TimeField.this._bar.removeAdjustmentListener(TimeField.this);
            // Minute 0 gives bar value 59 and minute 59 gives 0; the extra values -1 and 60 are
            // the wrap positions handled in adjustmentValueChanged.
            TimeField.this._bar.setValues(59 - (new Integer(TimeField.this._minField.getText())).intValue(), 0, -1, 60);
            TimeField.this._bar.addAdjustmentListener(TimeField.this);
         }

         public void focusLost(FocusEvent e) {
            String value = TimeField.this._minField.getText();
            // Pads a single digit, e.g. "7" becomes "07"; the arrow keys leave their results
            // unpadded.
            if (value.length() == 1) {
               TimeField.this._minField.setText("0" + value);
            }
            if (value.length() == 0) {
               TimeField.this._minField.setText("00");
            }
         }
      });
      this._ampmField.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e) {

            TimeField.this._ampmField.setSelectedTextColor(SystemColor.textHighlightText);

         }

         public void focusLost(FocusEvent e) {

            // Detaching this class's document listener keeps the normalizing setText from
            // re-syncing the bar and notifying ActionListeners.
            TimeField.this._ampmField.getDocument().removeDocumentListener(TimeField.this);
            String value = TimeField.this._ampmField.getText();
            if (value.length() == 0) {
               TimeField.this._ampmField.setText("AM");
            } else if (value.equals("PM") || value.equals("pm")) {
               TimeField.this._ampmField.setText("PM");
            } else {
               TimeField.this._ampmField.setText("AM");
            }

            TimeField.this._ampmField.getDocument().addDocumentListener(TimeField.this);
         }
      });

      // From here on, any edit in any field re-syncs the bar and notifies listeners, including the
      // initial time set at the end of the constructor.
      this._hrField.getDocument().addDocumentListener(this);
      this._minField.getDocument().addDocumentListener(this);
      this._ampmField.getDocument().addDocumentListener(this);
      this._bar.addAdjustmentListener(this);

      this._hrField.registerKeyboardAction(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Empty or unparsable text starts from 0, so Up gives 1; 12 wraps to 1.
            int temp = 0;
            try {
               temp = Integer.parseInt(TimeField.this._hrField.getText());
            } catch (NumberFormatException nfe) {
            }

            TimeField.this._hrField.setText(temp < 12 ? String.valueOf(++temp) : String.valueOf(1));
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      this._hrField.registerKeyboardAction(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Empty text starts from 13, so Down gives 12; 1 wraps to 12.
            int temp = 13;
            try {
               temp = Integer.parseInt(TimeField.this._hrField.getText());
            } catch (NumberFormatException nfe) {
            }

            TimeField.this._hrField.setText(temp > 1 ? String.valueOf(--temp) : String.valueOf(12));
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      this._minField.registerKeyboardAction(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Empty text starts from -1, so Up gives 0; 59 wraps to 0. The result is unpadded,
            // e.g. 8 becomes "9", until the field loses focus.
            int temp = -1;
            try {
               temp = Integer.parseInt(TimeField.this._minField.getText());
            } catch (NumberFormatException nfe) {
            }

            TimeField.this._minField.setText(temp < 59 ? String.valueOf(++temp) : String.valueOf(0));
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      this._minField.registerKeyboardAction(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Empty text starts from 60, so Down gives 59; 0 wraps to 59.
            int temp = 60;
            try {
               temp = Integer.parseInt(TimeField.this._minField.getText());
            } catch (NumberFormatException nfe) {
            }

            TimeField.this._minField.setText(temp > 0 ? String.valueOf(--temp) : String.valueOf(59));
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      this._ampmField.registerKeyboardAction(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Up and Down both toggle: "AM" becomes "PM" and any other text becomes "AM".
            TimeField.this._ampmField.setText(TimeField.this._ampmField.getText().equals("AM") ? "PM" : "AM");
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      this._ampmField.registerKeyboardAction(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            TimeField.this._ampmField.setText(TimeField.this._ampmField.getText().equals("AM") ? "PM" : "AM");
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      this.add(this._hrField);
      JLabel _label = new JLabel(":");
      _label.setOpaque(true);
      _label.setBackground(Color.white);
      _label.setFont(FontFactory.getInstance().getFont("SansSerif", Font.BOLD, 12));
      this.add(_label);
      this.add(this._minField);
      this.add(this._ampmField);
      this.add(this._bar);

      // Calendar.HOUR runs from 0 to 11, so noon and midnight read 0 and are shown as 12, e.g.
      // 00:05 shows 12:05 AM.
      Calendar calendar = Calendar.getInstance(Locale.US);
      int hours = calendar.get(Calendar.HOUR);
      int minutes = calendar.get(Calendar.MINUTE);

      if (hours == 0) {
         hours = 12;
      }

      this._hrField.setText(String.valueOf(hours));
      this._minField.setText((minutes > 9) ? String.valueOf(minutes) : "0" + String.valueOf(minutes));
      this._ampmField.setText((calendar.get(Calendar.AM_PM) == calendar.AM) ? "AM" : "PM");
   }

   public void addActionListener(ActionListener a) {
      this._listeners.add(a);
   }

   public void removeActionListener(ActionListener a) {
      this._listeners.remove(a);
   }

   /**
    * Writes the bar position into whichever field has focus, asking the hour field for focus first
    * if none of the three has it.
    */
   public void adjustmentValueChanged(AdjustmentEvent e) {

      // Only the nearest enclosing tabbed pane is checked; ignore scrolling on the first of four tabs
      Component temp = this;
      while (temp != null) {
         if (temp instanceof JTabbedPane) {
            if ((((JTabbedPane) temp).getTabCount() == 4) && (((JTabbedPane) temp).getSelectedIndex() == 0)) {
               return;
            }
            break;
         }

         temp = temp.getParent();
      }
      if (!(this._hrField.hasFocus() || this._minField.hasFocus() || this._ampmField.hasFocus())) {
         this._hrField.requestFocus();
      }

      if (this._hrField.hasFocus()) {
         // A nested edit that Swing rejects with IllegalStateException is ignored. insertUpdate
         // moves the bar with this listener detached, so its bar changes do not come here.
         try {
            // Values 13 and 0 are the wrap positions one past hour 1 and hour 12. Scrolling down
            // from hour 1 (bar 12) to 13 shows 12, and insertUpdate then moves the bar back to 1.
            // Other values invert, e.g. bar 5 gives 13 + 0 - 5 = 8.
            if (this._bar.getValue() == 13) {
               this._hrField.setText("12");
            } else if (this._bar.getValue() == 0) {
               this._hrField.setText("1");
            } else {
               this._hrField.setText(String.valueOf(this._bar.getMaximum() + this._bar.getMinimum()
                     - this._bar.getValue()));
            }
         } catch (IllegalStateException ex) {
         }

      } else if (this._minField.hasFocus()) {
         try {
            // 60 sits one past minute 0 and wraps to 59; -1 sits one past minute 59 and wraps to
            // 00. Otherwise the minute is 60 + (-1) - value, padded to two digits, e.g. bar 55
            // gives "04".
            if (this._bar.getValue() == 60) {
               this._minField.setText("59");
            } else if (this._bar.getValue() == -1) {
               this._minField.setText("00");
            } else {
               this._minField.setText((String.valueOf(this._bar.getMaximum() + this._bar.getMinimum()
                     - this._bar.getValue()).length() == 1) ? "0"
                     + String.valueOf(this._bar.getMaximum() + this._bar.getMinimum() - this._bar.getValue()) : String
                     .valueOf(this._bar.getMaximum() + this._bar.getMinimum() - this._bar.getValue()));
            }
         } catch (IllegalStateException ex) {
         }
      } else if (this._ampmField.hasFocus()) {
         // Any bar move, up or down, toggles AM and PM.
         this._ampmField.setText(this._ampmField.getText().equals("AM") ? "PM" : "AM");
      }
   }

   /**
    * Change and removal events take the same path as inserts.
    */
   public void changedUpdate(DocumentEvent e) {
      this.insertUpdate(e);
   }

   /**
    * Re-syncs the bar from the edited hour or minute text, then notifies every ActionListener with
    * an empty command string.
    */
   public void insertUpdate(DocumentEvent e) {
      if (!(e.getDocument() instanceof AMPMDocument)) {
         try {
            // The "name" property set by TimeDocument picks the field, e.g. hour 8 gives 13 - 8 =
            // 5 and minute 4 gives 59 - 4 = 55. The removal half of a setText leaves empty text,
            // and its NumberFormatException is caught, so only the insert half moves the bar.
            int value = (((String) e.getDocument().getProperty("name")).equals("hour")) ? 13
                  - (new Integer(this._hrField.getText())).intValue() : 59
                  - (new Integer(this._minField.getText())).intValue();
            if (this._bar.getValue() != value) {
               // Without the detach, setValue would call adjustmentValueChanged, which would set
               // field text again during this document notification.
               this._bar.removeAdjustmentListener(this);
               this._bar.setValue(value);
               this._bar.addAdjustmentListener(this);
            }
         } catch (NumberFormatException ex) {
         }
      }
      // Runs for AM/PM edits too, and separately for the remove and the insert of one setText.
      for (Iterator listeners = this._listeners.iterator(); listeners.hasNext();) {
         ((ActionListener) listeners.next()).actionPerformed(new ActionEvent(this, 0, new String()));
      }
   }

   public void removeUpdate(DocumentEvent e) {
      this.insertUpdate(e);
   }

   /**
    * Parses US short time text such as "3:05 PM". On a parse failure the message is printed and
    * the calendar keeps the current time, so the fields then show the current time.
    */
   public void setTime(String timeString) {
      Calendar cal = Calendar.getInstance(Locale.US);
      DateFormat dfmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
      try {
         cal.setTime(dfmt.parse(timeString));
      } catch (ParseException ex) {
         System.out.println("String is not in the right format:" + ex.getMessage());
      }
      int hours = cal.get(Calendar.HOUR);
      int minutes = cal.get(Calendar.MINUTE);

      // HOUR 0 stands for 12, e.g. "12:30 AM" yields 0 and is shown as 12.
      if (hours == 0) {
         hours = 12;
      }

      this._hrField.setText(String.valueOf(hours));
      this._minField.setText((minutes > 9) ? String.valueOf(minutes) : "0" + String.valueOf(minutes));
      this._ampmField.setText((cal.get(Calendar.AM_PM) == cal.AM) ? "AM" : "PM");
   }

   /**
    * Joins the fields as "h:mm AM" text, parses it and formats it back in the US short style, so
    * the result follows that format; a combination that does not parse returns the empty string.
    */
   public String getTime() {
      String time = this._hrField.getText() + ":" + this._minField.getText() + " " + this._ampmField.getText();
      String formattedTime = "";
      Calendar cal = Calendar.getInstance();

      try {
         cal.setTime(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US).parse(time));
         DateFormat dfmt = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
         formattedTime += dfmt.format(cal.getTime());
      } catch (ParseException ex) {
      }

      return formattedTime;
   }

   /**
    * Limits the AM/PM field to the text AM or PM and uppercases what is typed.
    */
   class AMPMDocument extends PlainDocument {
      int _maxLength;

      public AMPMDocument(int maxLength) {
         this._maxLength = maxLength;
      }

      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
         // tempString is the whole text the field would hold after the insert; each test below
         // checks it rather than str alone.
         String tempString = getText(0, offs) + str + getText(offs, getLength() - offs);

         // Fool proofing: just in case they try to enter "a" or "p"
         if (tempString.equals("a") || tempString.equals("A")) {
            super.insertString(offs, "AM", a);
         } else if (tempString.equals("p") || tempString.equals("P")) {
            super.insertString(offs, "PM", a);
         } else if ((getLength() + str.length()) <= this._maxLength) {
            if (tempString.toUpperCase().equals("AM") || tempString.toUpperCase().equals("PM")) {
               super.insertString(offs, str.toUpperCase(), a);
            }
         }
      }
   }

   /**
    * Accepts an insert only if the resulting text parses as an integer, has at most _maxLength
    * characters and lies strictly between _minValue and _maxValue; removals are not checked.
    */
   class TimeDocument extends PlainDocument {
      int _maxLength;
      int _maxValue;
      int _minValue;

      protected TimeDocument(int maxLength, int minValue, int maxValue) {
         this._maxLength = maxLength;
         this._minValue = minValue;
         this._maxValue = maxValue;
         // insertUpdate reads this property to tell the hour document from the minute one; any
         // document whose maximum is not 13 is named minute.
         this.putProperty("name", (_maxValue == 13) ? "hour" : "minute");
      }

      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
         String tempString = getText(0, offs) + str + getText(offs, getLength() - offs);
         try {
            // Non-numeric text throws NumberFormatException, which drops the insert, e.g. typing
            // "a" or making "1a".
            int temp = (new Integer(tempString)).intValue();
            if ((tempString.length() <= this._maxLength) && (temp > this._minValue && temp < this._maxValue)) {
               super.insertString(offs, str, a);
            }
         } catch (NumberFormatException nfe) {
         }
      }

   }
}
