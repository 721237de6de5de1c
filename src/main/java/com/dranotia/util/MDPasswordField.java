/*
 * A password field that shows an italic prompt as readable text, held in a separate placeholder
 * document, and switches to the real document with normal echoing once the user edits it.
 * clearState installs the placeholder and sets the indeterminate flag. A listener on the
 * placeholder clears the flag on the first edit and later copies the typed text into the real
 * document. The field listens to both documents and relays their events to listeners added through
 * addDocumentListener. A custom caret keeps the whole prompt selected while the field is
 * indeterminate.
 */
package com.dranotia.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Password field that shows an italic placeholder message while its state is indeterminate.
 */
public class MDPasswordField extends JPasswordField implements javax.swing.event.DocumentListener, java.awt.event.AWTEventListener
{
  /**
   * The prompt text is looked up once, when the class loads.
   */
  static String INDETERMINATE_MESSAGE = LabelResourceManager.getLabelResource("Label").getString("EditHere");
  static Font INDETERMINATE_FONT = new Font(UIManager.getFont("TextField.font").getName(), Font.ITALIC, UIManager.getFont("TextField.font").getSize());
  /**
   * One point larger than the standard italic font; clearState picks it when the user language
   * starts with "zh".
   */
  static Font INDETERMINATE_FONT1 = new Font(UIManager.getFont("TextField.font").getName(), Font.ITALIC, UIManager.getFont("TextField.font").getSize() + 1);

  boolean _indeterminate = false;
  Document _indeterminateDocument = new PlainDocument();
  Document _document;
  /**
   * Null while the superclass constructor runs, because field initializers run only after it
   * returns.
   */
  java.util.LinkedList _listeners = new java.util.LinkedList();
  Toolkit _toolkit;
  
  private String _sysLang = java.lang.System.getProperty("user.language");
  
  /**
   * Constructor.
   */
  public MDPasswordField()
  {
    initialize();
    
    // Do this last since this way the listeners won't be
    // notified.
    clearState();
  }
  
  /**
   * Constructor.
   */
  public MDPasswordField(String text)
  {
    // Constructors given text don't call clearState, so the field starts showing that text
    // normally.
    super(text);
    
    initialize();
  }
  
  /**
   * Constructor.
   */
  public MDPasswordField(int columns)
  {
    super(columns);
    
    initialize();
    
    // Do this last since this way the listeners won't be
    // notified.
    clearState();
  }
  
  /**
   * Constructor.
   */
  public MDPasswordField(String text, int columns)
  {
    super(text, columns);
    
    initialize();
  }
  
  /**
   * Constructor.
   */
  public MDPasswordField(javax.swing.text.Document document, String text, int columns)
  {
    super(document, text, columns);
    
    initialize();
  }
  
  /**
   * addDocumentListener
   */
  public void addDocumentListener(javax.swing.event.DocumentListener listener)
  {
    // The listener is kept by the field rather than added to a document, so it keeps receiving
    // events when the placeholder and real documents are swapped.
    _listeners.add(listener);
  }
  
  /**
   * changedUpdate
   */
  public void changedUpdate(javax.swing.event.DocumentEvent event)
  {
    java.util.Iterator iter = _listeners.iterator();
    
    while (iter.hasNext())
    {
      ((javax.swing.event.DocumentListener)iter.next()).changedUpdate(event);
    }
  }
  
  /**
   * Clears state - that is, the field shows INDETERMINATE_MESSAGE in italics
   */
  public void clearState()
  {
    if (!isIndeterminate())
    {
      // Echo char 0 shows the prompt as plain text; the echo char captured in initialize is
      // restored on the first edit.
      setEchoChar((char)0);
      superSetDocument(_indeterminateDocument);
      // Set before the flag turns true, so the placeholder listener from initialize ignores this
      // edit, while relayed listeners still see it.
      setText(INDETERMINATE_MESSAGE);
      
      if( _sysLang.startsWith("zh") || _sysLang.startsWith("ZH") )
        setFont(INDETERMINATE_FONT1);
      else
        setFont(INDETERMINATE_FONT);
      // Selecting the whole prompt makes the first keystroke replace it.
      selectAll();
      _indeterminate = true;
    }
  }
  
  /**
   * eventDispatched
   */
  public void eventDispatched(java.awt.AWTEvent event)
  {}
  
  /**
   * insertUpdate
   */
  public void insertUpdate(javax.swing.event.DocumentEvent event)
  {
    // The superclass constructor may set text before _listeners exists, so events during
    // construction are dropped.
    if (_listeners == null)
    {
      return;
    }
    
    java.util.Iterator iter = _listeners.iterator();
    
    while (iter.hasNext())
    {
      ((javax.swing.event.DocumentListener)iter.next()).insertUpdate(event);
    }
  }
  
  /**
   * isIndeterminate
   */
  public boolean isIndeterminate()
  {
    return _indeterminate;
  }
  
  /**
   * addNotify
   */
  public void addNotify()
  {
    super.addNotify();
    // Listens for key events only while displayable; removeNotify undoes this.
    _toolkit.addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);
  }
  
  /**
   * removeNotify
   */
  public void removeNotify()
  {
    _toolkit.removeAWTEventListener(this);
    super.removeNotify();
  }
  
  /**
   * removeDocumentListener
   */
  public void removeDocumentListener(javax.swing.event.DocumentListener listener)
  {
    _listeners.remove(listener);
  }
  
  /**
   * removeUpdate
   */
  public void removeUpdate(javax.swing.event.DocumentEvent event)
  {
    if (_listeners == null)
    {
      return;
    }
    
    java.util.Iterator iter = _listeners.iterator();
    
    while (iter.hasNext())
    {
      ((javax.swing.event.DocumentListener)iter.next()).removeUpdate(event);
    }
  }
  
  /**
   * Set the document for this text component. This method is overriden
   * to keep track of the real document; while the field is indeterminate
   * the placeholder document stays installed.
   */
  public void setDocument(javax.swing.text.Document document)
  {
    _document = document;
    // While indeterminate, this document is recorded but not shown until the first edit installs
    // it.
    _document.addDocumentListener(this);
    
    if (!_indeterminate)
    {
      superSetDocument(_document);
    }
  }
  
  /**
   * This method is used to aid anonymous classes so that
   * they can use the overriden super class's super class.
   */
  protected void superSetDocument(javax.swing.text.Document document)
  {
    super.setDocument(document);
  }
  
  /**
   * initialize
   */
  private void initialize()
  {
    _indeterminateDocument.addDocumentListener(this);
    // Read before clearState sets echo char 0, so it holds the field's normal echo char.
    final char echoChar = getEchoChar();
    _indeterminateDocument.addDocumentListener(new javax.swing.event.DocumentListener()
    {
      public void changedUpdate(javax.swing.event.DocumentEvent event)
      {
        if (isIndeterminate())
        {
          // Example: typing "a" over the selected prompt first removes the prompt, which reaches
          // here and clears the flag; the insert of "a" that follows then finds the flag false and
          // does nothing.
          _indeterminate = false;
          setFont(UIManager.getFont("TextField.font"));
          
          setEchoChar(echoChar);
          
            // Deferred to a later event so the text is read after the current edit has finished;
            // in the example it copies "a".
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                String text = new String(getPassword());
                
                superSetDocument(_document);
                
                // Detached while copying so relayed listeners, which already saw the edit on the
                // placeholder, are not told about it again.
                _document.removeDocumentListener(MDPasswordField.this);
                
                setText(text);
                
                _document.addDocumentListener(MDPasswordField.this);
              }
            });
        }
      }
      
      public void insertUpdate(javax.swing.event.DocumentEvent event)
      {
        changedUpdate(event);
      }
      
      public void removeUpdate(javax.swing.event.DocumentEvent event)
      {
        changedUpdate(event);
      }
    });
    
    // Set the caret so that it cannot be moved or positioned
    // when the textfield is indeterminate.
    setCaret(new DefaultCaret()
    {
      public void moveDot(int dot)
      {
        // While indeterminate, drags always end at the end of the text and setDot pins the start
        // to 0, so the prompt stays fully selected.
        super.moveDot(isIndeterminate() ? (new String(getPassword())).length() : dot);
      }
      
      public void setDot(int dot)
      {
        super.setDot(isIndeterminate() ? 0 : dot);
      }
      
      protected void moveCaret(MouseEvent event)
      {
        if (isIndeterminate())
        {
          try
          {
            Rectangle rectangle = getComponent().getUI().modelToView(getComponent(), (new String(getPassword())).length());
            Point point = new Point(rectangle.x + rectangle.width, rectangle.y + rectangle.height / 2);
            super.moveCaret(new MouseEvent((Component)event.getSource(), event.getID(), event.getWhen(), event.getModifiers(), point.x, point.y, event.getClickCount(), event.isPopupTrigger()));
          }
          catch (javax.swing.text.BadLocationException badLocationException)
          {}
        }
        else
        {
          super.moveCaret(event);
        }
      }
      
      protected void positionCaret(MouseEvent event)
      {
        if (isIndeterminate())
        {
          try
          {
            // A click is mapped to offset 0 and then extended to the end, so a click anywhere
            // selects the whole prompt; on a BadLocationException the mouse event is ignored.
            Rectangle rectangle = getComponent().getUI().modelToView(getComponent(), 0);
            Point point = new Point(rectangle.x + rectangle.width, rectangle.y + rectangle.height / 2);
            super.positionCaret(new MouseEvent((Component)event.getSource(), event.getID(), event.getWhen(), event.getModifiers(), point.x, point.y, event.getClickCount(), event.isPopupTrigger()));
            moveCaret(event);
          }
          catch (javax.swing.text.BadLocationException badLocationException)
          {}
        }
        else
        {
          super.positionCaret(event);
        }
      }
    });
    
    // Set after the superclass constructor has run, for use by addNotify and removeNotify.
    _toolkit = getToolkit();
  }
}
