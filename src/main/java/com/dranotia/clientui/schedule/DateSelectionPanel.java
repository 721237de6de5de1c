package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ImageLoader;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Class to provide user with a set of controls that will allow them to choose the date for which to 
 * display the schedules.
 */
public class DateSelectionPanel extends MVPanel
{
    /**
     * Loaded once and shared by every panel; if loading fails these stay null and the buttons are
     * built without icons.
     */
    static ImageIcon BACKWARD_ICON;
    static ImageIcon FORWARD_ICON;

    static
    {
        try 
        {
            BACKWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/back.gif"));
            FORWARD_ICON = new ImageIcon(ImageLoader.getImage("/graphics/next.gif"));
        } 
        catch (IOException e) 
        {
            System.err.println("Error loading MarkVisionToolbar icons: " + e.getMessage());
        }
    }

    JLabel _dateLabel = new JLabel("", SwingConstants.CENTER);
    JButton _previousButton;
    JButton _nextButton;
    Calendar _current = Calendar.getInstance();
	/**
	 * Constructor 
	 * @param conduit conduit used by the panel
	 */
	public DateSelectionPanel(OutputConduit conduit)
	{
		super(conduit);

		setLayout(new FlowLayout(FlowLayout.LEFT));
		setBorder(BorderFactory.createEmptyBorder());

		_previousButton = new JButton(BACKWARD_ICON);
		_previousButton.getAccessibleContext().setAccessibleName("PreviousDateButton");
		_previousButton.setBorder(null);
		_previousButton.setOpaque(false);
		_previousButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPrevious();
			}
		});
		add(_previousButton);
		
		_dateLabel.setBorder(null);
		Dimension size = new Dimension();
		// Measures the label with every month and weekday name, using "9999" and "99" as the
		// widest year and day, so the label is sized once and does not resize as the user steps
		// through dates.
		for(int month=0;month<SchedulePage.MONTHS_OF_YEAR.length;month++)
		{
		    for(int day=0;day<SchedulePage.DAYS_OF_WEEK.length;day++)
		    {
		        _dateLabel.setText(MessageFormat.format(_labels.getString("DateFormat"), 			
		            "9999", _labels.getString(SchedulePage.MONTHS_OF_YEAR[month]),
		            "99", _labels.getString(SchedulePage.DAYS_OF_WEEK[day])));
		        Dimension sizeI = _dateLabel.getPreferredSize();
		        size.width = size.width < sizeI.width ? sizeI.width : size.width;
		        size.height = size.height < sizeI.height ? sizeI.height : size.height;
		    }
		}
		// Adds 20 pixels of slack beyond the widest measured text.
		size.width += 20;
		_dateLabel.setPreferredSize(size);
		_dateLabel.setMinimumSize(size);
		add(_dateLabel);

		_nextButton = new JButton(FORWARD_ICON);
		_nextButton.getAccessibleContext().setAccessibleName("NextDateButton");
		_nextButton.setBorder(null);
		_nextButton.setOpaque(false);
		_nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onNext();
			}
		});
		add(_nextButton);
		
		// Shows the starting date, which is the time the panel was created, from
		// Calendar.getInstance().
		updateCurrentDisplay();
	}

	/**
	 * Called when an event occurs on the component.
	 * @param source  The source of the event, normally "this", but may be another component.
	 * @param value   The value of the event.
	 *                If this event is a:
	 *                1.) value change, this will be the new value.
	 *                2.) action, this will be a String description of the action.
	 * @param type    The type of event.
	 * 
	 * @return  True if the event is to be consumed, False otherwise.
	 */
	public boolean eventOccurred(Object source, Object value, int type)
	{
		if (super.eventOccurred(source, value, type))
		{
			if (type == MVEventListener.EVENT_SELECTION)
			{
			    // Expects "year.month.day" with a zero-based month, as Calendar.MONTH gives, so
			    // January is 0; a malformed string throws before the calendar changes.
			    StringTokenizer tokenizer = new StringTokenizer((String)value, ".");
			    _current.set(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()));
			    updateCurrentDisplay();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Gives the date back to the model for the next day
	 */
	protected void onNext()
	{
	    // Calendar.add carries across month and year ends, e.g. day 31 of month 0 plus one gives
	    // day 1 of month 1.
	    _current.add(Calendar.DATE, 1);
	    // Goes through eventOccurred so the date and label change only when the superclass accepts
	    // the event.
	    eventOccurred(this, "" + _current.get(Calendar.YEAR) + "." + _current.get(Calendar.MONTH) + "." + _current.get(Calendar.DATE), MVEventListener.EVENT_SELECTION);
	}

	/**
	 * Gives the date back to the model for the previous day
	 */
	protected void onPrevious()
	{
	    _current.add(Calendar.DATE, -1);
	    eventOccurred(this, "" + _current.get(Calendar.YEAR) + "." + _current.get(Calendar.MONTH) + "." + _current.get(Calendar.DATE), MVEventListener.EVENT_SELECTION);
	}

	/**
	 * Updates the view of the current date
	 */
	protected void updateCurrentDisplay()
	{
        _dateLabel.setText(MessageFormat.format(_labels.getString("DateFormat"), String.valueOf(_current.get(Calendar.YEAR)), 			
                _labels.getString(SchedulePage.MONTHS_OF_YEAR[_current.get(Calendar.MONTH)]),
                String.valueOf(_current.get(Calendar.DATE)), _labels.getString(SchedulePage.DAYS_OF_WEEK[_current.get(Calendar.DAY_OF_WEEK)-1])));	    
	}
}
