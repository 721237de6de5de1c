package com.dranotia.util;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A scroll pane around a word-wrapping JTextArea. While indeterminate it shows
 * INDETERMINATE_MESSAGE in a separate document. The first edit ends that state and moves the text
 * into the document given to setDocument, or else to the constructor. Listeners added here get the
 * events of both documents.
 */
public class MDTextArea extends JScrollPane implements DocumentListener,
    AWTEventListener
{
  // Default rows and columns.
  /*package*/static int DEFAULT_ROWS = 5;

  /*package*/static int DEFAULT_MAXIMUM = 250;

  /*package*/static String INDETERMINATE_MESSAGE = LabelResourceManager
      .getLabelResource("Label").getString("EditHere");

  /*package*/static Font INDETERMINATE_FONT = new Font(UIManager.getFont(
      "TextField.font").getName(), Font.ITALIC, UIManager
      .getFont("TextField.font").getSize());

  /*package*/JTextArea _textArea;             // the underlying text area

  /*package*/boolean _indeterminate = false;

  /*package*/Document _indeterminateDocument = new PlainDocument();

  /*package*/Document _document;

  /*package*/LinkedList _listeners = new LinkedList();

  private Toolkit _toolkit;

  /**
   * Default constructor. Creates an empty MDTextArea with the default number
   * of rows and columns and puts it in the indeterminate state.
   */

  public MDTextArea()
  {
    // The text is empty, and clearState then shows the message in place of the new document.
    this(new PlainDocument(), new String(), DEFAULT_ROWS, DEFAULT_MAXIMUM);
    clearState();
  }

  /**
   * Constructs an MDTextArea with maximum columns = DEFAULT_MAXIMUM and rows =
   * DEFAULT_ROWS
   */
  public MDTextArea(String text)
  {
    this(new PlainDocument(), text, DEFAULT_ROWS, DEFAULT_MAXIMUM);
  }

  /**
   * Creates an empty MDTextArea with the number of columns specified by the
   * maximum parameter, using a default text document and the default number
   * of rows, and puts it in the indeterminate state.
   * 
   * @param maximum
   *          the number of columns
   */
  public MDTextArea(int maximum)
  {
    this(new PlainDocument(), new String(), DEFAULT_ROWS, maximum);
    clearState(); // set to clear state 
  }

  /**
   * Creates an MDTextArea for the default number of rows and with the number
   * of columns given by the maximum parameter
   * 
   * @param text
   *          the text to set the TextArea to
   * @param maximum
   *          the number of columns
   */
  public MDTextArea(String text, int maximum)
  {
    this(new PlainDocument(), text, DEFAULT_ROWS, maximum);
  }

  /**
   * Creates an MDTextArea for the default number of rows and with the number
   * of columns given by the maximum parameter
   * 
   * @param document
   *          The document to be displayed in this mdTextArea
   * @param text
   *          the text to set the TextArea to
   * @param maximum
   *          the number of columns
   */
  public MDTextArea(Document document, String text, int maximum)
  {
    this(document, text, DEFAULT_ROWS, maximum);
  }

  /**
   * The primary constructor. All constructors call this constructor with
   * variable sets of parameters. Ultimately calls initialize.
   */

  public MDTextArea(Document document, String text, int rows, int maximum)
  {
    // rows and maximum become the JTextArea's rows and columns, which only set its preferred size
    // and do not limit the text length. JTextArea throws IllegalArgumentException for negative
    // values.
    _textArea = new JTextArea(document, text, rows, maximum);
    // The real document until setDocument gives another. Its edits reach the added listeners, as
    // those of a document given to setDocument do.
    _document = document;
    _document.addDocumentListener(this);
    // Long lines break at word boundaries within the viewport width, so no horizontal scrolling is
    // needed.
    _textArea.setLineWrap(true);
    _textArea.setWrapStyleWord(true);
    setViewportView(_textArea);
    // initialize installs the caret on _textArea, so it must run after the text area is created.
    initialize();
    setBorder(BorderFactory.createLineBorder(Color.gray, 2));

    _toolkit = getToolkit();
  }// end constructor    

  public void addNotify()
  {
    super.addNotify();
    _toolkit.addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.ADJUSTMENT_EVENT_MASK);
  }

  public void removeNotify()
  {
    _toolkit.removeAWTEventListener(this);
    super.removeNotify();
  }

  /**
   * This method is implemented simply to hide the underlying JTextArea and to
   * contain the JTextArea in a JScrollPane
   */
  public void addDocumentListener(DocumentListener documentListener)
  {
    // Listeners are notified in the order added. One added twice is notified twice, and
    // removeDocumentListener drops only one copy per call.
    _listeners.add(documentListener);
  }

  /**
   * Forwards the event to the document listeners added to this component, so
   * that the JTextArea stays hidden inside the JScrollPane.
   */
  public void changedUpdate(DocumentEvent documentEvent)
  {
    // A listener must not add or remove listeners during a notification, or the list iterator can
    // throw ConcurrentModificationException.
    for (Iterator i = _listeners.iterator(); i.hasNext();)
      ((DocumentListener) i.next()).changedUpdate(documentEvent);
  }

  /**
   * The visible document is set to the indeterminate document, which shows
   * INDETERMINATE_MESSAGE selected and in an italic font. Does nothing if the
   * area is already in the indeterminate state.
   */
  public void clearState()
  {
    // The order matters. The indeterminate document is shown before the message is written, so the
    // message never goes into the real document. _indeterminate is set last, so writing the
    // message does not trigger the swap back. Those events are still forwarded to the added
    // listeners.
    if (isIndeterminate() == false)
    {
      superSetDocument(_indeterminateDocument);
      setText(INDETERMINATE_MESSAGE);
      // This italic font is built once, when the class loads, from the text field font of the look
      // and feel at that time.
      _textArea.setFont(INDETERMINATE_FONT);
      // The caret overrides keep the whole message selected, so the first typed character replaces
      // it. For example, typing "a" leaves just "a" in the indeterminate document.
      _textArea.selectAll();
      _indeterminate = true;
    }
  }
  
  // Events from the toolkit listeners are ignored.
  public void eventDispatched(AWTEvent event)
  {
  }

  /**
   * This method is implemented simply to hide the underlying JTextArea and to
   * contain the JTextArea in a JScrollPane
   */
  public void insertUpdate(DocumentEvent documentEvent)
  {
    for (Iterator i = _listeners.iterator(); i.hasNext();)
      ((DocumentListener) i.next()).insertUpdate(documentEvent);
  }

  /**
   * Methadata method allowing query of whether this field is currently in an
   * indeterminate state.
   */
  public boolean isIndeterminate()
  {
    return _indeterminate;
  }

  /**
   * This method is implemented simply to hide the underlying JTextArea and to
   * contain the JTextArea in a JScrollPane
   */
  public void removeDocumentListener(DocumentListener documentListener)
  {
    _listeners.remove(documentListener);
  }

  /**
   * This method is implemented simply to hide the underlying JTextArea and to
   * contain the JTextArea in a JScrollPane
   */
  public void removeUpdate(DocumentEvent documentEvent)
  {
    for (Iterator i = _listeners.iterator(); i.hasNext();)
      ((DocumentListener) i.next()).removeUpdate(documentEvent);
  }

  /**
   * Stores the document and listens to it. The document is only shown in the
   * JTextArea right away if this area is not in the indeterminate state;
   * otherwise it is swapped in once the user edits the text.
   */
  public void setDocument(Document doc)
  {
    // doc must not be null. While indeterminate, it is stored here and shown only after the first
    // edit.
    if (_document != null)
      _document.removeDocumentListener(this);
    _document = doc;
    _document.addDocumentListener(this);
    if (_indeterminate == false)
      superSetDocument(_document);
  }

  /**
   * Sets the document in the JTextArea.
   */
  protected void superSetDocument(Document doc)
  {
    // Bypasses the indeterminate check in setDocument.
    _textArea.setDocument(doc);
  }

  /**
   * Called only from constructor.
   */
  private void initialize()
  {
    // Be aware of the ORDER that these listeners are added.
    // They must happen first, in the order below, so that the text document
    // is correctly swapped when an update happens.  Then, our listeners added
    // later in time can respond to the new text and document.
    _indeterminateDocument.addDocumentListener(this);
    _indeterminateDocument.addDocumentListener(new DocumentListener()
    {
      public void changedUpdate(DocumentEvent e)
      {
        if (isIndeterminate())
        {
          // Cleared at once, so the second event of a replace (removing the message, then
          // inserting) and any later event do not schedule a second swap.
          _indeterminate = false;
          _textArea.setFont(UIManager.getFont("TextField.font"));

          // The swap to the real document is deferred until the pending
          // events have been processed.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              // This still reads the indeterminate document, which now holds the user's edit
              // without the message.
              String text = getText();
              superSetDocument(_document);
              // The copy replaces all contents of the real document and is not forwarded, because
              // the edit was already forwarded from the indeterminate document.
              _document.removeDocumentListener(MDTextArea.this);
              setText(text);

              // Notice that this add MUST happen after text is transferred.
              _document.addDocumentListener(MDTextArea.this);
            }
          });
        }
      }

      // Typing into a plain document fires inserts and removes, so these must also end the
      // indeterminate state.
      public void insertUpdate(DocumentEvent e)
      {
        changedUpdate(e);
      }

      public void removeUpdate(DocumentEvent e)
      {
        changedUpdate(e);
      }
    });

    _textArea.setCaret(new DefaultCaret()
    {

      // Forced to the end while indeterminate. Because setDot is forced to 0, a drag always leaves
      // the whole message selected.
      public void moveDot(int dot)
      {
        // Ignores all dot events during an indeterminate state.
        super.moveDot(isIndeterminate() ? getText().length() : dot);
      }

      public void setDot(int dot)
      {
        // Ignores all dot events during an indeterminate state.
        super.setDot(isIndeterminate() ? 0 : dot);
      }

      // Aims at the right edge of the last text position, halfway down its line. If that position
      // cannot be mapped, the caret is not moved.
      protected void moveCaret(MouseEvent event)
      {
        if (isIndeterminate())
        {
          // place the cursor at the end of the message instead of the best
          // guess.
          try
          {
            Rectangle cursorBounds = getComponent().getUI()
                .modelToView(getComponent(), getText().length());
            Point point = new Point(cursorBounds.x + cursorBounds.width,
                cursorBounds.y + cursorBounds.height / 2);
            super
                .moveCaret(new MouseEvent((Component) event.getSource(), event
                    .getID(), event.getWhen(), event.getModifiers(), point.x,
                    point.y, event.getClickCount(), event.isPopupTrigger()));

          } catch (BadLocationException e)
          {
            return;
          }
        }
        else
         super.moveCaret(event);
      }

      protected void positionCaret(MouseEvent event)
      {
        if (isIndeterminate())
        {
          // place the cursor at the start of the message instead of the best
          // guess
          try
          {
            Rectangle cursorBounds = getComponent().getUI()
                .modelToView(getComponent(), 0);
            Point point = new Point(cursorBounds.x + cursorBounds.width,
                cursorBounds.y + cursorBounds.height / 2);
            super
                .positionCaret(new MouseEvent((Component) event.getSource(),
                    event.getID(), event.getWhen(), event.getModifiers(),
                    point.x, point.y, event.getClickCount(), event
                        .isPopupTrigger()));
            // Puts the mark at 0, then moves the dot to the end through the override above, so a
            // click selects the whole message. For example, a 9-character message gives the
            // selection 0 to 9.
            moveCaret(event);
          } catch (BadLocationException e)
          {
            return;
          }
        }
        else
          super.positionCaret(event);
      }
    });
    

  }

  /**
   * This method is implemented simply to hide the underlying JTextArea and to
   * contain the JTextArea in a JScrollPane
   * 
   * @returns the text in this text field
   */
  public String getText()
  {
    // Reads the document currently shown, so while indeterminate this returns the message.
    return _textArea.getText();
  }

  /**
   * This method is implemented simply to hide the underlying JTextArea and to
   * contain the JTextArea in a JScrollPane
   */
  public void setText(String text)
  {
    // While indeterminate, this writes into the indeterminate document, which ends that state and
    // later moves the text into the real document.
    _textArea.setText(text);
  }

}
