/*
 * Shows a month grid of day buttons in a popup that FloatingPanel places beside a reference
 * component, and reports the clicked day as a date string. Dates are strings in the df format. The
 * constructor or setDate parses one into _displayedCalendar, and setCalendar rebuilds the header
 * and all 42 cells from that month. Each CalendarCell compares its own formatted date with
 * _selectedDate to decide whether it is selected. A click stores the date, closes the popup and
 * then passes the cell's event to the registered listeners, which read the result through
 * getSelectedDate.
 */
package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * User interface component used for date selection.
 */
public class DateSelectionPanel extends FloatingPanel implements ActionListener {

   /**
    * Month names indexed by Calendar.MONTH, where 0 is January; setCalendar uses them as keys into
    * _labels, not as display text.
    */
   static String _months[] = {"January", "February", "March", "April", "May",
                   "June", "July", "August", "September", "October", "November", "December"};

   /**
    * Bold form of the look and feel's label font at the same size, used for the weekday header and
    * for today's cell.
    */
   static Font BOLD_FONT = new Font(UIManager.getFont("Label.font").getName(), Font.BOLD, UIManager.getFont("Label.font").getSize());

   static ImageIcon BACKWARD_ICON;
   static ImageIcon FORWARD_ICON;

   static {
      try {
         // If an image cannot be found, the IOException is only printed, and the icon fields keep
         // whatever was assigned before the failure, which may be null.
         BACKWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/back.gif"));
         FORWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/next.gif"));
      } catch (IOException e) {
         System.err.println("Error loading MarkVisionToolbar icons: " + e.getMessage());
      }
   }

   /**
    * Shared formatter for every date string this class produces or parses; cell dates and
    * _selectedDate are compared as text, so both must come from this format.
    */
   static DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);

   Vector _listeners = new Vector(2,2);
   String _selectedDate;
   /**
    * Month shown in the grid; setCalendar reads only its YEAR and MONTH, and onNext and onPrevious
    * move it by one month.
    */
   Calendar _displayedCalendar = Calendar.getInstance();
   boolean _allowPrevious;
   MVPButton _previousButton;
   MVPLabel _monthAndYear = new MVPLabel("", MVPLabel.CENTER);
   JPanel _cellPanel;
   CalendarCell _today;

   /**
    * Constructs date selection panel.
    * @param reference component to which the date
    * selection panel will attach itself.
    * @param selectedDate selectable date.
    */
   public DateSelectionPanel(JComponent reference, String selectedDate) {
      this(reference, false, selectedDate);
   }

   /**
    * Constructs date selection panel.
    * @param reference component to which the date
    * selection panel will attach itself.
    * @param allowPrevious determines if the user
    * should be able to view months prior to the
    * current month.
    */
   public DateSelectionPanel(JComponent reference, boolean allowPrevious) {
      this(reference, allowPrevious, null);
   }

   /**
    * Constructs date selection panel.
    * @param reference component to which the date
    * selection panel will attach itself.
    */
   public DateSelectionPanel(JComponent reference) {
      this(reference, false);
   }

   /**
    * When selectedDate is null, today's date becomes the selection and the current month is shown.
    * A string that df cannot parse is still kept as _selectedDate, but the ParseException is
    * ignored, so the current month is shown and no cell matches that string.
    */
   public DateSelectionPanel(JComponent reference, boolean allowPrevious, String selectedDate) {
      super(reference);

      _allowPrevious = allowPrevious;
      _selectedDate = selectedDate != null ?
                      selectedDate :
                      df.format(Calendar.getInstance().getTime());

      if (selectedDate != null) {
         try {
            _displayedCalendar.setTime(df.parse(selectedDate));
         } catch (ParseException e) {
         }
      }

      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(5, 5, 0, 5)));

      _previousButton = new MVPButton(BACKWARD_ICON, "PreviousMonth");
      _previousButton.setBorder(null);
      _previousButton.setOpaque(false);
      _previousButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            onPrevious();
         }
      });

      MVPButton next = new MVPButton(FORWARD_ICON, "NextMonth");
      next.setBorder(null);
      next.setOpaque(false);
      next.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            onNext();
         }
      });

      JPanel monthPanel = new JPanel(new BorderLayout());
      monthPanel.setPreferredSize(new Dimension(175, 22));
      monthPanel.setMinimumSize(new Dimension(175, 22));
      monthPanel.setBackground(Color.white);
      monthPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
      monthPanel.add(_previousButton, BorderLayout.WEST);
      monthPanel.add(_monthAndYear, BorderLayout.CENTER);
      monthPanel.add(next, BorderLayout.EAST);

      String daysOfWeek[] = {"Sun1","Mon1","Tue1","Wed1","Thu1","Fri1","Sat1"};
      JPanel dowPanel = new JPanel(new GridLayout(1, 7));
      dowPanel.setBackground(Color.white);
      Calendar cal = _displayedCalendar;
      // getFirstDayOfWeek returns 1 for Sunday through 7 for Saturday, so index maps header
      // position i onto daysOfWeek with wrap-around; with a Monday start (2), i = 0 gives index 1
      // and i = 6 gives 7, which wraps to 0.
      int firstDay = cal.getFirstDayOfWeek();
      for (int i=0; i<=6; i++) {
         int index = firstDay + i - 1;
         if (index > 6) {
            index -= 7;
         }
         MVPLabel dayLabel = new MVPLabel(daysOfWeek[index], MVPLabel.CENTER);
         dayLabel.setMinimumSize(new Dimension(25, 22));
         dayLabel.setPreferredSize(new Dimension(25, 22));
         dayLabel.setFont(BOLD_FONT);
         dayLabel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
         dayLabel.setOpaque(true);
         dayLabel.setBackground(new Color(152, 178, 244));
         dayLabel.setForeground(Color.white);
         dowPanel.add(dayLabel);
      }

      _cellPanel = new JPanel();
      _cellPanel.setBackground(Color.white);
      // Six rows of seven are enough for any month: a month that starts on the last weekday needs
      // 6 leading days plus 31, which is 37 cells.
      _cellPanel.setLayout(new GridLayout(6, 7));

      add(monthPanel);
      add(dowPanel);
      add(_cellPanel);

      // The grid must be filled before setSize so that the preferred size includes the cells.
      setCalendar();
      setSize(getPreferredSize());
   }

   /**
    * ActionEvent callback sent when selection has completed.
    * @param event action event.
    */
   public void actionPerformed(ActionEvent event) {
      // Only CalendarCells register this listener, so the cast holds; _selectedDate is stored
      // before dispose and before the notifications, so listeners that call getSelectedDate see
      // the clicked date.
      _selectedDate = ((CalendarCell)event.getSource()).getDate();
      dispose();

      // Notify all listeners
      Enumeration enumeration = _listeners.elements();
      while (enumeration.hasMoreElements()) {
         ActionListener listener = (ActionListener)enumeration.nextElement();
         listener.actionPerformed(event);
      }
   }

   /**
    * Registers a listener to receive action events
    * when the user has finished making a selection.
    * @param listener action listener.
    */
   public void addActionListener(ActionListener listener) {
      _listeners.addElement(listener);
   }

   /**
    * Displays the date selection panel.
    */
   public void show() {
      super.show();
      if (_today != null) {
         _today.requestFocusInWindow();
      }
   }

   /**
    * Dispose of the date selection panel.
    */
   protected void dispose() {
      // Once the popup is removed, focus goes back to the reference component and then on to the
      // component after it.
      super.dispose();
      // Return focus to the reference component and move on from it.
      _reference.requestFocus();
      _reference.transferFocus();
   }

   /**
    * Gets the selected date.
    * @return selected date.
    */
   public String getSelectedDate() {
      return _selectedDate;
   }

   /**
    * Unregisters an action listener.
    * @param listener action listener.
    */
   public void removeActionListener(ActionListener listener) {
      _listeners.removeElement(listener);
   }

   /**
    * Initializes the date.
    * @param date initial date to be selected.
    */
   public void setDate(String date) {
      _selectedDate = date;
      try {
         // As in the constructor, a date that df cannot parse leaves the displayed month unchanged
         // while _selectedDate keeps the string.
         _displayedCalendar.setTime(df.parse(date));
      } catch (ParseException e) {
      }
      setCalendar();
   }

   protected void onNext() {
      _displayedCalendar.add(Calendar.MONTH, 1);
      setCalendar();
   }

   protected void onPrevious() {
      _displayedCalendar.add(Calendar.MONTH, -1);
      setCalendar();
   }

   private void setCalendar() {
      Object args[] = {
         Integer.toString(_displayedCalendar.get(Calendar.YEAR)),
         _labels.getString(_months[_displayedCalendar.get(Calendar.MONTH)])
      };
      _monthAndYear.format("MonthAndYear", args);

      Calendar today = Calendar.getInstance();
      if (!_allowPrevious) {
         // && binds tighter than ||, so the button is enabled only for a later year or a later
         // month of the current year. With today in June, June of this year disables it, while
         // July or any month of next year enables it. When _allowPrevious is true, this code never
         // disables the button.
         _previousButton.setEnabled(
            _displayedCalendar.get(Calendar.YEAR) > today.get(Calendar.YEAR) ||
            _displayedCalendar.get(Calendar.MONTH) > today.get(Calendar.MONTH) &&
            _displayedCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR));
      }

      // Every navigation discards and recreates all 42 cells, so the selection lives in
      // _selectedDate rather than in the buttons.
      _cellPanel.removeAll();
      ButtonGroup group = new ButtonGroup();
      // getInstance keeps the current time of day, and CalendarCell's comparison with midnight
      // depends on it.
      Calendar calendar = Calendar.getInstance();
      calendar.set(_displayedCalendar.get(Calendar.YEAR), _displayedCalendar.get(Calendar.MONTH), 1);
      // Steps back to the first weekday on or before the 1st; if the 1st is a Wednesday and weeks
      // start on Sunday, this moves back three days.
      while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
         calendar.add(Calendar.DATE, -1);
      }

      for (int i=0; i<42; i++) {
         // The cell formats its date when it is built, so advancing the shared calendar afterwards
         // does not change it; the ButtonGroup keeps at most one cell selected.
         CalendarCell cell = new CalendarCell(calendar);
         group.add(cell);
         cell.addActionListener(this);
         cell.updateSelection();
         _cellPanel.add(cell);
         calendar.add(Calendar.DATE, 1);
      }

      revalidate();
      repaint();
   }

   class CalendarCell extends JToggleButton {
      String _date;

      protected CalendarCell(Calendar calendar) {
         setPreferredSize(new Dimension(25, 22));
         setMinimumSize(new Dimension(25, 22));
         setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
         _date = df.format(calendar.getTime());
         String day = String.valueOf(calendar.get(Calendar.DATE));
         setText(day);
         getAccessibleContext().setAccessibleName(day + getSuffix(day));
         // Days from the neighbouring months that fill the first and last rows are drawn gray.
         setForeground(calendar.get(Calendar.MONTH) == _displayedCalendar.get(Calendar.MONTH) ? Color.black : Color.gray);

         Calendar lowDate = Calendar.getInstance();
         // Midnight at the start of today, with milliseconds left as they are. A cell is enabled
         // only when this instant lies before the cell's time, so today and later days are
         // clickable, while earlier days are gray and disabled whatever _allowPrevious says.
         lowDate.set(lowDate.get(Calendar.YEAR), lowDate.get(Calendar.MONTH), lowDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

         setBackground(lowDate.before(calendar) ? Color.white : Color.lightGray);
         setEnabled(lowDate.before(calendar));

         Calendar today = Calendar.getInstance();
         if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
             calendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
             calendar.get(Calendar.DATE) == today.get(Calendar.DATE)) {
            setFont(BOLD_FONT);
            DateSelectionPanel.this._today = this;
         }

         addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               // Selection shows as a 2-pixel blue border; deselecting restores the 1-pixel light
               // gray border set above.
               setBorder(isSelected() ? BorderFactory.createLineBorder(Color.blue, 2) : BorderFactory.createLineBorder(Color.lightGray, 1));
            }
         });
      }

      protected String getDate() {
         return _date;
      }

      /**
       * This method only ever selects; a match requires string equality with _selectedDate, and a
       * fresh cell starts unselected.
       */
      protected void updateSelection() {
         // Update state of cell relative to the selected date.
         if (_selectedDate != null && _selectedDate.equals(_date)) {
            setSelected(true);
         }
      }

      /**
       * Builds the ordinal ending for the accessible name: 1, 21 and 31 give st, 2 and 22 give nd,
       * 3 and 23 give rd, and 11, 12 and 13 give th.
       */
      protected String getSuffix(String day) {
         String suffix = "th";
         if (day.endsWith("1") && !day.equals("11")) {
            suffix = "st";
         } else if (day.endsWith("2") && !day.equals("12")) {
            suffix = "nd";
         } else if (day.endsWith("3") && !day.equals("13")) {
            suffix = "rd";
         }
         return suffix;
      }
   }
}
