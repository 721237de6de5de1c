/*
 * Shows a six-week month calendar that tints each day cell when a schedule, fetched through the
 * conduit, has an event on that day, and reports the chosen day to the MVPanel event handling. The
 * constructor builds the month header, the weekday header and the legend, then calls
 * updateCurrentDisplay. That method fills a 6x7 grid with CalendarCell toggle buttons, starting at
 * the week that holds the first of the displayed month. Dates travel as "year.month.day" strings
 * with the zero-based Calendar month. _currentDate holds the selected date and _displayedCalendar
 * the month on view, and the inner cells read both. initialize, run directly or through refresh,
 * loads _schedule and recolors every cell; each cell picks its color by calling
 * getScheduledEvents.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScheduleCalendar extends MVPanel {
	private static final Log LOG = LogFactory.getLog(ScheduleCalendar.class);
	/**
	 * Keys looked up in _labels by Calendar.MONTH index 0 to 11, so their order must follow the
	 * Calendar month constants; the result fills the MonthAndYear message.
	 */
	static String[] _months = { "January",
								"February",
								"March",
								"April",
								"May",
								"June",
								"July",
								"August",
								"September",
								"October",
								"November",
								"December",
								};

	static ImageIcon BACKWARD_ICON;
	static ImageIcon FORWARD_ICON;
	static ImageIcon YELLOW_ICON;
	static ImageIcon WHITE_ICON;
	static Font BOLD_FONT = FontFactory.getInstance().getFont(
			UIManager.getFont("Label.font").getName(), Font.BOLD, 12);

	static {
		// Runs once per class; if any image fails to load, that icon and the ones after it stay
		// null and only a message is printed.
		try {
			BACKWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/back.gif"));
			FORWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/next.gif"));
			YELLOW_ICON = new ImageIcon(ImageLoader.getImage("/graphics/yellowlegend.gif"));
			WHITE_ICON = new ImageIcon(ImageLoader.getImage("/graphics/whitelegend.gif"));
		} catch (IOException ex) {
			System.err.println("Error loading Scheduling icons: " + ex.getMessage());
		}
	}

	/**
	 * After each updateCurrentDisplay this holds exactly 42 CalendarCell children; eventOccurred
	 * and initialize cast every child to CalendarCell, so nothing else may be added to it.
	 */
	JPanel	_cellPanel			= new JPanel();
	MVPButton _previousButton;
	MVPButton _nextButton;
	JLabel	_currentMonth		= new JLabel("", JLabel.CENTER);
	/**
	 * Only its YEAR and MONTH are read when drawing; Calendar.add clamps the day when the month is
	 * stepped.
	 */
	Calendar		_displayedCalendar	= Calendar.getInstance();
	// "year.month.day" of the selected date
	String			_currentDate		= "";
	// ItemList(SchedulerEvent)
	Element			_schedule			= new ListElem();


	// Init
	public ScheduleCalendar(OutputConduit conduit) {
		super(conduit);

		// Init GUI

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Color.white);

		// The arrow buttons move the displayed month by one and redraw the grid, but leave
		// _currentDate unchanged.
		_previousButton = new MVPButton(BACKWARD_ICON, "PreviousMonth");
		_previousButton.setBorder(null);
		_previousButton.setOpaque(false);
		_previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPrevious();
			}
		});
		_nextButton = new MVPButton(FORWARD_ICON, "NextMonth");
		_nextButton.setBorder(null);
		_nextButton.setOpaque(false);
		_nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onNext();
			}
		});
		JPanel currentMonthPanel = new JPanel(new BorderLayout());
		// 175 pixels matches the seven 25-pixel weekday columns below.
		currentMonthPanel.setPreferredSize(new Dimension(175, 22));
		currentMonthPanel.setMinimumSize(new Dimension(175, 22));
		currentMonthPanel.setBackground(Color.white);
		currentMonthPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		currentMonthPanel.add(_previousButton, BorderLayout.WEST);
		currentMonthPanel.add(_currentMonth, BorderLayout.CENTER);
		currentMonthPanel.add(_nextButton, BorderLayout.EAST);
		String[] dateStrings = { 
			"Sun1", 
			"Mon1", 
			"Tue1", 
			"Wed1", 
			"Thu1", 
			"Fri1", 
			"Sat1", 
		};

		JPanel datePanel = new JPanel(new GridLayout(1, 7));

		// Start the weekday header at the locale's first day of the week
		int j = _displayedCalendar.getFirstDayOfWeek();

		for (int i = 0; i <= 6; i++) {

			// Rotates the labels so column 0 is the first day of the week: j is a Calendar day
			// constant starting at 1, so i - 1 + j indexes dateStrings and wraps past 6. With j =
			// 2, column 6 gives 7, which wraps to 0.
			int dayIndex = ((i - 1 + j > 6) ? (i - 1 + j - 7) : (i - 1 + j));
			MVPLabel labelOfDateString = new MVPLabel(dateStrings[dayIndex], JLabel.CENTER);

			labelOfDateString.setMinimumSize(new Dimension(25, 22));
			labelOfDateString.setPreferredSize(new Dimension(25, 22));
			labelOfDateString.setFont(BOLD_FONT);
			labelOfDateString.setBorder(BorderFactory.createLineBorder(Color.lightGray));
			labelOfDateString.setOpaque(true);
			labelOfDateString.setBackground(new Color(152, 178, 244));
			labelOfDateString.setForeground(Color.white);

			datePanel.add(labelOfDateString);
		}
		// Six rows always cover a month: 31 days plus at most six lead-in days from the previous
		// month need 37 cells.
		_cellPanel.setLayout(new GridLayout(6, 7));

		add(currentMonthPanel);
		add(datePanel);
		add(_cellPanel);

		add(Box.createVerticalStrut(10));

		// legend panel
		JPanel legendPanel = new JPanel(new GridBagLayout());
		legendPanel.setBorder(null);
		legendPanel.setOpaque(false);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		legendPanel.add(new MVPLabel("EventsScheduled", YELLOW_ICON, JLabel.LEFT), c);
		c.weighty = 1.0;
		c.gridy++;
		legendPanel.add(new MVPLabel("NoEventsScheduled", WHITE_ICON, JLabel.LEFT), c);

		// Pinned to the weekday header's width so the legend lines up under the grid in the
		// vertical BoxLayout.
		legendPanel.setPreferredSize(new Dimension(datePanel.getPreferredSize().width, legendPanel.getPreferredSize().height));
		legendPanel.setMaximumSize(new Dimension(datePanel.getPreferredSize().width, legendPanel.getPreferredSize().height));
		add(legendPanel);

		// Starts with today selected, in the same format CalendarCell builds, so the first
		// updateCurrentDisplay marks today's cell.
		_currentDate = _displayedCalendar.get(Calendar.YEAR) + "."
				+ _displayedCalendar.get(Calendar.MONTH) + "."
				+ _displayedCalendar.get(Calendar.DAY_OF_MONTH);
		updateCurrentDisplay();
	}

	// Events
	public boolean eventOccurred(Object src, Object information, int event) {

		// Cell selected...
		if (super.eventOccurred(src, information, event)) {
			// For EVENT_SELECTION the string needs at least year and month tokens; otherwise
			// nextToken or parseInt below throws.
			_currentDate = (String)information;

				// Event 0 is a cell click, or a date chosen elsewhere, carrying its "year.month.day"
				// string. A double-click sends event 1 with an empty string, which also replaces
				// _currentDate above.
				if (event == MVEventListener.EVENT_SELECTION) {
					StringTokenizer dateTokenizer = new StringTokenizer(_currentDate, ".");
					int year = Integer.parseInt(dateTokenizer.nextToken());
					int month = Integer.parseInt(dateTokenizer.nextToken());
					if ((_displayedCalendar.get(Calendar.YEAR) != year) || (_displayedCalendar.get(Calendar.MONTH) != month)) {
						// Jumps to day 1 of the chosen month and rebuilds, so a date outside the
						// visible month comes into view; a date already shown skips the rebuild.
						_displayedCalendar.set(year, month, 1);
						updateCurrentDisplay();
					}

					// Select the cell of the current date
					for (int i = 0; i < _cellPanel.getComponentCount(); i++) {
						((CalendarCell) _cellPanel.getComponent(i)).updateSelection();
					}
				}

			return true;
		} else {
			return false;
		}
	}

	// Operations
	public void initialize() {
		// Initialize the schedule

		try {
			// Replaces the whole _schedule, then recolors the cells inside invokeLater so the
			// Swing components change only on the event thread.
			_schedule = _conduit.callMethod("serviceManager", "ListSchedule");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (int i = 0; i < _cellPanel.getComponentCount(); i++) {
						((CalendarCell) _cellPanel.getComponent(i)).updateSchedule();
					}
					_cellPanel.repaint();
				}
			});
		} catch (MethodException ex) {
			// Disable the calendar
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// On failure the previous _schedule is kept and the panel is disabled, also on
					// the event thread.
					setEnabled(false);
				}
			});
		}
	}

	public void refresh() {
		// Hands initialize to the conduit as posted work rather than running it on the caller's
		// thread.
		_conduit.post(new Runnable() {
			public void run() {
				initialize();
			}
		});
	}

	protected void onNext() {
		// Calendar.add carries into the year, so stepping past December shows January of the next
		// year.
		_displayedCalendar.add(Calendar.MONTH, 1);
		updateCurrentDisplay();
	}

	protected void onPrevious() {
		_displayedCalendar.add(Calendar.MONTH, -1);
		updateCurrentDisplay();
	}

	protected void updateCurrentDisplay() {
		_cellPanel.removeAll();
		// A new group for each rebuild makes the fresh cells mutually exclusive, so selecting one
		// cell clears the previously selected one.
		ButtonGroup cellGroup = new ButtonGroup();
		// set(y, m, d) changes only the date fields, so displayDate keeps the current time of day.
		Calendar	displayDate = Calendar.getInstance();

		displayDate.set(_displayedCalendar.get(Calendar.YEAR), _displayedCalendar
				.get(Calendar.MONTH), 1);

		Object[] objs = {Integer.toString(_displayedCalendar.get(Calendar.YEAR)),
				_labels.getString(_months[_displayedCalendar.get(Calendar.MONTH)])};
		_currentMonth.setText(MessageFormat.format(_labels.getString("MonthAndYear"), objs));

		// Find the beginning point of the calendar
		while (displayDate.get(Calendar.DAY_OF_WEEK) != displayDate
				.getFirstDayOfWeek()) {
			// Steps back to the first day of the week so the grid starts under the first header
			// column; if the 1st is already that day, no cells come from the previous month.
			displayDate.add(Calendar.DAY_OF_MONTH, -1);
		}

		// Add the buttons
		for (int i = 0; i < 42; i++) {
			// Each cell turns the date into its own string in its constructor, so advancing
			// displayDate afterwards does not change cells already made.
			CalendarCell tmpCell = new CalendarCell(displayDate);
			cellGroup.add(tmpCell);
			// A selected date outside the 42 days shown leaves every cell unselected.
			tmpCell.updateSelection();
			_cellPanel.add(tmpCell);

			displayDate.add(Calendar.DAY_OF_MONTH, 1);
		}
		revalidate();
		repaint();
	}



	// *** Static ***
	// Returns ItemList(SchedulerEvent)
	protected static LinkedList getScheduledEvents(String dateString, Element schedule) {
		// Collects each event in schedule, a ListElem of MapElem entries, that falls on
		// dateString.
		LinkedList result = new LinkedList();
		StringTokenizer dateTokenizer = new StringTokenizer(dateString, ".");

		// int[] -> Date
		Calendar evaluateDate = Calendar.getInstance();

		// The evaluated day at midnight, with the month zero-based as in the cell strings.
		evaluateDate.set(Integer.parseInt(dateTokenizer.nextToken()),
				Integer.parseInt(dateTokenizer.nextToken()), Integer
				.parseInt(dateTokenizer.nextToken()), 0, 0, 0);
		evaluateDate.set(Calendar.MILLISECOND, 0);
		int		currentMonth	= evaluateDate.get(Calendar.MONTH);
		int		currentYear		= evaluateDate.get(Calendar.YEAR);
		// Date -> long
		long	currentTime		= evaluateDate.getTime().getTime();
		// --- shift the currentTime if DST and current month include DST (April - October)
		if (TimeZone.getDefault().useDaylightTime() && (currentMonth > 2) && (currentMonth < 10)) {
			// Months 3 to 9 are April to October. A gap of ten days back across the clock change
			// is 10 days minus 1 hour, which divides to 9 without this hour and to 10 with it;
			// when both dates are in summer time, the gap is 10 days plus 1 hour, which still
			// divides to 10.
			currentTime += 1 * 60 * 60 * 1000;
		}
		// eventDateString is parsed with this same US short format and dummy is formatted with it,
		// so Once events match by identical text.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
		String dummy = dateFormat.format(evaluateDate.getTime());

		for (int i = 0; i < ((ListElem) schedule).getNumChildren(); i++) {
			// Eliminate the persistence save events
			MapElem event = (MapElem)schedule.getChild(i);

			if (!event.getChild("service").stringValue().equals("Persistence")) {
				MapElem scheduleElem = (MapElem)event.getChild("schedule");
				// Either "Once" or dot-separated: Daily with an optional day count, Weekly.n, or
				// any other leading token followed by week.n for the monthly form.
				String scheduleString = scheduleElem.getChild("frequency").stringValue();
				String eventDateString = scheduleElem.getChild("date").stringValue();

				// Date
				Calendar eventDate = Calendar.getInstance();

				try {
					eventDate.setTime(dateFormat.parse(eventDateString));
				} catch (ParseException pe) {
					// keeps today's date
				}
				eventDate.set(Calendar.HOUR_OF_DAY, 0);
				eventDate.set(Calendar.MINUTE, 0);
				eventDate.set(Calendar.SECOND, 0);
				eventDate.set(Calendar.MILLISECOND, 0);
				// long
				long	eventTime	= eventDate.getTime().getTime();
				int		eventDay	= eventDate.get(Calendar.DAY_OF_WEEK);
				int		eventMonth	= eventDate.get(Calendar.MONTH);
				int		eventYear	= eventDate.get(Calendar.YEAR);

				// days since the event date, -1 if the event date is later
				int		timeDifference	= -1;

				if (eventTime <= currentTime) {
					// Whole days from the event date to the evaluated date; -1 marks a date before
					// the event.
					timeDifference = (int)((currentTime - eventTime) / (24 * 60 * 60 * 1000));
				}

				if (scheduleString.equals("Once")) {
					// a one-time event is added only on its own date
					if (dummy.equals(eventDateString)) {
						result.add(event);
					}
				} else {
					StringTokenizer scheduleStringizer = new StringTokenizer(scheduleString, ".");
					String scheduleType = scheduleStringizer.nextToken();

					if (scheduleType.equals("Daily")) {
						int frequency = 0;

						try {
							frequency = Integer.parseInt(scheduleStringizer.nextToken());
							// Every n-th day counting from the event date itself: n = 3 matches
							// day differences 0, 3 and 6.
							if ((timeDifference != -1) && (timeDifference % frequency == 0)) {
								result.add(event);
							}
						} catch (NoSuchElementException nsee) {
							// A bare Daily with no number matches every evaluated date, even ones
							// before the event date.
							result.add(event);
						}
					} else if (scheduleType.equals("Weekly")) {
						int frequency = Integer.parseInt(scheduleStringizer.nextToken());
						ListElem days = (ListElem)scheduleElem.getChild("days");

						// Check through each day to see if it's valid
						for (int j = 0; j < days.getNumChildren(); j++) {
							int dayConstant = days.getChild(j).intValue();

							// Periods start on the event's weekday and span frequency*7 days. With
							// an event on Tuesday (3), frequency 2 and Sunday (1) listed, -2 wraps
							// to 12, so Sundays 12 and 26 days after the event match. A
							// timeDifference of -1 leaves a remainder of -1 and never matches.
							if (dayConstant - eventDay >= 0) {
								// We're okay within this week
								if (timeDifference % (frequency * 7) == dayConstant - eventDay) {
									result.add(event);
								}
							} else {
								// breaks over week barrier
								if (timeDifference % (frequency * 7) == (dayConstant - eventDay) + (frequency * 7)) {
									result.add(event);
								}
							}
						}
					} else {
						int offset = -1;

						if (currentYear - eventYear >= 1) {
							// Months from the event month to the evaluated month, equal to 12 *
							// yearDiff + currentMonth - eventMonth. An eventMonth of 10 and a
							// currentMonth of 1 a year later give 11 - 10 + 0 + 1 + 1 = 3. Dates
							// before the event date (timeDifference -1) do not match, as in the
							// daily and weekly branches.
							offset = 11 - eventMonth + 12 * (currentYear - eventYear - 1) + currentMonth + 1;
						} else if (currentYear - eventYear == 0) {
							// Offset within the same year; an evaluated year before the event year
							// keeps -1, but such dates also have timeDifference -1 and fail the
							// check below.
							offset = currentMonth - eventMonth;
						}

						int weekNumber = Integer.parseInt(scheduleStringizer.nextToken());
						int frequency = Integer.parseInt(scheduleStringizer.nextToken());
						ListElem days = (ListElem)scheduleElem.getChild("days");
	 					if (timeDifference != -1) {
							// Every frequency-th month from the event month: with event month 10
							// and frequency 3, offsets 3, 6 and 9 match months 1, 4 and 7 of the
							// next year.
							if (offset % frequency == 0) {
								if (weekNumber == 5) {
									// Week 5 means the last seven days of the month: in a 30-day
									// month, day 24 leaves 6 days and matches, while day 23 leaves
									// 7 and does not.
									if ((getNumDays(evaluateDate.get(Calendar.YEAR), evaluateDate.get(Calendar.MONTH)) - evaluateDate.get(Calendar.DAY_OF_MONTH)) < 7) {
										// Check each day to see if it's valid
										for (int j = 0; j < days.getNumChildren(); j++) {
											if (evaluateDate.get(Calendar.DAY_OF_WEEK) == days.getChild(j).intValue()) {
												result.add(event);
											}
										}
									}
								} else if (evaluateDate.get(Calendar.DAY_OF_WEEK_IN_MONTH) == weekNumber) {
									// Check each day to see if it's valid
									for (int j = 0; j < days.getNumChildren(); j++) {
										// DAY_OF_WEEK_IN_MONTH counts days 1 to 7 as 1 and days 8
										// to 14 as 2, so weekNumber 2 with Monday listed hits the
										// second Monday.
										if (evaluateDate.get(Calendar.DAY_OF_WEEK) == days.getChild(j).intValue()) {
											result.add(event);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * One toggle button per grid day, keyed by its date string; it reads the outer
	 * _displayedCalendar, _currentDate and _schedule, so its color and selection follow whatever
	 * those hold when it is built or refreshed.
	 */
	class CalendarCell extends JToggleButton {
		/* remember the date */
		String _date;

		// Init
		protected CalendarCell(Calendar date) {
			setPreferredSize(new Dimension(25, 22));
			setMinimumSize(new Dimension(25, 22));
			setOpaque(true);
			setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
			// The month is stored zero-based, so a March day holds 2, matching _currentDate and
			// the strings that getScheduledEvents parses.
			_date = String.valueOf(date.get(Calendar.YEAR)) + "."
					+ String.valueOf(date.get(Calendar.MONTH)) + "."
					+ String.valueOf(date.get(Calendar.DAY_OF_MONTH));
			setText(String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
			// Days from the neighbouring months are drawn grey; comparing only the month number is
			// enough, because 42 consecutive days never reach the same month number again.
			setForeground((date.get(Calendar.MONTH) == _displayedCalendar.get(Calendar.MONTH)) ? Color.black : Color.gray);

			Calendar today = Calendar.getInstance();
			if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
				date.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
				date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
				// Today!  Bolden it!
				LOG.debug("Boldening today!");
				setFont(BOLD_FONT);
			}

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A click sends a copy of the cell's date through the outer eventOccurred,
					// which records it and may change the displayed month.
					eventOccurred(ScheduleCalendar.this, new String(_date), MVEventListener.EVENT_SELECTION);
				}
			});
			addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent m) {
					// Popup-trigger releases are ignored so that a context click is not taken as
					// an open request.
					if (!m.isPopupTrigger() && (m.getClickCount() == 2)) {
						// double-click on a date
						eventOccurred(ScheduleCalendar.this, new String(), MVEventListener.EVENT_OPEN);
					}
				}
			});
			addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// The ButtonGroup clears the previously selected cell, which fires this
					// listener on that cell too and restores its grey border.
					setBorder((isSelected()) ? BorderFactory.createLineBorder(Color.blue, 2) : BorderFactory.createLineBorder(Color.lightGray, 1));
				}
			});
			// Before initialize has run, _schedule is an empty list, so every cell starts white.
			updateSchedule();
		}

		// Operations
		protected void updateSchedule() {
			// Pale yellow matches the events-scheduled legend; each cell scans the whole schedule
			// once.
			setBackground((getScheduledEvents(_date, _schedule).size() > 0) ? new Color(255, 255, 192) : Color.white);
		}

		protected void updateSelection() {
			if (_currentDate.equals(_date)) {
				// Only ever selects; a cell is deselected when the ButtonGroup selects another.
				setSelected(true);
			}
		}
	}
	// *** Static ***
	public static int getNumDays(int year, int month) {
		// Counts days forward from day 1 until the month changes: month 1 of a leap year reaches
		// March after 29 steps. For month 11 the test against 12 never holds, so the 31-step cap
		// gives December's 31.
		int days = 0;
		GregorianCalendar gCal = new GregorianCalendar(year, month, 1);
		for (int i = 0; i < 31; i++) {
			gCal.add(Calendar.DAY_OF_MONTH, 1);
			days++;
			if (gCal.get(Calendar.MONTH) == (month + 1))   // the next month
				break;
		}
		return days;
	}
}
