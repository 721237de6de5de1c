package com.dranotia.util;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.widget.FontFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The purpose of this pane is to sequence the Setup Pane panels.
 */
public class SequencePaneForSepupPane extends MVPanel {


     /**
      * Expects at least numOfButtons Maps in sequenceLabels, each with an Integer "Index", and
      * numOfButtons of at least one, because button 0 is selected after the loop.
      */
     public SequencePaneForSepupPane( OutputConduit conduit, int numOfButtons, Vector sequenceLabels ) {
        super( conduit );
        setLayout(new GridLayout( 1, numOfButtons ));
        ButtonGroup grp = new ButtonGroup();

        for ( int index = 0; index < numOfButtons; ++index)
        {
            Map labelMap = (Map)sequenceLabels.elementAt(index);
            // realIndex is the step number given to the button: it is drawn as realIndex+1 and
            // handed to listeners and to setSelectedIndex as a component position, so it should
            // match the button's position.
            int realIndex = ((Integer)labelMap.get("Index")).intValue();

            //
            // The labels of some buttons are made of one or two part. The Label
            // value of the labelMap could be a String or Vector of Strings.
            //
            //     For one part label, the Label value is a String.
            //     For two part labels, the Label value is Vector of 2 Strings.
            String buttonLabel = "";
            String labels;

            Object tmpLabels = labelMap.get("Label");
            // FontSize goes into a pane-wide field, so the last map that has one sets the size for
            // every button, and once set, the custom layout path stays on.
            Integer tfs = (Integer) labelMap.get("FontSize");
            if (tfs != null) {
                _fontSize = tfs.intValue();
                _customizeFont = true;
            }
            if (tmpLabels instanceof String) // get only one label
            {
                 labels = (String)tmpLabels;

                 buttonLabel = _labels.getString(labels);
            }
            else if (tmpLabels instanceof Vector) // get both labels
            {
                Vector myLabels = (Vector) tmpLabels;
                Enumeration e = myLabels.elements();
                int position = 0;

                while (e.hasMoreElements())
                {
                    String sLabels = (String) e.nextElement();
                    // Two parts ["A","B"] become "textA / textB"; the "/" is what the CJK Mac
                    // painting path later splits into two lines.
                    if (position > 0) buttonLabel += " / ";
                    buttonLabel += _labels.getString(sLabels);
                    position++;
                }
            }

            // A Label that is neither a String nor a Vector leaves the button text empty.
            StepButton sb = new StepButton(realIndex, buttonLabel );

            // The ButtonGroup keeps only one button selected at a time.
            grp.add(sb);
            add(sb);
        }

        // Set the Pane up so that the first button is selected.
        StepButton sbut = (StepButton)getComponent(0);
        sbut.setSelected(true); // Have the first button selected
        sbut.setActive(true);   // Make the first button active.
        sbut.repaint();

    }

    public void addSequencePaneListener( SequencePaneListener lis )
    {
        _sequenceListeners.add( lis );
    }

    public void removeSequencePaneListener( SequencePaneListener lis )
    {
        _sequenceListeners.remove( lis );
    }

    /**
     * Sets the index of the button that should be selected. This
     * method is called when the user goes to a new Pane.
     */
    public void setSelectedIndex(int index)
    {
        // The index is stored at once, while the buttons are only updated later on the event
        // thread.
        _selectedIndex = index;
        final int selectedIndex = index;

        /*
         * Perform any UI updates in a separate Runnable. This ensures
         * that any event handling is completely finished and that this
         * call is not in the middle of any UI updates from those event
         * calls.
         */
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // Every button is cleared first so that only the target button ends up selected
                // and active.
                for (int index = 0; index < getComponentCount(); ++index)
                {
                    StepButton sb = (StepButton)getComponent(index);
                    sb.setActive(false);
                    sb.setSelected(false);
                    sb.repaint();
                }

                // selectedIndex is a component position; an out-of-range value throws inside this
                // Runnable, not in the caller.
                StepButton sb = (StepButton)getComponent(selectedIndex);
                sb.setSelected(true);
                sb.setActive(true);
                sb.repaint();
            }
        } );
    }

    /**
     * Returns the index of the current selected button.
     */
    public int getSelectedIndex()
    {
        return _selectedIndex;
    }

    /**
     * indices are component positions; each one must be below getComponentCount().
     */
    public void setEnableStepButtons(int[] indices, boolean enabled)
    {
        for(int i=0; i<indices.length; i++)
        {
            Component c = getComponent(indices[i]);
            if(c instanceof StepButton)
            {
                ((StepButton)c).setEnabled(enabled);
            }
        }
    }

    public void initialize() {}

    /**
     * setSelectedIndex only queues the repaint, so listeners are told before the buttons change;
     * each listener gets the commit flag first, then the index.
     */
    void callListener( boolean commit, int newIndex  )
    {
        // Goto the new pane.
        setSelectedIndex(newIndex);
        for (Iterator it = _sequenceListeners.iterator(); it.hasNext(); )
        {
            // Inform listeners that button is about to change state
            SequencePaneListener listener = (SequencePaneListener)it.next();
            listener.setButtonState( commit );
            listener.setButtonIndex( newIndex );
        }
    }

    /**
     * For events 9 and 10, arg must be a String holding a button position; non-numeric text is
     * ignored, and every event still reaches super.
     */
    public boolean eventOccurred(Object obj, Object arg, int event)
    {
        // Event 10 marks a step as complete, event 9 as incomplete.
        if ( ( event == MVEventListener.EVENT_COMPLETE ) ||
             ( event == MVEventListener.EVENT_INCOMPLETE ) )
        {
            if (arg instanceof String)
            {
                try
                {
                    String str = (String)arg;
                    int questionNumb = (new Integer(str)).intValue();
                    StepButton stepButton = (StepButton)getComponent( questionNumb );
                    stepButton.setComplete( event == MVEventListener.EVENT_COMPLETE );
                    stepButton.repaint();
                }
                catch ( NumberFormatException nfe )
                {
                }
            }
        }
        return super.eventOccurred(obj, arg, event);
    }

    /**
     * Toggle button that paints its own step circle, number, label and check mark instead of
     * relying on the look and feel.
     */
    class StepButton extends JToggleButton implements ItemListener
    {
        StepButton( int index, String label )
        {
            _index = index;
            _label = label;
            // Snapshot of the pane-wide size; paintComponent takes it again before each layout.
            _titleFontSize = _fontSize;

            // Border that draws a horizontal line across the button.
            Border wbBpat = new Border() {
                // Swing paints the border after paintComponent, so the label layout uses the size
                // recorded by the previous paint.
                public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                    // Draw a blue horizontal line accross the width of the button.
                    g.setColor( new Color(148, 186, 222) );
                    g.fillRect(0, (( height / 2) - 1),
                               width, 2);
                    // record the height and width of the button for use later by
                    // the formatting routine
                    _formatWidth =
                                 (float)(width - 40.0);
                    _width = width;
                    _height = height;
                }

                public Insets getBorderInsets(Component c) {
                    // Zero insets let the custom painting use the whole button area.
                    return new Insets(0,0,0,0);
                }

                public boolean isBorderOpaque() {
                    return true;
                }
            };

            setBorder(wbBpat);

            setCursor( Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            setFocusPainted(false);
            // Not focusable, so a step changes only by a click or by setSelectedIndex.
            setFocusable(false);

            // The default background is kept here because painting an active button replaces it;
            // inactive buttons restore it.
            _unSelectedColor = getBackground();


            addItemListener(this);
        }

        void setActive(boolean active)
        {
            _active = active;
        }

        boolean getActive()
        {
            return( _active );
        }

        void setComplete( boolean complete )
        {
            _completed = complete;
        }

        boolean getComplete()
        {
            return( _completed );
        }

       // Paint the step circle, number, label and completion mark of the button
       public void paintComponent(Graphics g)
       {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D)g;

            //
            // Determine whether the button is selected anc colorize its
            // graphics accordingly.
            //
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
            if( _active )
            {
                // Create a filled(active) black circle with a colored center.
                setBackground(new Color(224, 224, 224)); //background for numeric portion
                g2.setPaint(Color.black);
                // The inner 19-pixel circle is inset by 2 from the 23-pixel black one, leaving a
                // black ring.
                g2.fill(new Ellipse2D.Double(8, 17, 23, 23));

                Ellipse2D.Double circle = new Ellipse2D.Double(10, 19, 19, 19);
                Color color = new Color(166, 186, 252);
                g2.setPaint(color);
                g2.fill(circle);
            }
            else
            {
                // Create a hollow(inactive) white circle.
                setBackground(_unSelectedColor); // background for numeric portion
                g2.setPaint(Color.white);
                g2.draw(new Ellipse2D.Double(8, 17, 23, 23));
            }

            // Color the step button numerals by the active state and the
            // operating system.
            String OSsystem = System.getProperty("os.name");
            // Inactive numerals are gray on Mac OS and Windows and white elsewhere; active ones
            // are always black.
            if (OSsystem.startsWith("Mac OS") || OSsystem.startsWith("Windows"))
            {
                    g2.setPaint( _active ? Color.black : Color.gray);
            }
            else {
                    g2.setPaint( _active ? Color.black : Color.white);
            }

            g2.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 14));    
            // Draw the WB step button text for the button.
            g2.drawString( new Integer(_index+1).toString(), 15, 34 );

            boolean isMac = (System.getProperty("os.name").startsWith("Mac OS"));

            // Check whether the default locale is Chinese, Japanese or Korean
            boolean isKorean = false;
            String cloc = Locale.getDefault().toString().trim(); //current locale
            if (cloc.startsWith("zh") || cloc.startsWith("ja") || cloc.startsWith("ko")) {
                isKorean = true;
            }


            // This path is taken only when some label map supplied a FontSize.
            if (_customizeFont && _label.length() > 0) {

                if ( isKorean && isMac) {
                    // Draw the label with the checkbox font.
                    String fn = new MVPCheckBox(" ").getFont().getFontName();
                    g2.setFont(FontFactory.getInstance().getFont( fn, Font.PLAIN, 12));
                    // Splits "A / B" into two lines; any token longer than 8 characters drops the
                    // font to 11 and moves all lines to x 31; three or more tokens draw nothing.
                    StringTokenizer st = new StringTokenizer(_label, "/");
                    List labels = new Vector(2, 1);
                    int xPos = 40;
                    while ( st.hasMoreTokens() ) {
                        String token = st.nextToken();

                        if (token.length() > 8) {
                            g2.setFont(FontFactory.getInstance().getFont( fn, Font.PLAIN, 11));
                            xPos = 31;
                        }
                        labels.add(token);
                    }
                    // translation assumed to be no longer than two lines


                    // Draw the label on one line or two lines depending on its size
                    int lines = labels.size();
                    ListIterator li = labels.listIterator();
                    switch ( lines ) {
                        case 1: {
                              g2.drawString(((String)li.next()).trim(), xPos, 35);
                              break;
                        }
                        case 2: {
                              g2.drawString(((String)li.next()).trim(), xPos, 17);
                              g2.drawString(((String)li.next()).trim(), xPos, 40);
                              break;
                        }
                        default:
                                break;
                    }

                } else { //  not ko/ja/zh or not mac
                    // get the initial (current) font size
                    _drawXchanged = 0;
                    _titleFontSize = _fontSize;
                    _drawPosX = 40;

                    adjustFontSize();

                    // build the font attributes for the label
                    HashMap map = new HashMap();
                    // A label shrunk to size 9 and shifted left is drawn plain instead of bold.
                    if (_drawXchanged > 0)
                        map.put(TextAttribute.FONT, FontFactory.getInstance().getFont( "", Font.PLAIN, _titleFontSize));
                    else
                        map.put(TextAttribute.FONT, FontFactory.getInstance().getFont( "", Font.BOLD, _titleFontSize));


                    AttributedString as = new AttributedString(_label, map);
                    AttributedCharacterIterator aci = as.getIterator();
                    int currentChar = aci.getBeginIndex();
                    int lastCharIndex = aci.getEndIndex();

                    LineBreakMeasurer mes = new LineBreakMeasurer(aci, new FontRenderContext(null, false, false));
                    mes.setPosition(currentChar);

                    // _drawPosY starts as the top of the text block; adding ascent gives each
                    // line's baseline, and descent plus leading moves to the next line.
                    while (mes.getPosition() < lastCharIndex) {
                        TextLayout layout = mes.nextLayout(_formatWidth);
                        _drawPosY += layout.getAscent();
                        float drawPosX;
                        if (layout.isLeftToRight()) {
                          drawPosX = _drawPosX;
                        } else {
                          // Right-to-left lines are aligned to the right end of the wrap width.
                          drawPosX = _drawPosX + _formatWidth -  layout.getAdvance();
                        }

                        layout.draw(g2, drawPosX, _drawPosY);
                        _drawPosY += layout.getDescent() + layout.getLeading();

                    }
                }

            }
            else
            {
                // Without a custom font size the label is drawn as one line at a fixed place.
                g2.drawString(_label, 40, 35);
            }

            // Put a check mark on the button to denote its completed state.
            if ( _completed )
            {
                g2.setColor(Color.green );
                // The check mark is a short stroke down from (12,70), then a longer one up to
                // (33,59).
                int checkX = 12;
                int checkY = 70;
                g2.drawLine( checkX, checkY, checkX + 10, checkY + 12);
                g2.drawLine( checkX + 10, checkY + 12, checkX + 21, checkY - 11 );
            }
        }

    /**
     * Some text's font may be reduced to make it fit when there is not enough
     * space to draw it.
     *
     * This method recursively determines an appropriate font size by reducing
     * the font size by 1 until either the whole descriptive text fits within
     * the button height and width or until the font size 9 has been reached.
     * It also computes the vertical start position of the text.
     */
    private void adjustFontSize()
    {
        // build the font attributes for the label
        HashMap map = new HashMap();
        map.put(TextAttribute.FONT, FontFactory.getInstance().getFont( "", Font.BOLD, _titleFontSize));

        AttributedString as = new AttributedString(_label, map);

        AttributedCharacterIterator aci = as.getIterator();
        int currentChar = aci.getBeginIndex();
        int lastCharIndex = aci.getEndIndex();

        int lines = 0;
        float ascent = 0;
        float descent = 0;
        float leading = 0;

        LineBreakMeasurer mes = new LineBreakMeasurer(aci, new FontRenderContext(null, false, false));
        mes.setPosition(currentChar);

        boolean lineExceeded = false;
        while (mes.getPosition() < lastCharIndex) {
            // With requireNextWordOrRun true, null means even one whole word is wider than
            // _formatWidth.
            TextLayout layout = mes.nextLayout(_formatWidth, 1000, true);
            if (layout == null) { // the line is to long to fit in width
                                 // so indicate that; it is still drawn, broken inside the word
                  lineExceeded = true;
                  layout = mes.nextLayout(_formatWidth);
            }
            // Only the last line's metrics are kept; depth assumes every line has the same
            // metrics.
            ascent = layout.getAscent();
            descent = layout.getDescent();
            leading = layout.getLeading();

            lines++;

        }

        /* check if the text fits within the button height || font is 9 */
        float depth = ascent * (lines) + (lines -1) * (descent + leading);
        // Size 9 is the floor: it is accepted even when the text still does not fit, which ends
        // the recursion.
        if ( ( depth < 50  && lineExceeded == false) || _titleFontSize == 9 ) {
            if (_titleFontSize == 9) {
                if (_drawXchanged < 1 ) {
                  // _drawXchanged limits the shift left to once per paint; the wrap width grows by
                  // 5 on each call at size 9.
                  _drawPosX -= 5;
                  _drawXchanged++;
                }
                _formatWidth += 5;
            }

            // center the text on the button
            if (lines == 1) {
                // A single line gets its baseline at 35, the same as the plain path.
                _drawPosY = 35 - ascent ;
            } else {
                // From the example above: (50 - 28) / 2 - 1 = 10 as the top of the block.
                _drawPosY = (50 - depth)/ 2 - 1;
            }

            return;
        }

        // Each call lowers the size by one until the text fits or reaches 9.
        _titleFontSize--;
        adjustFontSize();

    }


        /**
         * Only a selection notifies listeners, always with commit true; deselection just repaints.
         */
        public void itemStateChanged(ItemEvent e)
        {
            switch( e.getStateChange() )
            {

                case ItemEvent.SELECTED :
                {
                    setActive(true);
                    repaint();
                    callListener(true, _index);
                    break;
                }

                case ItemEvent.DESELECTED :
                {
                    setActive(false);
                    repaint();
                    break;
                }
            }
        }

        int         _index;
        String      _label;
        boolean     _active;
        boolean     _completed;
        Color       _unSelectedColor;
        float       _drawPosX = 40;
        float       _drawPosY;
        float       _formatWidth;
        int         _width;
        int         _height;
        int         _titleFontSize;
        int         _drawXchanged;
    }

    /* index is the number of the button that is active        */
    private int _selectedIndex = 0;                /* int     */
    /**
     * Default size used when no label map gives a FontSize.
     */
    private int _fontSize = 14;                    /* int     */
    private boolean _customizeFont = false;        /* boolean */
    private List    _sequenceListeners = new ArrayList();
}
