package com.dranotia.util;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * 
 * A spinner to hold a Time.
 * 
 */ 
public class MVPTimeSpinner extends JSpinner implements DocumentListener
{
    /**
     * The model's calendar field decides which part of the time the spinner arrows step.
     */
    protected SpinnerDateModel _timeModel;
    protected JTextField _timeField;
    protected List _listeners = new LinkedList();
    protected int _position         = 0;
    /**
     * Stays -1 until the caret is first placed. After that it is always HOUR, MINUTE or AM_PM.
     */
    protected int _currentCalendarField = -1;
 
    public MVPTimeSpinner() throws BadLocationException
    {
        // Set time model
        _timeModel = new SpinnerDateModel();
        setModel(_timeModel);
        
        // Create a SpinnerDateEditor and setup time field
        setEditor(new JSpinner.DateEditor(this, "hh:mm aa"));
        // The text field exists only after setEditor. The document swap and the listeners below
        // all target it.
        _timeField = ((JSpinner.DateEditor)getEditor()).getTextField();
        Insets insets = new Insets(0, 5, 0, 5);
        _timeField.setMargin(insets);
        _timeField.setHorizontalAlignment(JTextField.RIGHT);
        _timeField.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 3));
        setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
        
        // Keep the model's calendar field in step with the caret
        // position while the text is edited.
        _timeField.setDocument(new PlainDocument()
        {
            @Override
            public void insertString(int offset, String s, AttributeSet attributeSet) throws
                BadLocationException
            {
                /*
                  Reapply the current calendar field after the insert
                  when the resulting text is not empty.
                */
                String prevContent = getText(0, offset);
                String postContent = getText(offset, getLength() - offset);
                String testStr = prevContent + s + postContent;
                
                // The length test only decides whether the calendar field is reapplied. The text
                // is inserted either way.
                if(testStr.length() > 0)
                {
                    super.insertString(offset, s, attributeSet);
                    if(_currentCalendarField != -1)
                    {
                        _timeModel.setCalendarField(_currentCalendarField);
                    }
                }
                else
                {
                    super.insertString(offset, s, attributeSet);
                }
            }
        });
        _timeField.addFocusListener(new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                // The caret is read on focus, on mouse release and on Left/Right key release to
                // choose the field to step.
                _position = _timeField.getCaretPosition();
                changeCalendarField();
            }
            
            public void focusLost(FocusEvent e) {}
        });
        _timeField.addMouseListener(new MouseAdapter()
        {
            public void mouseReleased(MouseEvent e)
            {
                _position = _timeField.getCaretPosition();
                changeCalendarField();
            }
        });
        // The binding is on key release (true), so the caret has already moved when it is read.
        _timeField.registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                _position = _timeField.getCaretPosition();
                changeCalendarField();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0, true),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        _timeField.registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                _position = _timeField.getCaretPosition();
                changeCalendarField();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0, true),JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Added after the document swap. A listener added earlier would stay on the replaced
        // document.
        _timeField.getDocument().addDocumentListener(this);
        
        // Set the initial time and fire state change
        setValue(new Date());
        fireStateChanged();
    }
    
    /**
     * Adds an <code>ActionListener</code> to the MVPTimeSpinner.
     * @param l    the <code>ActionListener</code> to be added
     */
    public void addActionListener(ActionListener l)
    {
        _listeners.add(l);
    }
    
    /**
     * Removes an <code>ActionListener</code> from the MVPTimeSpinner.
     * @param l    the <code>ActionListener</code> to be removed
     */
    public void removeActionListener(ActionListener l)
    {
        _listeners.remove(l);
    }
    

    public void changedUpdate(DocumentEvent e)
    {
        insertUpdate(e);
    }
    
    /*
      Ensure the date is valid and update all listeners.
    */
    public void insertUpdate(DocumentEvent e)
    {
        // Deferred because setTime can make the editor rewrite the text, and a document cannot be
        // changed from inside its own listener callback.
        Runnable updater = new Runnable()
        {
            public void run()
            {
                String text = _timeField.getText();

                // The model is set only when the text parses to a different time. Listeners are
                // notified on every edit either way.
                if (!compareTime(getTime(),text))
                {
                    setTime(text);
                }

                Iterator iter = _listeners.iterator();

                while (iter.hasNext())
                {
                    ActionListener listener = (ActionListener)iter.next();
                    // The event source is the spinner, and the command string
                    // is empty.
                    listener.actionPerformed(new ActionEvent(MVPTimeSpinner.this, 0,
                                                             new String()));
                }
            }
        };

        SwingUtilities.invokeLater(updater);
    }

    public void removeUpdate(DocumentEvent e)
    {
        insertUpdate(e);
    }

    /*
      Return the value of the displayed time in the short US time format.
    */
    public String getTime()
    {
        Date modelDate = (Date)_timeModel.getValue();
        String time = "";
        
        // The US SHORT format gives text such as "9:30 PM", while the editor shows "09:30 PM".
        // That is why times are compared by parsing, not as strings.
        DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
        
        time += timeFormatter.format(modelDate);
        
        return time;
    }
    
    /*
      Set the displayed time to the correct value
    */
    public void setTime(String time)
    {
        Calendar cal = Calendar.getInstance(Locale.US);
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
        
        try
        {
            // The parse yields only a time of day, so the model's day part is replaced too.
            // Unparsable text leaves the model untouched.
            cal.setTime(df.parse(time));
            boolean changed = !compareTime(getTime(), time);
            // Model listeners, including the editor's, are detached so setting the value does not
            // rewrite the text being typed.
            ChangeListener[] changeListener = _timeModel.getChangeListeners();
            int i;
            
            for (i = 0; i < changeListener.length; i++)
            {
                _timeModel.removeChangeListener(changeListener[i]);
            }

            _timeModel.setValue(cal.getTime());

            for (i = 0; i < changeListener.length; i++)
            {
                _timeModel.addChangeListener(changeListener[i]);
            }

            // Fires when the field text no longer parses to the given time, or when the time
            // changed. While the field already shows the time the editor is left out, so the
            // text being typed is not rewritten.
            boolean shown = compareTime(time, _timeField.getText());
            if (changed && shown)
            {
                removeChangeListener((ChangeListener)getEditor());
                fireStateChanged();
                addChangeListener((ChangeListener)getEditor());
            }
            else if (!shown)
            {
                fireStateChanged();
            }
        }
        catch (ParseException ex)
        {}
    }
    
    /*
      Change the calendar field to edit based on the Caret location.
    */
    protected void changeCalendarField()
    {
        // With "hh:mm aa" text such as "09:30 PM", caret offsets 0 to 2 select HOUR, 3 to 5 select
        // MINUTE, and 6 or more select AM_PM.
        int newCalendarField = Calendar.MINUTE;
        
        if(_position <= 2)
        {
            newCalendarField = Calendar.HOUR;
        }
        else if (_position >= 3 && _position <= 5)
        {
            newCalendarField = Calendar.MINUTE;
        }
        else
        {
            newCalendarField = Calendar.AM_PM;
        }
        
        _currentCalendarField = newCalendarField;
        if(newCalendarField == Calendar.HOUR ||
                      newCalendarField == Calendar.MINUTE ||
                      newCalendarField == Calendar.AM_PM)
        {
            
            
            // Have the textField to be lazily updated so remove the firing of the ChangeEvent
            // to other listeners.
            ChangeListener[] changeListener = _timeModel.getChangeListeners();
            int i;
            // setCalendarField fires a change event when the field differs. Detaching the
            // listeners keeps that event from the editor.
            for(i = 0; i < changeListener.length; i++)
            {
                _timeModel.removeChangeListener(changeListener[i]);
            }
            _timeModel.setCalendarField(newCalendarField);
            
            
            for(i = 0; i < changeListener.length; i++)
            {
                _timeModel.addChangeListener(changeListener[i]);
            }
        }
        
        try
        {
            // The stored offset can exceed the current text length, so an out-of-range position is
            // ignored.
            _timeField.setCaretPosition(_position);
        }
        catch(IllegalArgumentException iae)
        {}
        return;
    }
    
    /*
      Compare the two times.  If both parse to the same time they are
      equal; if either cannot be parsed they are not.
    */
    protected boolean compareTime(String first, String second)
    {
        // If either string fails to parse, the result is false. A garbled entry therefore reaches
        // setTime, which leaves the model unchanged.
        boolean timeEqual = false;

        DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
        
        try
        {
            Date date1 = timeFormatter.parse(first);
            Date date2 = timeFormatter.parse(second);
            
            timeEqual = date1.equals(date2);
        }
        catch(ParseException pe)
        {
        }
        
        return timeEqual;
    }
}
