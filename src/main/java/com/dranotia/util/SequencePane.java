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
 * The SequencePane is a panel that can contain several (sequence) state buttons
 */
public class SequencePane extends MVPanel
{
   /**
    * Marker for the selected index
    */
   private int _selectedIndex = 0;
   /**
    * Specified Font Size
    */
   private int     _fontSize          = 14;
   /**
    * Flag to adjust the font size
    */
   private boolean _customizeFont     = false;
   /**
    * List of listeners to notify
    */
   private List    _sequenceListeners = new ArrayList();

   /**
    * Button label
    */
   private String  _stepButtonLabel   = "";    

   /**
    * Constructor for the sequence panel
    * @param conduit
    * @param pageCount
    * @param sequenceAttributes
    */
   public SequencePane( OutputConduit conduit, int pageCount, Vector sequenceAttributes )
   {

      // Set the dispatcher
      super( conduit );

      // 1 row cell containing wizard steps
      setLayout( new GridLayout( 1, pageCount ) );
      ButtonGroup sequenceOptions = new ButtonGroup();

      // One button instance per step, using vector data contained in each attribute

      for( int outerIndex = 0; outerIndex < pageCount; ++outerIndex )
      {
         Map sequenceItem = (Map) sequenceAttributes.elementAt( outerIndex );
         // Index is required. It is shown as Index + 1 and passed by callListener to
         // setSelectedIndex as a component position, so it must be the 0-based position of this
         // item.
         int index = ( (Integer) sequenceItem.get( "Index" ) ).intValue();
         String value = "";
         Object labels = sequenceItem.get( "Label" );               
         Integer fontSize = (Integer) sequenceItem.get( "FontSize" );
         if( fontSize != null )
         {
            // A single FontSize value applies to the whole panel. The last item that has one wins,
            // and _customizeFont then turns on the wrapping path for every button.
            _fontSize = fontSize.intValue();
            _customizeFont = true;            
         }         
         // If Label is missing or is neither a String nor a Vector, _stepButtonLabel keeps the
         // previous step's label, so this button repeats it.
         if( (labels) instanceof String )
         {
            _stepButtonLabel = _labels.getString( (String) labels );
         }
         else if( labels instanceof Vector )
         {
            Vector stepLabels = (Vector) labels;
            Enumeration reader = stepLabels.elements();
            String sequenceLabel = "";
            int stepIndex = 0;
            while( reader.hasMoreElements() )
            {
               sequenceLabel = (String) reader.nextElement();
               if( stepIndex > 0 )
                  value = value + " / ";
               value = value + _labels.getString( sequenceLabel );
               ++stepIndex;
            }
            _stepButtonLabel = value;
         }
         StepButton button = new StepButton( index, _stepButtonLabel );
         sequenceOptions.add( button );
         add( button );
      }
      // Make the first button selected and active (i.e. circle in black)
      StepButton button = (StepButton) getComponent( 0 );
      // Selecting the button fires itemStateChanged, which calls callListener before any listener
      // can be registered.
      button.setSelected( true );
      button.setActive( true );
      button.repaint();
   }

   /**
    * Set the new label for a button in the sequence panel.
    * @param selectedIndex the button index
    * @param  label    the label
    */
   public void setLabel( final int selectedIndex, String label )
   {
      // The runnable uses the label captured for this call, so queued calls keep their own labels.
      _stepButtonLabel = label;
      final String title = label;
      SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               StepButton button = (StepButton) getComponent( selectedIndex );
               button.setTitle( title );
               button.repaint();
            }
         } );
   }

   /**
    * Add a listener to the SequencePaneListener List
    * @param  sequenceListener
    */
   public void addSequencePaneListener( SequencePaneListener sequenceListener )
   {
      _sequenceListeners.add( sequenceListener );
   }

   /**
    * Remove a listener from the SequencePaneListener List
    * @param   sequenceListener
    */
   public void removeSequencePaneListener( SequencePaneListener sequenceListener )
   {
      _sequenceListeners.remove( sequenceListener );
   }

   /**
    * Set the selected index
    */
   public void setSelectedIndex( final int selectedIndex )
   {
      // The field changes at once, but the buttons are updated later on the event thread.
      _selectedIndex = selectedIndex;
      SwingUtilities.invokeLater( new Runnable()
         {
            public void run()
            {
               for( int index = 0; index < getComponentCount(); ++index )
               {
                  StepButton button = (StepButton) getComponent( index );
                  button.setActive( false );
                  // For a button in a ButtonGroup, setSelected(false) does not clear the
                  // selection. The selection moves only through the setSelected(true) below, which
                  // fires itemStateChanged and notifies listeners again if the button was not
                  // already selected.
                  button.setSelected( false );
                  button.repaint();
               }
               StepButton button = (StepButton) getComponent( selectedIndex );
               button.setSelected( true );
               button.setActive( true );
               button.repaint();
            }
         } );
   }

   /**
    * Enable or disable step buttons
    * @param  indexes
    * @param  enable
    */
   public void setEnableStepButtons( int[] indexes, boolean enable )
   {
      for( int index = 0; index < indexes.length; ++index )
      {
         // The indexes are component positions; a value outside 0..count-1 throws from
         // getComponent.
         Component component = getComponent( indexes[ index ] );
         if( component instanceof StepButton )
         {
            StepButton button = (StepButton) component;
            button.setEnabled( enable );
         }
      }
   }

   /**
    * Called from the StepButton listener to notify all the listeners that the button state has changed
    * @param  state the button state
    * @param  index (the index of the button)
    */
   void callListener( boolean state, int index )
   {
      // Each listener gets the state first and then the index.
      setSelectedIndex( index );
      for( Iterator iterator = _sequenceListeners.iterator(); iterator.hasNext(); )
      {
         SequencePaneListener sequenceListener = (SequencePaneListener) iterator.next();
         sequenceListener.setButtonState( state );
         sequenceListener.setButtonIndex( index );
      }
   }

   /**
    * Sets the completed state of a SequencePane button dependent on the given action,
    * then passes the event on to the superclass.
    * @return the result of the superclass handling
    */
   public boolean eventOccurred( Object source, Object viewData, int action )
   {
      // Action 10 marks the step as complete, action 9 as not complete
      if( (( action == MVEventListener.EVENT_COMPLETE ) || ( action == MVEventListener.EVENT_INCOMPLETE )) && 
            ( viewData instanceof String ) )
      {
         try
         {
            // View data is the index of the sequence button for both actions 
            StepButton button = (StepButton) getComponent( new Integer( (String) viewData ) );
            boolean complete = ( action == MVEventListener.EVENT_COMPLETE );
            button.setComplete( complete );
            button.repaint();
         }
         catch( NumberFormatException error )
         {
            // Ignore if the index is invalid
         }

      }
      // The event reaches the superclass both when the button was updated and when the index text
      // was not a number.
      return super.eventOccurred( source, viewData, action );
   }

   /**
    * Empty method for this class
    */
   public void initialize()
   {
   }

   /**
    * Accessor method. Returns the index of the current selected button.
    * @return _selectedIndex     index
    */
   public int getSelectedIndex()
   {
      return _selectedIndex;
   }

   /**
    * StepButton class extends the ToggleButton to include a painted circle that turns on/off and the specified step label.
   */
   class StepButton extends JToggleButton implements ItemListener
   {
      private static final long serialVersionUID = -3788157049689618346L;
      
   /**
       * Index of this Button
       */
      int     _index;
      /**
       * Button label
       */
      String  _label;
      /**
       * Active flag
       */
      boolean _active;
      /**
       * Completed flag
       */
      boolean _completed;
      /**
       * Unselected button color
       */
      Color   _unSelectedColor;
      /**
       * Width of the step button
       */
      int     _width;
      /**
       * Height of the step button
       */
      int     _height;
      /**
       * Format width for drawing the label
       */
      float _formatWidth    = 0;
      /**
       * X Coordinate used for drawing
       */
      float _drawPosX       = 40;
      /**
       * Flag to see whether the drawPosX is changed
       */
      int   _drawXchanged   = 0;
      /**
       * Y Coordinate used for drawing
       */
      float _drawPosY       = 0;
      /**
       * Font size
       */
      int   _titleFontSize  = 0;
      /**
       * Graphics to draw the labels
       */
      private Graphics2D g2d;

      /**
       * Constructor for the StepButton
       * @param  index
       * @param  label
       */
      StepButton( int index, String label )
      {
         // Default state is inactive
         _index = index;
         _label = label;
         _titleFontSize = _fontSize;
         /*
          * Custom panel border manages the drawing of the step bar indicator (in the
          * center of the button between circled steps)
          */
         setBorder( new Border()
            {
               public void paintBorder( Component c, java.awt.Graphics g, int x, int y, int width, int height )
               {
                  // Swing paints the border after paintComponent. So _width and _height are
                  // stored here for the next paint; paintComponent sets _formatWidth itself.
                  g.setColor( new Color( 148, 186, 222 ) );
                  g.fillRect( 0, (height / 2) - 1, width, 2 );
                  // Leaves room for the 40 px left margin where the circle and step number are
                  // drawn; the label starts at x = 40.
                  _formatWidth = (float) (width - 40.0);
                  _width = width;
                  _height = height;
               }

               public Insets getBorderInsets( Component c )
               {
                  return new Insets( 0, 0, 0, 0 );
               }

               public boolean isBorderOpaque()
               {
                  return true;
               }
            } );
         // Set button cursor
         Cursor cur = Cursor.getPredefinedCursor( Cursor.HAND_CURSOR );
         setCursor( cur );
         // Turn off focus painting and focus
         setFocusPainted( false );
         setFocusable( false );
         // Remember the default button background color
         _unSelectedColor = getBackground();
         // Add the listener
         addItemListener( this );
      }

      /**
       * Set the active state for this SequencePane Button
       * @param  isActive
       */
      void setActive( boolean isActive )
      {
         _active = isActive;
      }

      /**
       * Return the state of the button
       * @return true : active , false: not active
       */
      boolean getActive()
      {
         return _active;
      }

      /**
       * Set the completed variable to true or false (which turns on or off the green checkmark)
       * @param  isComplete
       */
      void setComplete( boolean isComplete )
      {
         _completed = isComplete;
      }

      /**
       * Get the complete state of the sequence button
       * @return _completed  the completed state of this sequence button
       */
      boolean getComplete()
      {
         return _completed;
      }

      /**
       * Set the string label for a button.
       * @param title string label
       */
      void setTitle( String title )
      {
         _label = title;
      }

      /**
       * Draws a circle over the button, the numeric value of the step and the label.
       * (Draws a filled black circle on the button if active state is enabled)
       * If complete state is enabled, paints a green checkmark over the receiving button
       */
      public void paintComponent( Graphics g )
      {
         super.paintComponent( g );
         // Setting rendering hints and anti-aliasing for fonts.
         g2d = (Graphics2D) g;
         g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

         // Depending on this button state, paints a filled or an outlined circle.
         if( _active )
         {
            setBackground( new Color( 224, 224, 224 ) );
            g2d.setPaint( Color.black );
            // The 23 px black disc and the inset 19 px colored disc leave a 2 px black ring. The
            // step number at (15, 34) sits inside it.
            Ellipse2D circle = new Ellipse2D.Double( 8, 17, 23, 23 );
            g2d.fill( circle );
            circle = new Ellipse2D.Double( 10, 19, 19, 19 );
            g2d.setPaint( new Color( 166, 186, 252 ) );
            g2d.fill( circle );
         }
         else
         {
            setBackground( _unSelectedColor );
            g2d.setPaint( Color.white );
            Ellipse2D circle = new Ellipse2D.Double( 8, 17, 23, 23 );
            g2d.draw( circle );
         }

         // Sets the color and font for the number and label accordingly.
         if( System.getProperty( "os.name" ).startsWith( "Mac OS" ) ||
               System.getProperty( "os.name" ).startsWith( "Windows" ) )
            g2d.setPaint( _active ? Color.black : Color.gray );
         else
            g2d.setPaint( _active ? Color.black : Color.white );
         g2d.setFont( FontFactory.getInstance().getFont( "", Font.BOLD, 14 ) );
         g2d.drawString( (new Integer( _index + 1 )).toString(), 15, 34 );

         if( _customizeFont && _label.length() > 0 )
         {
            boolean mac = System.getProperty( "os.name" ).startsWith( "Mac OS" );
            String taskLabel;
            boolean cjk = false;
            Locale locale = Locale.getDefault();
            String localeName = locale.toString().trim();
            // Matches Chinese, Japanese and Korean by the language prefix of the default locale.
            if( ( localeName.startsWith( "zh") ) || ( localeName.startsWith( "ja") ) || ( localeName.startsWith( "ko") ) )
            {
               cjk = true;
            }
            if( cjk && mac )
            {
               int x = 40;
               // Created only to borrow its font name for the label.
               MVPCheckBox chkBox = new MVPCheckBox( " " );
               g2d.setFont( FontFactory.getInstance().getFont( chkBox.
                     getFont().getFontName(), Font.PLAIN, 12 ) );
               // Splits on the "/" that the constructor puts between joined labels. Only one or
               // two parts are drawn; with more parts the switch draws nothing.
               StringTokenizer st = new StringTokenizer( _label, "/" );
               List myValue = new Vector( 2, 1 );
               while( st.hasMoreTokens() )
               {
                  taskLabel = st.nextToken();
                  // Once any part is longer than 8 characters, 11 pt and x = 31 apply to every
                  // part, including parts read earlier.
                  if( taskLabel.length() > 8 )
                  {
                     g2d.setFont( FontFactory.getInstance().getFont( chkBox.
                           getFont().getFontName(), Font.PLAIN, 11 ) );
                     x = 31;
                  }
                  myValue.add( taskLabel );
               }
               ListIterator li = myValue.listIterator();
               switch( myValue.size() )
               {
                  case 1:
                     taskLabel = li.next().toString().trim();
                     g2d.drawString( taskLabel, x, 35 );
                     break;
                  case 2:
                     taskLabel = li.next().toString().trim();
                     g2d.drawString( taskLabel, x, 17 );
                     taskLabel = li.next().toString().trim();
                     g2d.drawString( taskLabel, x, 40 );
                     break;
               }
            }
            else
            {
               // adjustFontSize changes these fields, so they are reset before every paint.
               // Without the reset, the font would keep shrinking and the x offset would drift
               // across repaints.
               _drawXchanged = 0;
               _titleFontSize = _fontSize;
               _drawPosX = 40;
               _formatWidth = (float) (getWidth() - 40.0);
                    adjustFontSize();
               Map myMap = new HashMap();
               if( _drawXchanged > 0 )
               {
                  myMap.put( TextAttribute.FONT, 
                           FontFactory.getInstance().getFont( "", 
                                 Font.PLAIN, _titleFontSize ) );
               }
               else
               {
                  myMap.put( TextAttribute.FONT, 
                           FontFactory.getInstance().getFont( "", 
                                 Font.BOLD, _titleFontSize ) );
               }
                  
               AttributedString myAttributedString = 
                  new AttributedString( _label, myMap );
                   AttributedCharacterIterator attchar = 
                      myAttributedString.getIterator();
                       int paragraphStart = attchar.getBeginIndex();
                       int paragraphEnd = attchar.getEndIndex();

                       // Create a new FontRenderContext
                       FontRenderContext frc = new FontRenderContext( 
                           null, false, false);

                       // Create a new LineBreakMeasurer
                       LineBreakMeasurer measurer 
                               = new LineBreakMeasurer( attchar, frc );

                       measurer.setPosition( paragraphStart );
            
                       while( measurer.getPosition() < paragraphEnd )
                       {
                           TextLayout layout 
                                  = measurer.nextLayout( _formatWidth );
                           // _drawPosY starts from the value set by adjustFontSize just above and
                           // moves down one line at a time.
                           _drawPosY += layout.getAscent();
                   
                                  float dx;
                           if( layout.isLeftToRight() )
                           {
                                      dx = _drawPosX;
                           }
                           else
                           {
                                      // Right-to-left lines are aligned to the right edge of the
                                      // format width instead of starting at _drawPosX.
                                      dx = _drawPosX + _formatWidth 
                                             - layout.getAdvance();
                           }
  
                           layout.draw( g2d, dx, _drawPosY );
                           _drawPosY += (layout.getDescent() 
                              + layout.getLeading());
                       }
         
            }      
         }
         else
            g2d.drawString( _label, 40, 35 );

         if( _completed )
         {
            // Paints a checkmark over receiving button if the complete variable is true.
            g2d.setColor( Color.green );
            final int X1 = 12;
            final int Y1 = 70;
            // The checkmark spans y 59 to 82, so it is visible only on buttons at least that tall.
            g2d.drawLine( X1, Y1, X1 + 10, Y1 + 12 );
            g2d.drawLine( X1 + 10, Y1 + 12, X1 + 21, Y1 - 11 );
         }
      }

      /**
       * Adjust the font size to paint according to the formatWidth also offset the drawing Position
       * based on the original drawPointX , drawPointY and formatted width
       */
         private void adjustFontSize()
      {
            Map myMap = new HashMap();
            myMap.put( TextAttribute.FONT, FontFactory.getInstance().getFont( "", 
                  Font.BOLD, _titleFontSize ) );
            AttributedString myAttributedString = new AttributedString( _label, 
                  myMap );
            AttributedCharacterIterator attchar = myAttributedString
                  .getIterator();
            int paragraphStart = attchar.getBeginIndex();
            int paragraphEnd = attchar.getEndIndex();
            // Create a new FontRenderContext
            FontRenderContext frc = new FontRenderContext( null, false, false );
            // Create a new LineBreakMeasurer
            LineBreakMeasurer measurer = new LineBreakMeasurer( attchar, frc );
            measurer.setPosition( paragraphStart );
            float lineHeight = 0, descent = 0, leading = 0;
            int lineCount = 0;
            boolean fontSizeExceeded = false;

            // Adjusting the lines according to the width
            while( measurer.getPosition() < paragraphEnd )
            {
               // Passing true for requireNextWord makes nextLayout return null when a whole word
               // is wider than _formatWidth. That case counts as "font too large", just like text
               // taller than 50 px.
               TextLayout layout = measurer.nextLayout( _formatWidth, 1000, true );
               if( layout == null )
               {
                  // The paint loop still draws this line, broken inside the word, so it is counted.
                  fontSizeExceeded = true;
                  layout = measurer.nextLayout( _formatWidth );
               }
               lineHeight = layout.getAscent();
               descent = layout.getDescent();
               leading = layout.getLeading();
               ++lineCount;
            }

            // Finding the total height of the string
            float allLinesHeight = (lineCount * lineHeight) + (( lineCount - 1 )*(descent + leading));
            if( ( allLinesHeight < 50 && fontSizeExceeded == false) || 
                  _titleFontSize == 9 )
            {
               if( _titleFontSize == 9 )
               {
                  // The guard keeps the 5 px left shift from being applied more than once per
                  // paint. The nonzero _drawXchanged also makes paintComponent draw the label in
                  // PLAIN instead of BOLD.
                  if( _drawXchanged < 1 )
                  {
                     _drawPosX -= 5;
                     ++_drawXchanged;
                  }
                  _formatWidth += 5;
               }
               // centering each draw point
               if( lineCount == 1 )
               {
                  // The paint loop adds the ascent back before drawing. With ascent 12 this gives
                  // 23, then a baseline of 35, the same baseline as the plain label.
                  _drawPosY = 35 - lineHeight;
               }
               else
               {
                  // Centers the block in a 50 px band. With the 28 px example: (50 - 28) / 2 - 1 =
                  // 10.
                  _drawPosY = ( ( (float) 50 ) - allLinesHeight ) / 2 - 1;
               }
               return;
            }
            else
            {
               _titleFontSize--;
            }
            // Each call tries one point size smaller, so with the default 14 the search runs
            // through 14, 13, …, 9. The search stops at 9 even if the text still does not fit.
            adjustFontSize();

      }

      /**
       * ItemListener method. Changes the button's active state based on the ItemEvent.
       * On selection, also calls the callListener() function to communicate the button's state to the listeners.
       * @param  event  the item event
       */
      public void itemStateChanged( ItemEvent event )
      {
         // Inside the ButtonGroup, picking another button deselects this one. Listeners are
         // notified only on SELECTED.
         switch( event.getStateChange() )
         {
            case ItemEvent.SELECTED:
               setActive( true );
               repaint();
               callListener( true, _index );
               break;
            case ItemEvent.DESELECTED:
               setActive( false );
               repaint();
               break;
         }
      }
   }
}
