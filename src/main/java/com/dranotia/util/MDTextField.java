package com.dranotia.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A JTextField with an indeterminate state that shows INDETERMINATE_MESSAGE. The first edit ends
 * that state and moves the text into the document given to setDocument. Listeners added here get
 * the events of both documents.
 */
public class MDTextField extends JTextField implements DocumentListener,
    AWTEventListener
{
  /*package*/static String INDETERMINATE_MESSAGE = LabelResourceManager
      .getLabelResource("Label").getString("EditHere");

  /*package*/static Font INDETERMINATE_FONT = new Font(UIManager.getFont(
      "TextField.font").getName(), Font.ITALIC, UIManager
      .getFont("TextField.font").getSize());

  /*package*/static Font INDETERMINATE_FONT1 = new Font(UIManager.getFont(
      "TextField.font").getName(), Font.ITALIC, UIManager
      .getFont("TextField.font").getSize() + 1);
  
  /*package*/boolean _indeterminate = false;

  /*package*/Document _indeterminateDocument = new PlainDocument();

  /*package*/Document _document;

  /*package*/LinkedList _listeners = new LinkedList();

  private Toolkit _toolkit;
  
  private String _sysLang;
  /**
   * Default constructor. Creates an empty MDTextField and puts it in the
   * indeterminate state.
   */
  public MDTextField()
  {
	// Read once. Later changes to the system property do not affect which font clearState picks.
	_sysLang = System.getProperty("user.language");
    initialize();
    // clearState relies on the listeners and caret from initialize, so it must come second.
    clearState();
  }

  /**
   * Constructs a new MDTextField initialized with the specified text. A default
   * model is created and the number of columns is 0.
   * 
   * @param text
   *          the text to be displayed, or null
   */
  public MDTextField(String text)
  {
    // Constructors given text start in the normal state, not the indeterminate one.
    super(text);
    _sysLang = System.getProperty("user.language");
    initialize();
  }

  /**
   * Constructs a new, empty MDTextField with the specified number of columns. A
   * default model is created and the field is put in the indeterminate state.
   * 
   * @param columns
   *          the number of columns to use to calculate the preferred width >= 0
   */
  public MDTextField(int columns)
  {
    super(columns);
    _sysLang = System.getProperty("user.language");
    initialize();
    clearState();
  }

  /**
   * Constructs a new MDTextField initialized with the specified text and
   * columns. A default model is created.
   * 
   * @param text
   *          the text to be displayed, or null
   * @param columns
   *          the number of colums to use to calculate the preferred width >= 0
   */
  public MDTextField(String text, int columns)
  {
    super(text, columns);
    _sysLang = System.getProperty("user.language");
    initialize();
  }

  /**
   * Constructs a new MDTextField initialized with the specified document text
   * and columns.
   * 
   * @param doc
   *          the text storage to use
   * @param text
   *          the text to be displayed, or null
   * @param columns
   *          the number of colums to use to calculate the preferred width >= 0
   */
  public MDTextField(Document doc, String text, int columns)
  {
    super(doc, text, columns);
    _sysLang = System.getProperty("user.language");
    initialize();
  }

  /**
   * Adds a listener that is notified of changes to the text of this field.
   */
  public void addDocumentListener(DocumentListener documentListener)
  {
    // Listeners are notified in the order added. One added twice is notified twice, and a removal
    // drops only one copy.
    _listeners.add(documentListener);
  }

  // Events from the toolkit listeners are ignored.
  public void eventDispatched(AWTEvent event)
  {
  }

  /**
   * Forwards the event to the document listeners added to this component.
   */
  public void changedUpdate(DocumentEvent documentEvent)
  {
    // A listener must not change the listener list during a notification, or the iterator can
    // throw ConcurrentModificationException.
    for (Iterator i = _listeners.iterator(); i.hasNext();)
      ((DocumentListener) i.next()).changedUpdate(documentEvent);
  }

  /**
   * The visible document is set to the indeterminate document, which shows
   * INDETERMINATE_MESSAGE selected and in an italic font (one point larger for
   * Chinese). Does nothing if the field is already in the indeterminate state.
   */
  public void clearState()
  {
    // The indeterminate document is shown before the message is written. The flag is set last, so
    // writing the message does not trigger the swap back, though its events are still forwarded.
    if (isIndeterminate() == false)
    {
      superSetDocument(_indeterminateDocument);
      setText(INDETERMINATE_MESSAGE);
      // Only the prefixes "zh" and "ZH" select the font one point larger. Other languages get the
      // size of the text field font.
      if (_sysLang.startsWith("zh") || _sysLang.startsWith("ZH") )
      {
    	  setFont(INDETERMINATE_FONT1);
      }
      else
      {
    	  setFont(INDETERMINATE_FONT);
      }
      
      // The caret overrides keep the whole message selected, so the first keystroke replaces it.
      selectAll();
      _indeterminate = true;
    }
  }

  /**
   * Forwards the event to the document listeners added to this component.
   */
  public void insertUpdate(DocumentEvent documentEvent)
  {
    // The super constructor can fire this before the field initializers have run.
    if (_listeners == null)
      return;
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
   * Removes a listener added with addDocumentListener.
   */
  public void removeDocumentListener(DocumentListener documentListener)
  {
    _listeners.remove(documentListener);
  }

  /**
   * Forwards the event to the document listeners added to this component.
   */
  public void removeUpdate(DocumentEvent documentEvent)
  {
    if (_listeners == null)
      return;
    for (Iterator i = _listeners.iterator(); i.hasNext();)
      ((DocumentListener) i.next()).removeUpdate(documentEvent);
  }

  /**
   * Stores the document and listens to it. The document is only shown right
   * away if this field is not in the indeterminate state; otherwise it is
   * swapped in once the user edits the text.
   */
  public void setDocument(Document doc)
  {
    // doc must not be null. While indeterminate, it is stored and shown only after the first edit.
    if (_document != null)
      _document.removeDocumentListener(this);
    _document = doc;
    _document.addDocumentListener(this);
    if (_indeterminate == false)
      superSetDocument(_document);
  }

  public void addNotify()
  {
    super.addNotify();
    _toolkit.addAWTEventListener(this, AWTEvent.TEXT_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
  }

  public void removeNotify()
  {
    _toolkit.removeAWTEventListener(this);
    super.removeNotify();
  }

  /**
   * Sets the document in the JTextField.
   */
  protected void superSetDocument(Document doc)
  {
    // Bypasses the indeterminate check in setDocument.
    super.setDocument(doc);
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
          // Cleared at once, so the removal and insertion of one replace schedule only one swap.
          _indeterminate = false;
          // Restores the plain text field font, whichever of the two indeterminate fonts was set.
          setFont(UIManager.getFont("TextField.font"));
          
          // The swap to the real document is deferred until the pending
          // events have been processed.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              // Still reads the indeterminate document, which now holds the user's edit.
              String text = getText();
              superSetDocument(_document);
              
              // Notice that this add MUST happen after text is transferred.
              _document.removeDocumentListener(MDTextField.this);
              // Replaces all contents of the real document. This copy is not forwarded, because
              // the edit was already forwarded from the indeterminate document.
              setText(text);
              _document.addDocumentListener(MDTextField.this);
            }
          });
        }
      }

      // Typing into a plain document fires inserts and removes, so these must also trigger the
      // swap.
      public void insertUpdate(DocumentEvent e)
      {
        changedUpdate(e);
      }

      public void removeUpdate(DocumentEvent e)
      {
        changedUpdate(e);
      }
    });

    setCaret(new DefaultCaret()
    {

      // Together with setDot forced to 0, the selection always spans the whole message.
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

      // Aims at the right edge of the last position, halfway down the line. If the position cannot
      // be mapped, the caret is left unchanged.
      protected void moveCaret(MouseEvent event)
      {
        if (isIndeterminate())
        {
          // place the cursor at the end of the message instead of the best
          // guess.
          try
          {
            Rectangle cursorBounds = getComponent().getUI().modelToView(
                getComponent(), getText().length());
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
            Rectangle cursorBounds = getComponent().getUI().modelToView(
                getComponent(), 0);
            Point point = new Point(cursorBounds.x + cursorBounds.width,
                cursorBounds.y + cursorBounds.height / 2);
            super
                .positionCaret(new MouseEvent((Component) event.getSource(),
                    event.getID(), event.getWhen(), event.getModifiers(),
                    point.x, point.y, event.getClickCount(), event
                        .isPopupTrigger()));
            // The mark is at 0 and this moves the dot to the end, so a click selects the whole
            // message.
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
    
    _toolkit = getToolkit();
  }

  
}
