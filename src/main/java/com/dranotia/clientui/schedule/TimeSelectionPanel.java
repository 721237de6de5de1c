/*
 * Builds a Swing panel where the user picks a schedule's start date, time of day and repeat mode
 * (once, daily, weekly or monthly), and reports the choice both as status events and as run data.
 * The constructor lays out the widgets, splitting localized format strings on "{n}" placeholders
 * to place spinners, the ordinal combo and day check boxes between text labels. initialize hands
 * the conduit a task that loads a start date or saved run data, posts a first event and then
 * registers this panel as listener, once only. Widget actions reach actionPerformed, which enables
 * only the selected mode's controls and calls generateEvent; getRunData and isComplete read the
 * same widget state.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;
import com.dranotia.util.MVPArrowButton;
import com.dranotia.util.MVPComboBox;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;
import com.dranotia.util.MVPTimeSpinner;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;

/**
 * The TimeSelectionPanel class is the panel the user can choose the time and
 * frequency of a schedule.
 */
public class TimeSelectionPanel extends MVPanel implements ScheduledService,
      ActionListener
{
   /**
    * Shared US short date format, used for the picker's initial date and for the start date
    * applied in initialize; being static, every instance uses the same object.
    */
   static DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
         Locale.US);

   /**
    * The four repeat-mode radio buttons are added to one group in the constructor, with _once
    * selected at first; whichever is selected decides the branch taken by setEnabled,
    * generateEvent, getRunData and isComplete.
    */
   MVPRadioButton  _once;
   MVPRadioButton  _weekly;
   MVPRadioButton  _monthly;
   MVPRadioButton  _daily;

   MVPLabel                _dateLabel;
   MVPTimeSpinner          _timeField;
   MVPNumberSpinner        _daySpinner;
   MVPNumberSpinner        _weekSpinner;
   MVPNumberSpinner        _monthSpinner;
   MVPComboBox             _monthCombo;
   DaysSelectionPanel      _weeklyCheck;
   DaysSelectionPanel      _monthlyCheck;
   com.dranotia.util.DateSelectionPanel _dsp;

   /**
    * Date string last read from the picker; generateEvent puts it at the front of its event text,
    * getRunData stores it under "date", and setDateLabel parses it as MM/dd/yy.
    */
   String                  _selectedDate;
   /**
    * Start date in dotted year.month.day form, set by the two-argument constructor or by refresh
    * and applied in initialize.
    */
   String                  _startDate;
   /**
    * Saved run data applied by initialize; it uses the same keys and frequency format that
    * getRunData writes.
    */
   MapElem                 _initialRunData;
   /**
    * While true, generateEvent skips its DIRTY event, so loading values in initialize does not
    * mark the page dirty; generateEvent clears it after posting.
    */
   boolean                 _firstAction = true;
   /**
    * Keeps initialize from registering listeners again when refresh calls it more than once.
    */
   boolean                 _listenersAdded = false;
   /**
    * Pattern setDateLabel uses to turn _selectedDate back into a Calendar.
    */
   SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("MM/dd/yy");
   
   /**
    * Creates a new TimeSelectionPanel that initially shows the current date.
    */
   public TimeSelectionPanel(OutputConduit conduit) throws BadLocationException
   {
      super(conduit);
      setLayout(new GridBagLayout());
      setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      GridBagConstraints gd = new GridBagConstraints();
      gd.anchor = GridBagConstraints.NORTHWEST;
      gd.fill = GridBagConstraints.HORIZONTAL;
      gd.weightx = 1;
      gd.weighty = 0;
      gd.gridx = 0;
      gd.gridy = 0;
      // Row 0 holds the caption; gd is reused and gridy is advanced before each later row.
      add(new MVPLabel("StartTime"), gd);

      _dateLabel = new MVPLabel();
      _dateLabel.setBackground(Color.white);
      _dateLabel.setOpaque(true);
      _dateLabel.setBorder(BorderFactory.createLineBorder(Color.black));
      // Sizes the label to the largest rendering over each month name paired with each weekday
      // name, using wide placeholder digits, so the label keeps a fixed size whichever date is
      // later shown.
      Dimension d = new Dimension();
      for(int i = 0; i < SchedulePage.MONTHS_OF_YEAR.length; i++)
      {
         for(int j = 0; j < SchedulePage.DAYS_OF_WEEK.length; j++)
         {
            _dateLabel.format("DateFormat", new Object[] { "9999", 
                  _labels.getString(SchedulePage.MONTHS_OF_YEAR[i]), "99", 
                  _labels.getString(SchedulePage.DAYS_OF_WEEK[j])
            });
            Dimension ld = _dateLabel.getPreferredSize();
            d.width = d.width<ld.width?ld.width:d.width;
            d.height = d.height<ld.height?ld.height:d.height;
         }
      }
      // 20 extra pixels of width as slack beyond the widest measured text.
      d.width += 20;
      _dateLabel.setPreferredSize(d);
      _dateLabel.setMinimumSize(d);
      // The picker is tied to the date label and starts at today's date, formatted with df.
      _dsp = new com.dranotia.util.DateSelectionPanel(_dateLabel, false, 
            df.format(Calendar.getInstance().getTime()));
      // When a date is picked, copy it, redraw the label and post the status events; this path
      // does not go through actionPerformed.
      _dsp.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            _selectedDate = _dsp.getSelectedDate();
            setDateLabel(_selectedDate);
            generateEvent();
         }
      });
      // Seeds _selectedDate so generateEvent and getRunData have a date before the user picks one.
      _selectedDate = _dsp.getSelectedDate();
      setDateLabel(_selectedDate);

      MVPArrowButton cal = new MVPArrowButton(5, "CalendarButton");
      // Clicking the label and pressing the arrow button both open the same picker.
      _dateLabel.addMouseListener(new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            _dsp.show();
         }
      });
      cal.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            _dsp.show();
         }
      });
      _timeField = new MVPTimeSpinner();
      _timeField.setOpaque(false);
      // The arrow button is 20 pixels wide and matches the time spinner's height so the row lines
      // up.
      cal.setPreferredSize(new Dimension(20, _timeField.getPreferredSize().height));
      cal.setMinimumSize(new Dimension(20, _timeField.getPreferredSize().height));
      JPanel timePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      timePanel.setOpaque(false);
      timePanel.add(_dateLabel);
      timePanel.add(cal);
      timePanel.add(Box.createHorizontalStrut(5));
      timePanel.add(_timeField);
      gd.gridy++;
      add(timePanel, gd);

      gd.gridy++;
      add(Box.createVerticalStrut(15), gd);

      gd.gridy++;
      add(new MVPLabel("RepeatThisEvent"), gd);

      MVPRadioButtonGroup freqGroup = new MVPRadioButtonGroup();
      _once = new MVPRadioButton("Once");
      _once.setOpaque(false);
      _once.setSelected(true);
      freqGroup.add(_once);
      _daily = new MVPRadioButton();
      // The daily, weekly and monthly buttons get no text here; their text is the first literal
      // segment of the same format key, parsed below.
      AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("DailyScheduleFormat", false, _daily);
      _daily.setOpaque(false);
      freqGroup.add(_daily);
      _weekly = new MVPRadioButton();
      AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("WeeklyScheduleFormat", false, _weekly);
      _weekly.setOpaque(false);
      freqGroup.add(_weekly);
      _monthly = new MVPRadioButton();
      AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("MonthlyScheduleFormat", false, _monthly);
      _monthly.setOpaque(false);
      freqGroup.add(_monthly);

      // Shared border: a gray line near the bottom edge from x+10 to w-25, e.g. for a 300 pixel
      // wide row from 10 to 275, plus a 3 pixel top inset.
      Border firstBorder = new Border()
      {
         public void paintBorder(Component c, Graphics g, int x, int y, int w,
               int h)
         {
            Color orig = g.getColor();
            g.setColor(new Color(128, 128, 128));
            g.drawLine(x + 10, h - 2, w - 25, h - 2);
            g.setColor(orig);
         }
         public Insets getBorderInsets(Component c)
         {
            return new Insets(3, 0, 0, 0);
         }
         public boolean isBorderOpaque()
         {
            return true;
         }
      };

      JPanel onceP = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      onceP.setOpaque(false);
      onceP.setBorder(BorderFactory.createCompoundBorder(firstBorder,
            BorderFactory.createEmptyBorder(5, 0, 4, 0)));
      onceP.add(_once);

      JPanel dailyP = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      dailyP.setOpaque(false);
      dailyP.setBorder(BorderFactory.createCompoundBorder(firstBorder,
            BorderFactory.createEmptyBorder(5, 0, 4, 0)));
      dailyP.add(_daily);
      _daySpinner = new MVPNumberSpinner(1, 31);
      _daySpinner.setValue(new Integer(1));
      // The format is split on "{": a token without "}" is literal text (the first becomes the
      // radio's text, later ones become labels), and a token with "}" is where the day spinner
      // goes, followed by any text after the "}". E.g. "Every {0} days" gives tokens "Every " and
      // "0} days": the radio text "Every ", then the spinner, then the label " days".
      // StringTokenizer drops empty tokens, so a format that starts with "{" leaves the radio
      // without text.
      StringTokenizer dailyTokens = new StringTokenizer(_labels
            .getString("DailyScheduleFormat"), "{");
      boolean first = true;
      while(dailyTokens.hasMoreTokens())
      {
         MVPLabel l = new MVPLabel();
         String token = dailyTokens.nextToken();
         if(!token.contains("}"))
         {
            if(first)
            {
               _daily.setTextLiteral(token);
               first = false;
            }
            else
            {
               l.setTextLiteral(token);
               dailyP.add(l);
            }
         }
         else
         {
            dailyP.add(_daySpinner);
            if(!token.endsWith("}"))
            {
               dailyP.add(Box.createHorizontalStrut(5));
               l.setTextLiteral(token.substring(token.indexOf("}") + 1, token
                     .length()));
               dailyP.add(l);
            }
         }
         // A 5 pixel strut follows every token's widgets.
         dailyP.add(Box.createHorizontalStrut(5));
      }

      JPanel weeklyP = new JPanel(new GridBagLayout());
      weeklyP.setOpaque(false);
      weeklyP.setBorder(BorderFactory.createCompoundBorder(firstBorder,
            BorderFactory.createEmptyBorder(5, 0, 4, 0)));
      GridBagConstraints weeklyC = new GridBagConstraints();
      weeklyC.gridx = 0;
      weeklyC.gridy = 0;
      weeklyC.anchor = GridBagConstraints.NORTHWEST;
      weeklyP.add(_weekly, weeklyC);
      weeklyC.insets = new Insets(0, 2, 0, 2);
      _weekSpinner = new MVPNumberSpinner(1, 52);
      _weekSpinner.setValue(new Integer(1));
      _weeklyCheck = new DaysSelectionPanel();
      _weeklyCheck.getAccessibleContext().setAccessibleName("WeeklyCheck");
      _weeklyCheck.setOpaque(false);
      // Weekly format is parsed the same way into a GridBag row, with gridx advanced per token so
      // each piece gets its own cell.
      StringTokenizer wt = new StringTokenizer(_labels
            .getString("WeeklyScheduleFormat"), "{");
      first = true;
      while(wt.hasMoreTokens())
      {
         MVPLabel l = new MVPLabel();
         String token = wt.nextToken();
         weeklyC.gridx++;
         // The last token's cell takes all spare width, keeping the earlier cells packed to the
         // left.
         if(!wt.hasMoreTokens()) weeklyC.weightx = 1;
         if(!token.contains("}"))
         {
            if(first)
            {
               _weekly.setTextLiteral(token);
               first = false;
            }
            else
            {
               l.setTextLiteral(token);
               weeklyP.add(l, weeklyC);
            }
         }
         else
         {
            // A placeholder token containing "0}" places the week spinner; any other placeholder
            // places the day check boxes.
            if(token.contains("0}"))
            {
               weeklyP.add(_weekSpinner, weeklyC);
               if(!token.endsWith("}"))
               {
                  // Trailing text after the "}" goes in its own next cell.
                  weeklyC.gridx++;
                  l.setTextLiteral(token.substring(token.indexOf("}") + 1,
                        token.length()));
                  weeklyP.add(l, weeklyC);
               }
            }
            else
            {
               weeklyP.add(_weeklyCheck, weeklyC);
               if(!token.endsWith("}"))
               {
                  weeklyC.gridx++;
                  l.setTextLiteral(token.substring(token.indexOf("}") + 1,
                        token.length()));
                  weeklyP.add(l, weeklyC);
               }
            }
         }
      }

      JPanel monthlyP = new JPanel(new GridBagLayout());
      monthlyP.setOpaque(false);
      monthlyP.setBorder(BorderFactory.createCompoundBorder(firstBorder,
            BorderFactory.createEmptyBorder(5, 0, 4, 0)));
      GridBagConstraints monthlyC = new GridBagConstraints();
      monthlyC.gridx = 0;
      monthlyC.gridy = 0;
      monthlyC.anchor = GridBagConstraints.NORTHWEST;
      monthlyC.weightx = 0;
      monthlyC.insets = new Insets(0, 0, 0, 0);
      monthlyP.add(_monthly, monthlyC);
      monthlyC.insets = new Insets(0, 2, 0, 2);
      _monthSpinner = new MVPNumberSpinner(1, 12);
      _monthSpinner.setValue(new Integer(1));
      _monthCombo = new MVPComboBox();
      _monthCombo.getAccessibleContext().setAccessibleName("MonthCombo");
      DefaultComboBoxModel model = (DefaultComboBoxModel) _monthCombo.getModel();
      // Ordinal entries at indices 0 to 4; getRunData stores the index plus 1 and initialize
      // subtracts 1 when loading.
      String[] monthlyStrings = new String[] { _labels.getString("First"),
            _labels.getString("Second"), _labels.getString("Third"),
            _labels.getString("Fourth"), _labels.getString("Last") };
      for(int i = 0; i < monthlyStrings.length; i++)
      {
         model.addElement(new String(monthlyStrings[i]));
      }
      _monthlyCheck = new DaysSelectionPanel();
      _monthlyCheck.getAccessibleContext().setAccessibleName("MonthlyCheck");
      _monthlyCheck.setOpaque(false);
      StringTokenizer mt = new StringTokenizer(_labels
            .getString("MonthlyScheduleFormat"), "{");
      first = true;
      while(mt.hasMoreTokens())
      {
         MVPLabel l = new MVPLabel();
         String token = mt.nextToken();
         monthlyC.gridx++;
         // countTokens counts what remains after this token, so weight 1 is set on the
         // second-to-last token and stays set for every later cell.
         if(mt.countTokens() == 1) monthlyC.weightx = 1;
         if(!token.contains("}"))
         {
            if(first)
            {
               _monthly.setTextLiteral(token);
               first = false;
            }
            else
            {
               l.setTextLiteral(token);
               monthlyP.add(l, monthlyC);
            }
         }
         else
         {
            // The digit before "}" picks the widget: "0}" the month spinner, "1}" the ordinal
            // combo, any other the day check boxes. These go on the next row at column 4, and any
            // text after their "}" is not shown.
            if(token.startsWith("0}"))
            {
               monthlyP.add(_monthSpinner, monthlyC);
               if(!token.endsWith("}"))
               {
                  monthlyC.gridx++;
                  l.setTextLiteral(token.substring(token.indexOf("}") + 1,
                        token.length()));
                  monthlyP.add(l, monthlyC);
               }
            }
            else if(token.startsWith("1}"))
            {
               monthlyP.add(_monthCombo, monthlyC);
               if(!token.endsWith("}"))
               {
                  monthlyC.gridx++;
                  l.setTextLiteral(token.substring(token.indexOf("}") + 1,
                        token.length()));
                  monthlyP.add(l, monthlyC);
               }
            }
            else
            {
               monthlyC.gridy++;
               monthlyC.weightx = 1;
               monthlyC.gridx = 4;
               monthlyP.add(_monthlyCheck, monthlyC);
            }
         }
      }

      gd.gridy++;
      add(onceP, gd);
      gd.gridy++;
      add(dailyP, gd);
      gd.gridy++;
      add(weeklyP, gd);
      gd.gridy++;
      // The last row takes the spare vertical space, so the rows above stay at the top.
      gd.weighty = 1;
      add(monthlyP, gd);
      // Every mode's extra controls start disabled, matching the initial _once selection;
      // disableAll leaves the radio buttons enabled.
      disableAll();
   }

   /**
    * Creates a new TimeSelectionPanel. If the startDate is not null, the panel
    * initially show that date, otherwise it shows the current date.
    * @param startDate the date the panel initially shows
    */
   public TimeSelectionPanel(OutputConduit conduit, String startDate)
         throws BadLocationException
   {
      this(conduit);
      _startDate = startDate;
   }

   /**
    * Creates a new TimeSelectionPanel. The panel initially shows the date and
    * frequency specified with the initialRunData map.
    * @param initialRunData the map telling this panel what to show when it
    * loads
    */
   public TimeSelectionPanel(OutputConduit conduit, MapElem initialRunData)
         throws BadLocationException
   {
      this(conduit);
      _initialRunData = initialRunData;
   }

   /**
    * After initialize has added listeners, every widget action lands here. A radio source disables
    * all mode controls and then enables its own mode's controls. Spinner, combo, check box and
    * time sources match none of the ifs but still post events.
    */
   public void actionPerformed(ActionEvent e)
   {
      if(e.getSource() == _once)
      {
         disableAll();
         _once.setEnabled(true);
      }
      if(e.getSource() == _daily)
      {
         disableAll();
         _daily.setEnabled(true);
         _daySpinner.setEnabled(true);
      }
      if(e.getSource() == _weekly)
      {
         disableAll();
         _weekly.setEnabled(true);
         _weekSpinner.setEnabled(true);
         _weeklyCheck.setEnabled(true);
      }
      if(e.getSource() == _monthly)
      {
         disableAll();
         _monthly.setEnabled(true);
         _monthSpinner.setEnabled(true);
         _monthCombo.setEnabled(true);
         _monthlyCheck.setEnabled(true);
      }
      generateEvent();
   }

   /**
    * Ignores the inherited enabled flag: false disables the mode controls only, leaving the
    * radios, date label and time field usable, and true re-enables the controls of whichever mode
    * is selected.
    */
   public void setEnabled(boolean b)
   {
      disableAll();
      if(b)
      {
         if(_once.isSelected())
         {
            _once.setEnabled(true);
         }
         else if(_daily.isSelected())
         {
            _daily.setEnabled(true);
            _daySpinner.setEnabled(true);
         }
         else if(_weekly.isSelected())
         {
            _weekly.setEnabled(true);
            _weekSpinner.setEnabled(true);
            _weeklyCheck.setEnabled(true);
         }
         else if(_monthly.isSelected())
         {
            _monthly.setEnabled(true);
            _monthSpinner.setEnabled(true);
            _monthCombo.setEnabled(true);
            _monthlyCheck.setEnabled(true);
         }
      }
   }

   public void initialize()
   {
      // The loading work is given to _conduit.post rather than run inline; run data is applied
      // after the start date, so when both are set its date wins.
      _conduit.post(new Runnable()
      {
         public void run()
         {
            if(_startDate != null)
            {
               // The middle field goes straight into Calendar.set as its zero-based month, e.g. 0
               // means January.
               StringTokenizer dateTokenizer = new StringTokenizer(_startDate,
                     ".");
               Calendar startCalendar = Calendar.getInstance();
               startCalendar.set(Integer.parseInt(dateTokenizer.nextToken()),
                     Integer.parseInt(dateTokenizer.nextToken()), Integer
                           .parseInt(dateTokenizer.nextToken()));
               // The calendar keeps the time of day from its getInstance call, taken just before
               // the one it is compared with, so a start date of today is not "after" and is
               // ignored; only later days change the picker.
               if(startCalendar.after(Calendar.getInstance()))
               {
                  _dsp.setDate(df.format(startCalendar.getTime()));
                  _selectedDate = _dsp.getSelectedDate();
                  setDateLabel(_selectedDate);
               }
            }
            if(_initialRunData != null)
            {
               _dsp.setDate(_initialRunData.getChild("date").stringValue());
               _selectedDate = _dsp.getSelectedDate();
               setDateLabel(_selectedDate);
               _timeField
                     .setTime(_initialRunData.getChild("time").stringValue());
               String freq = _initialRunData.getChild("frequency")
                     .stringValue();
               if(freq.equals("Once"))
               {
                  _once.setSelected(true);
                  setEnabled(true);
               }
               else
               {
                  // Stored day numbers are 1-based (see getSelectedDays), so subtracting 1 gives
                  // check box indices, e.g. stored 2 becomes index 1, the second box; unused slots
                  // stay -1 and setSelectedDays skips them. The array holds at most seven entries.
                  ListElem daysList = (ListElem) _initialRunData
                        .getChild("days");
                  int[] days =
                        new int[] { -1, -1, -1, -1, -1, -1, -1 };
                  for(int i = 0; i < daysList.getNumChildren(); i++)
                  {
                     days[i] = daysList.getChild(i).intValue() - 1;
                  }
                  // The frequency is dotted: "Daily.3" sets the day spinner to 3, "Weekly.2" sets
                  // the week spinner to 2, and "Monthly.5.1" selects combo index 4 and sets the
                  // month spinner to 1. Each mode token consumes its own numbers, and any mode
                  // besides Daily and Weekly is read as Monthly.
                  StringTokenizer tokens = new StringTokenizer(freq, ".");
                  while(tokens.hasMoreTokens())
                  {
                     String freqMode = tokens.nextToken();
                     if(freqMode.equals("Daily"))
                     {
                        _daySpinner.setValue(new Integer(tokens.nextToken()));
                        _daily.setSelected(true);
                        setEnabled(true);
                     }
                     else if(freqMode.equals("Weekly"))
                     {
                        // setSelectedDays only checks boxes, so days checked by an earlier load
                        // stay checked.
                        _weeklyCheck.setSelectedDays(days);
                        _weekSpinner.setValue(new Integer(tokens.nextToken()));
                        _weekly.setSelected(true);
                        setEnabled(true);
                     }
                     else
                     {
                        // Monthly
                        _monthCombo.setSelectedIndex(new Integer(tokens.nextToken())
                              .intValue() - 1);
                        _monthSpinner.setValue(new Integer(tokens.nextToken()));
                        _monthlyCheck.setSelectedDays(days);
                        _monthly.setSelected(true);
                        setEnabled(true);
                     }
                  }
               }
            }
            // Reset so the event posted just below carries no DIRTY flag.
            _firstAction = true;
            generateEvent();
            // Listeners are added only after the values above are set, so those setValue and
            // setSelected calls do not run actionPerformed.
            if(!_listenersAdded)
            {
               _daySpinner.addActionListener(TimeSelectionPanel.this);
               _weekSpinner.addActionListener(TimeSelectionPanel.this);
               _monthSpinner.addActionListener(TimeSelectionPanel.this);
               _weeklyCheck.addActionListener(TimeSelectionPanel.this);
               _monthlyCheck.addActionListener(TimeSelectionPanel.this);
               _monthCombo.addActionListener(TimeSelectionPanel.this);
               _timeField.addActionListener(TimeSelectionPanel.this);
               _once.addActionListener(TimeSelectionPanel.this);
               _daily.addActionListener(TimeSelectionPanel.this);
               _weekly.addActionListener(TimeSelectionPanel.this);
               _monthly.addActionListener(TimeSelectionPanel.this);
               _listenersAdded = true;
            }
         }
      });
   }

   /**
    * Shows a MM/dd/yy date as localized text; if parsing fails the calendar keeps the current
    * moment, so the label shows today.
    */
   public void setDateLabel(String date)
   {
      Calendar calendar = Calendar.getInstance();
      try
      {
         calendar.setTime(_simpleDateFormat.parse(date));
      }
      catch (ParseException e) {}
      // Arguments follow the sizing loop's order: year, month name, day of month, weekday name.
      // The zero-based MONTH indexes MONTHS_OF_YEAR directly, and DAY_OF_WEEK runs 1 (Sunday) to
      // 7, so subtracting 1 makes Sunday index 0.
      _dateLabel.format("DateFormat", new Object[] { 
            String.valueOf(calendar.get(Calendar.YEAR)),
            _labels.getString(SchedulePage.MONTHS_OF_YEAR[calendar.get(Calendar.MONTH)]),
            String.valueOf(calendar.get(Calendar.DATE)),
            _labels.getString(SchedulePage.DAYS_OF_WEEK[calendar.get(Calendar.DAY_OF_WEEK) - 1])
      });
      // The label text changed, so relayout and redraw it.
      _dateLabel.revalidate();
      _dateLabel.repaint();
   }
   
   /**
    * A String is taken as a new start date and anything else is cast to MapElem, so null clears
    * the run data. The other field is kept, so run data loaded earlier still overrides a new start
    * date in initialize.
    */
   public void refresh(Object data)
   {
      if(data instanceof String)
      {
         _startDate = (String)data;
      }
      else
      {
         _initialRunData = (MapElem)data;
      }
      initialize();
   }
   
   /**
    * Disables only the mode-specific controls; the radios stay enabled so the user can switch
    * modes.
    */
   private void disableAll()
   {
      _daySpinner.setEnabled(false);
      _weekSpinner.setEnabled(false);
      _weeklyCheck.setEnabled(false);
      _monthSpinner.setEnabled(false);
      _monthCombo.setEnabled(false);
      _monthlyCheck.setEnabled(false);
   }

   /**
    * Posts a DIRTY event unless this is the first call after initialize, then one status event.
    * The status text is the date, time, a newline and the mode's label, e.g. date, space, time,
    * then the localized "Weekly". Weekly and monthly are INCOMPLETE until at least one day is
    * checked, and the final else also covers the case where no radio is selected.
    */
   private void generateEvent()
   {
      if(!_firstAction)
         eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);
      if(_once.isSelected())
      {
         eventOccurred(this, new String(_selectedDate + " " + _timeField.getTime() + "\n"
               + _labels.getString("Once")), MVEventListener.EVENT_COMPLETE);
      }
      else if(_daily.isSelected())
      {
         eventOccurred(this, new String(_selectedDate + " " + _timeField.getTime() + "\n"
               + _labels.getString("Daily")), MVEventListener.EVENT_COMPLETE);
      }
      else if(_weekly.isSelected())
      {
         int[] selected = _weeklyCheck.getSelectedDays();
         boolean valid = false;
         for(int i = 0; i < selected.length; i++)
         {
            if(selected[i] != -1)
            {
               valid = true;
               break;
            }
         }
         if(!valid)
         {
            eventOccurred(this, new String(_labels.getString("NotCompleted")),
                  MVEventListener.EVENT_INCOMPLETE);
         }
         else
         {
            eventOccurred(this, new String(_selectedDate + " " + _timeField.getTime()
                  + "\n" + _labels.getString("Weekly")),
                  MVEventListener.EVENT_COMPLETE);
         }
      }
      else
      {
         int[] selected = _monthlyCheck.getSelectedDays();
         boolean valid = false;
         for(int i = 0; i < selected.length; i++)
         {
            if(selected[i] != -1)
            {
               valid = true;
               break;
            }
         }
         if(!valid)
         {
            eventOccurred(this, new String(_labels.getString("NotCompleted")),
                  MVEventListener.EVENT_INCOMPLETE);
         }
         else
         {
            eventOccurred(this, new String(_selectedDate + " " + _timeField.getTime()
                  + "\n" + _labels.getString("Monthly")),
                  MVEventListener.EVENT_COMPLETE);
         }
      }
      // Every later call, whatever its source, posts the DIRTY event.
      _firstAction = false;
   }

   /**
    * Builds the map with keys date, time, frequency and days; its frequency string is the dotted
    * form that initialize parses, and days is empty for Once and Daily.
    */
   public Element getRunData()
   {
      MapElem runData = new MapElem();
      runData.addChild("date", new StringElem(_selectedDate));
      runData.addChild("time", new StringElem(_timeField.getTime()));
      if(_once.isSelected())
      {
         runData.addChild("frequency", new StringElem("Once"));
         runData.addChild("days", new ListElem());
      }
      else if(_daily.isSelected())
      {
         runData.addChild("frequency", new StringElem("Daily."
               + _daySpinner.getValue()));
         runData.addChild("days", new ListElem());
      }
      else if(_weekly.isSelected())
      {
         // Days are stored as the 1-based numbers from getSelectedDays, e.g. Monday and Wednesday
         // checked gives the list 2, 4.
         runData.addChild("frequency", new StringElem("Weekly."
               + _weekSpinner.getValue()));
         ListElem daysList = new ListElem();
         int[] selectedDays = _weeklyCheck.getSelectedDays();
         for(int i = 0; i < selectedDays.length; i++)
         {
            if(selectedDays[i] != -1)
            {
               daysList.add(new IntegerElem(new Integer(selectedDays[i])));
            }
         }
         runData.addChild("days", daysList);
      }
      else
      {
         // Ordinal index plus 1, then the month spinner, e.g. "Second" with spinner 3 gives
         // "Monthly.2.3".
         runData.addChild("frequency", new StringElem("Monthly."
               + (_monthCombo.getSelectedIndex() + 1) + "."
               + _monthSpinner.getValue()));
         ListElem daysList = new ListElem();
         int[] selectedDays = _monthlyCheck.getSelectedDays();
         for(int i = 0; i < selectedDays.length; i++)
         {
            if(selectedDays[i] != -1)
            {
               daysList.add(new IntegerElem(new Integer(selectedDays[i])));
            }
         }
         runData.addChild("days", daysList);
      }
      return runData;
   }

   /**
    * Applies the same rule as generateEvent: once and daily are always complete, while weekly and
    * monthly need at least one checked day.
    */
   public boolean isComplete()
   {
      if(_once.isSelected()) return true;
      else if(_daily.isSelected()) return true;
      else if(_weekly.isSelected())
      {
         int[] selected = _weeklyCheck.getSelectedDays();
         boolean valid = false;
         for(int i = 0; i < selected.length; i++)
         {
            if(selected[i] != -1)
            {
               valid = true;
               break;
            }
         }
         return valid;
      }
      else
      {
         int[] selected = _monthlyCheck.getSelectedDays();
         boolean valid = false;
         for(int i = 0; i < selected.length; i++)
         {
            if(selected[i] != -1)
            {
               valid = true;
               break;
            }
         }
         return valid;
      }
   }


   /**
    * Seven check boxes, Sunday through Saturday, in a 2 by 4 grid. Each box's action is passed
    * unchanged to the registered listeners, so the event's source stays the check box and
    * TimeSelectionPanel.actionPerformed only posts events for it.
    */
   class DaysSelectionPanel extends JPanel implements ActionListener
   {
      String[]         _daysOfWeek = new String[] { VisualProxy._labels.getString("Sun"),
            VisualProxy._labels.getString("Mon"), VisualProxy._labels.getString("Tue"),
            VisualProxy._labels.getString("Wed"), VisualProxy._labels.getString("Thu"),
            VisualProxy._labels.getString("Fri"), VisualProxy._labels.getString("Sat") };
      JCheckBox[]      _days = new JCheckBox[7];
      List             _listeners = new LinkedList();
      
      AccessibleContext _accessibleContext;
      
      public DaysSelectionPanel()
      {
         setLayout(new GridLayout(2, 4));
         for(int i = 0; i < 7; i++)
         {
            _days[i] = new JCheckBox(_daysOfWeek[i]);
            _days[i].setOpaque(false);
            _days[i].addActionListener(this);
            add(_days[i]);
         }
      }

      /**
       * Packs the 1-based numbers of the checked days at the front and pads with -1, e.g. Monday
       * and Thursday checked gives 2, 5, -1, -1, -1, -1, -1.
       */
      public int[] getSelectedDays()
      {
         int[] selectedDays =
               new int[] { -1, -1, -1, -1, -1, -1, -1 };
         for(int i = 0, j = 0; i < 7; i++)
         {
            if(_days[i].isSelected())
            {
               selectedDays[j] = i + 1;
               j++;
            }
         }
         return selectedDays;
      }

      /**
       * Takes 0-based box indices, unlike the 1-based numbers getSelectedDays returns, and only
       * checks boxes, never clearing them; -1 entries are skipped.
       */
      public void setSelectedDays(int[] selectedDays)
      {
         for(int i = 0; i < selectedDays.length; i++)
         {
            if(selectedDays[i] != -1) _days[selectedDays[i]].setSelected(true);
         }
      }
      
      /**
       * Created lazily as the subclass below, so a name set through this context also names each
       * check box.
       */
      public AccessibleContext getAccessibleContext()
      {
         if(_accessibleContext == null)
         {
            _accessibleContext = new AccessibleDaysSelectionPanel();
         }
         return _accessibleContext;
      }

      public void addActionListener(ActionListener l)
      {
         _listeners.add(l);
      }

      public void removeActionListener(ActionListener l)
      {
         _listeners.remove(l);
      }

      /**
       * Relays each check box action, in registration order, to every listener added through
       * addActionListener.
       */
      public void actionPerformed(ActionEvent e)
      {
         Iterator i = _listeners.iterator();
         while(i.hasNext())
         {
            ActionListener al = (ActionListener) i.next();
            al.actionPerformed(e);
         }
      }

      /**
       * Toggles only the check boxes; the panel's own enabled flag is left alone.
       */
      public void setEnabled(boolean b)
      {
         for(int i = 0; i < _days.length; i++)
         {
            _days[i].setEnabled(b);
         }
      }
      
      protected class AccessibleDaysSelectionPanel extends AccessibleJPanel
      {
         protected AccessibleDaysSelectionPanel()
         {
            super();
         }
         
         /**
          * Each box is named "<panel name>-<box text>", e.g. "WeeklyCheck-" followed by the Monday
          * label; the boxes already exist when the outer constructor sets the name.
          */
         public void setAccessibleName(String s)
         {
            super.setAccessibleName(s);
            for(int i = 0; i < _days.length; i++)
            {
               _days[i].getAccessibleContext().setAccessibleName(s + "-" + _days[i].getText());
            }
         }
      }
   }
}
