/*
 * Hosts two interchangeable filter editors, a basic one and an advanced one, both obtained as
 * visual proxies from the conduit. The Basic/Advanced toggle buttons choose which editor is shown
 * in the centre of a border layout. Settings travel as newline-separated strings, and the advanced
 * form is marked by the trailing suffix "true\nAND\n": refresh strips it to decide the mode, and
 * getFilter adds it back when reporting. Selection and completeness events from the editors are
 * recorded per mode and passed on to the superclass as the combined filter. When load/save is
 * enabled, a posted task checks the user's privilege and observes a persistent-data store of saved
 * filters, which onLoadFilter reads and onOkButton writes.
 */
package com.dranotia.clientui.filter;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.ListSelectionDialog;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.PressedButtonModel;
import com.dranotia.util.SortedLinkedList;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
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
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Registers itself with both child proxies for selection, complete and incomplete events, and with
 * its own mode buttons as an ActionListener. Document events come only from the name field of the
 * save dialog.
 */
public class MultipleFilterPanel
    extends MVPanel
    implements EventListener, ActionListener, DocumentListener
{
    /**
     * Shared by every instance and loaded once in the static initializer. If loading fails the
     * icon stays null and the button is built without an image.
     */
    static ImageIcon _basicFilterIcon;
    static ImageIcon _advancedFilterIcon;


    /**
     * Both proxies live as long as the panel, but only one is attached to the layout at a time;
     * onBasic and onAdvanced swap them.
     */
    VisualProxy    _advancedFilterPanel;
    VisualProxy    _basicFilterPanel;
    MVPButton      _basicButton;
    MVPButton      _advancedButton;
    /**
     * Load and save buttons exist only when the LoadAndSave parameter is true. Otherwise they stay
     * null, which is why later code tests them before use.
     */
    MVPButton      _loadButton = null;
    MVPButton      _saveButton = null;
    MVPButton      _clearButton;
    /**
     * OK button, name field and dialog are recreated each time onSaveFilter opens the save dialog,
     * and are null until then.
     */
    MVPButton      _okButton;
    MVPButton      _cancelButton;
    JTextField     _nameFilter;
    MVPDialog      _filterDialog;
    /**
     * Handle string returned by the GetPersistentData rule. It is the target for observing,
     * reading and writing saved filters, and stays null until the posted setup task sets it.
     */
    String         _persistentData;
    /**
     * Last collection of saved filters passed to event. Each child is read as a map holding a name
     * and a settings list, and its child names are parsed as FilterN.
     */
    Element        _savedFilters;
    /**
     * Per-mode settings strings. The value "false\n" marks a mode with no filter, and the advanced
     * string is kept without its "true\nAND\n" suffix.
     */
    String         _advancedSettings = "false\n";
    String         _basicSettings = "false\n";
    /**
     * Completeness of each mode as last reported by its editor; actionPerformed reads only the
     * flag of the selected mode.
     */
    boolean        _basicFilterComplete = true;
    boolean        _advancedFilterComplete = true;
    /**
     * Recomputed on every mode-button click and read only within that call.
     */
    boolean        _dirtyFlag     = false;
    /**
     * Set when a child editor reports an event and cleared by refresh and onClear. As a result, a
     * mode switch counts as dirty only after an edit made since the last reset.
     */
    boolean eventOccoured = false;

    static
    {
      try
      {
          _basicFilterIcon = new ImageIcon( ImageLoader.getImage("/graphics/basicfilter.gif") );
          _advancedFilterIcon = new ImageIcon( ImageLoader.getImage("/graphics/advancedfilter.gif") );
      }
      catch (IOException e)
      {
          System.err.println( "Error loading MultipleFilterPanel images: " + e.getMessage() );
      }
  }

    public MultipleFilterPanel( final OutputConduit p, final Hashtable params )
    {
        super(p);

//НАЧАЛО создания GUI
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder( 10, 10, 10, 10 ));
        setBackground(Color.white);

        // The Settings parameter is required: it is cast to String and tested for the advanced
        // suffix, so a missing value raises NullPointerException here.
        final String settings = (String)params.get("Settings");
        // Example: "x\ntrue\nAND\n" ends with the suffix and opens in advanced mode, while
        // "false\n" opens in basic mode.
        boolean endsWith = settings.endsWith("true\nAND\n");
//==========================================================================================
// ПАНЕЛЬ С КНОПКАМИ ФИЛЬТРОВ(BASIC/ADVANCED)
//==========================================================================================
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.setBackground(Color.white);
        // Custom border that draws one black line along the bottom edge; its one-pixel bottom
        // inset reserves the room for that line.
        buttonPanel.setBorder( new Border()
                               {
                                  public void paintBorder( Component component, Graphics g, int x, int y, int width, int height )
                                  {
                                      Color oldColor = g.getColor();
                                      g.setColor( Color.black );
                                      g.drawLine( x, height - 1, width - 1, height - 1 );
                                      // Restores the previous graphics colour so that painting
                                      // after the border is unaffected.
                                      g.setColor( oldColor );
                                  }

                                  public Insets getBorderInsets( Component component )
                                  {
                                      return new Insets( 0, 0, 1, 0 );
                                  }
                                  public boolean isBorderOpaque()
                                  {
                                  return true;
                                  }
                               });

        // Putting both mode buttons in one ButtonGroup makes selecting one deselect the other, so
        // isSelected on the Basic button alone tells which mode is active.
        ButtonGroup group = new ButtonGroup();
        //---------------------------------
        //Basic filter button
        _basicButton = new MVPButton("Basic", _basicFilterIcon);
        // The mnemonic is read from the old model and copied onto the new PressedButtonModel,
        // since the mnemonic is held by the button model and would be lost in the swap.
        int mneumonic = _basicButton.getModel().getMnemonic();
        _basicButton.setModel(new PressedButtonModel());
        _basicButton.getModel().setMnemonic(mneumonic);
        _basicButton.setSelected(!endsWith);
        // Each mode button notifies this panel, whose actionPerformed reports dirty, complete or
        // incomplete state. It also notifies a second listener that swaps the visible editor.
        _basicButton.addActionListener(this);
        _basicButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {        onBasic();
            }
        });
         // Copies the current preferred size into both preferred and minimum size, so the button
         // keeps its size when the layout shrinks.
         _basicButton.setPreferredSize(new Dimension(_basicButton.getPreferredSize().width, _basicButton.getPreferredSize().height));
          _basicButton.setMinimumSize(new Dimension(_basicButton.getPreferredSize().width, _basicButton.getPreferredSize().height));
      group.add(_basicButton);
        buttonPanel.add(_basicButton);
         //---------------------------------
         //Advanced filter button
        _advancedButton = new MVPButton("Advanced", _advancedFilterIcon );
        mneumonic = _advancedButton.getModel().getMnemonic();
        _advancedButton.setModel(new PressedButtonModel());
        _advancedButton.getModel().setMnemonic(mneumonic);
        _advancedButton.setSelected( endsWith );
        _advancedButton.addActionListener(this);
        _advancedButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                 onAdvanced();
            }
        });
        _advancedButton.setPreferredSize(new Dimension(_advancedButton.getPreferredSize().width, _advancedButton.getPreferredSize().height));
        _advancedButton.setMinimumSize(new Dimension(_advancedButton.getPreferredSize().width, _advancedButton.getPreferredSize().height));
        group.add(_advancedButton);
        buttonPanel.add(_advancedButton);
        //-----------------------------------
        add( buttonPanel, BorderLayout.NORTH );
//==========================================================================================
//создаем и добавляем в контейнер панели с настройками фильтрации
//==========================================================================================
        // event types: 0 - new settings, 10 - parameters ok, 9 - parameters need to be modified
        _advancedFilterPanel = _conduit.requestVisualProxy("clientui.filter.AdvancedFilterPanel", "false\n");
        // eventOccurred routes these events by the currently selected mode button, not by which
        // editor sent them.
        _advancedFilterPanel.registerForEvent( MVEventListener.EVENT_SELECTION, this );
        _advancedFilterPanel.registerForEvent( MVEventListener.EVENT_COMPLETE, this );
        _advancedFilterPanel.registerForEvent( MVEventListener.EVENT_INCOMPLETE, this );
        //
        _basicFilterPanel  = _conduit.requestVisualProxy("clientui.filter.BasicFilterPanel", "false\n");
        _basicFilterPanel.registerForEvent( MVEventListener.EVENT_SELECTION, this );
        _basicFilterPanel.registerForEvent( MVEventListener.EVENT_COMPLETE, this );
        _basicFilterPanel.registerForEvent( MVEventListener.EVENT_INCOMPLETE, this );
        //
        if( endsWith )
            add( (JComponent)_advancedFilterPanel, BorderLayout.CENTER );
        else
            add( (JComponent)_basicFilterPanel, BorderLayout.CENTER );
 //==========================================================================================
 //панель с кнопками применить/отменить(clear,save...,load...)
 //==========================================================================================
        JPanel lowButtonPanel = new JPanel();
        lowButtonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT));
        lowButtonPanel.setBackground(Color.white);
        //-----------------------------
        if(params.containsKey("LoadAndSave") && ((Boolean)params.get("LoadAndSave")).booleanValue())
        {
            // Starts disabled; event enables it once at least one saved filter exists.
            _loadButton = new MVPButton("LoadFilter...");
            _loadButton.setEnabled(false);
            _loadButton.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e)
                { onLoadFilter(); } });
            _loadButton.setMnemonic('F');
            lowButtonPanel.add(_loadButton);
            //-----------------------------
            _saveButton = new MVPButton("SaveFilterAs...");
            // Starts disabled; the privilege check or a later selection enables it, and only if
            // the selected mode holds a non-empty filter.
            _saveButton.setEnabled(false);
            _saveButton.addActionListener(new ActionListener()
            { public void actionPerformed(ActionEvent e)
                { onSaveFilter(); } });
            lowButtonPanel.add(_saveButton);
        }
        //-----------------------------
        _clearButton = new MVPButton("Clear");
        // Clear resets both modes, not only the visible one.
        _clearButton.addActionListener(new ActionListener()
        { public void actionPerformed(ActionEvent e)
            { onClear(); } });
        lowButtonPanel.add(_clearButton);
        //-----------------------------
        add(lowButtonPanel, BorderLayout.SOUTH);
        //-----------------------------
//==========================================================================================
//проверка прав и загрузка сохраненных фильтров
//==========================================================================================
        if( params.containsKey("LoadAndSave") && ((Boolean)params.get("LoadAndSave")).booleanValue() )
        {
            // The rule and method calls are handed to the conduit's post. UI changes made inside
            // are wrapped in SwingUtilities.invokeLater so they run on the Swing event thread.
            _conduit.post( new Runnable()
                  { public void run()
                    {
                      try
                      {
                         String currentUser;
                         boolean hasPrivilege;
                         try
                         {
                              // Privilege is granted if the current user holds the Filters
                              // privilege. If that call throws MethodException, the first of the
                              // user's groups is tried instead, and a user with no groups gets no
                              // privilege.
                              currentUser = _conduit.callRule("GetCurrentUser").stringValue();
                              try
                              {
                                   _conduit.callMethod( currentUser, "getPrivilege", new ListElem().add("Filters"));
                                   hasPrivilege = true;
                              }
                              catch (MethodException e1)
                              {
                                   // Only the first group returned is consulted; later groups are
                                   // not checked.
                                   Element groups = _conduit.callMethod(currentUser, "getGroups");

                                   if (groups.getNumChildren() > 0)
                                   {
                                        try
                                        {
                                             _conduit.callMethod( groups.getChild(0).stringValue(), "getPrivilege", new ListElem().add("Filters"));
                                             hasPrivilege = true;
                                        }
                                        catch (MethodException e2)
                                        {
                                             hasPrivilege = false;
                                        }
                                   }
                                   else
                                   {
                                        hasPrivilege = false;
                                   }
                              }
                         }
                         catch (RuleException e)
                         {
                              // Without rule access, assume full privileges.
                              hasPrivilege = true;
                        }


                         if( hasPrivilege )
                         {
                              SwingUtilities.invokeLater( new Runnable()
                                                          { public void run()
                                                            {
                                                                 // The HasPrivilege client property is the marker
                                                                 // that eventOccurred, onAdvanced, onBasic and
                                                                 // setEnabled check before enabling the save button.
                                                                 _saveButton.putClientProperty("HasPrivilege", new Boolean(true));
                                                                 // Enabled only if the panel is enabled and the
                                                                 // selected mode holds a settings string other than
                                                                 // "false\n".
                                                                 _saveButton.setEnabled( isEnabled() &&
                                                                                         ( _basicButton.isSelected()
                                                                                           ? !_basicSettings.equals("false\n")
                                                                                           :!_advancedSettings.equals("false\n")
                                                                                         )
                                                                                       );
                                                           }
                                                          }
                                                        );
                         }


                         // The observer is registered before the initial read. The current data is
                         // then passed to event directly so the load button reflects filters that
                         // already exist, and a MethodException on the read is treated as an empty
                         // list.
                         _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
                         _conduit.addObserver(_persistentData, "MarkVision.Filters", MultipleFilterPanel.this);
                         try
                         {
                              event(_persistentData, "MarkVision.Filters",
                                    _conduit.callMethod(_persistentData, "getData",
                                                        new ListElem().add("MarkVision").add("Filters")));
                         }
                         catch (MethodException e1)
                         {
                              event(_persistentData, "MarkVision.Filters", new ListElem());
                         }
                      }
                      catch (OutputConduitException e2)
                      {
                           // The conduit failed: disable the panel.
                           SwingUtilities.invokeLater(new Runnable() { public void run() { setEnabled( false ); } } );
                      }
                     }
                  }
                );
        }


        // Loads the initial settings into both editors, selects the matching mode button and
        // clears eventOccoured.
        refresh( settings );
//==========================================================================================
    }

    /**
     * Called on every Basic or Advanced click. Its eventOccurred calls pass this panel as the
     * source, so they skip the local switch and go straight to the superclass.
     */
    public void actionPerformed(ActionEvent e)
    {
         // Dirty requires a non-empty filter in at least one mode and an editor event since the
         // last refresh or clear. Example: both settings "false\n" means not dirty, and the result
         // is EVENT_COMPLETE if the selected mode is complete, otherwise EVENT_INCOMPLETE.
         if( ("false\n".equals(_basicSettings) && "false\n".equals(_advancedSettings)) || eventOccoured == false)
           _dirtyFlag = false;
        else
           _dirtyFlag = true;

        if( _dirtyFlag )
           eventOccurred( MultipleFilterPanel.this, new String(), MVEventListener.EVENT_DIRTY );
        else
        {
           if(( _basicButton.isSelected() && _basicFilterComplete) ||
              (_advancedButton.isSelected() && _advancedFilterComplete) )
                eventOccurred( MultipleFilterPanel.this, new String(), MVEventListener.EVENT_COMPLETE );
           else
                eventOccurred( MultipleFilterPanel.this, new String(), MVEventListener.EVENT_INCOMPLETE );
        }
    }
//==========================================================================================
    public void changedUpdate (DocumentEvent e)
    {
         // OK stays enabled only while the name contains a non-blank character; insertUpdate and
         // removeUpdate delegate here, so every edit re-checks it.
         boolean nameSpecified = (_nameFilter.getText()).trim().length() > 0;
         if( nameSpecified == true )
             _okButton.setEnabled( true );
         else
           _okButton.setEnabled( false );
    }

    public void insertUpdate (DocumentEvent e)
    { changedUpdate(e); }

    public void removeUpdate (DocumentEvent e)
    { changedUpdate(e); }

    /**
     * Observer callback for the saved-filters path, also called once directly from the setup task.
     * It stores the element, then updates the load button on the event thread. The load button
     * exists here because registration happens only when load/save is enabled.
     */
    public void event(String data, String path, Element e)
    {
        _savedFilters = e;

        SwingUtilities.invokeLater(new Runnable()
       { public void run()
         {
              _loadButton.setEnabled( _savedFilters.getNumChildren() > 0 );
              _loadButton.revalidate();
              _loadButton.repaint();
         }
       }

        );
    }

    /**
     * Events from a child editor (any source other than this) that alreadyHandled does not reject
     * are handled here and return true. Events raised by this panel itself, and those
     * alreadyHandled rejects, go to the superclass implementation.
     */
    public boolean eventOccurred( Object source, Object o, int eventType )
    {
        if( source != this && !alreadyHandled(o, eventType) )
        {
            switch( eventType )
            {
                case MVEventListener.EVENT_SELECTION:
                    // The payload is stored in the selected mode's settings, whichever editor sent
                    // it.
                    if( _basicButton.isSelected() )
                        _basicSettings = (String)o;
                    else
                        _advancedSettings = (String)o;

                    _clearButton.setEnabled(isEnabled() && !o.equals("false\n"));
                    // Save is touched only when the privilege marker exists, so without the
                    // privilege it is never enabled here.
                    if (_saveButton != null && _saveButton.getClientProperty("HasPrivilege") != null)
                            _saveButton.setEnabled(isEnabled() && !o.equals("false\n"));

                    eventOccoured = true;
                    // The payload passed on is the combined filter from getFilter, so listeners
                    // see the advanced suffix whenever Advanced is selected.
                    super.eventOccurred(MultipleFilterPanel.this, getFilter(), MVEventListener.EVENT_SELECTION);
                    break;

                // There is no break here, so EVENT_COMPLETE continues into the shared completeness
                // handling below.
                case MVEventListener.EVENT_COMPLETE:
                    eventOccoured = true;
                case MVEventListener.EVENT_INCOMPLETE:
                    // Example: EVENT_INCOMPLETE while Advanced is selected sets
                    // _advancedFilterComplete to false and leaves the basic flag unchanged.
                    if( _basicButton.isSelected() )
                        _basicFilterComplete = (eventType == MVEventListener.EVENT_COMPLETE) ? true : false;
                    else
                        _advancedFilterComplete =  (eventType == MVEventListener.EVENT_COMPLETE) ? true : false;

                    eventOccoured = true;
                    // Unlike selection events, completeness events are passed on with the editor's
                    // own payload.
                    super.eventOccurred(MultipleFilterPanel.this, o, eventType);
                    break;

                default:
                    break;
            }
            // Return true, we handled the event.
            return true;
        }
        // Allow someone else to handle this event if need be.
        return super.eventOccurred(source, o, eventType);
    }

    /**
     * Grows the normal preferred size by however much the hidden editor exceeds the visible one in
     * each dimension, so there is room for either editor. Example: with basic 300x200 shown and
     * advanced 400x150 hidden, width grows by 100 and height by 0.
     */
    public Dimension getPreferredSize(){
        Dimension pSize = super.getPreferredSize();
        Dimension bSize = ((JComponent)_basicFilterPanel).getPreferredSize();
        Dimension aSize = ((JComponent)_advancedFilterPanel).getPreferredSize();
        if( _basicButton.isSelected() )
        {
             pSize.width += ( ( aSize.width > bSize.width ) ? ( aSize.width - bSize.width ) : 0 );
             pSize.height += ( ( aSize.height > bSize.height ) ? ( aSize.height - bSize.height ) : 0 );
        }
        else
        {
             pSize.width += ( ( bSize.width > aSize.width ) ? ( bSize.width -aSize.width ) : 0 );
             pSize.height += ( ( bSize.height > aSize.height ) ? ( bSize.height - aSize.height ) : 0 );
        }
        return pSize;
}

    /**
     * Decides the mode from the suffix of the given string and resets the other mode to "false\n".
     * Example: "a\nb\ntrue\nAND\n" stores "a\nb\n" as the advanced settings and selects Advanced.
     */
    public void refresh( final Object data )
    {
        final String settings = (String)data;
        boolean endsWith = settings.endsWith("true\nAND\n");

        if( endsWith )
        {
            _advancedSettings = settings.substring( 0, settings.length() - "true\nAND\n".length() );
            _advancedFilterComplete = true;
            _basicSettings = "false\n";
        }
        else
        {
            _basicSettings = settings;
            _basicFilterComplete = true;
            _advancedSettings = "false\n";
        }

        // Both editors are refreshed before the mode switch, so the editor that becomes visible
        // already shows the new values.
        _advancedFilterPanel.refresh(_advancedSettings);
        _basicFilterPanel.refresh(_basicSettings);

        if( endsWith )
        {
            // onAdvanced is called directly after selecting, to swap the visible editor and
            // recompute Clear and Save.
            _advancedButton.setSelected(true);
            onAdvanced();
        }
        else
        {
             _basicButton.setSelected(true);
             onBasic();
        }
        // Cleared last, so the newly loaded settings do not count as edits for the dirty check.
        eventOccoured = false;
    }

    /**
     * Propagates to both editors, including the hidden one, and to the mode buttons. It then
     * recomputes Clear from the selected mode's settings; Save follows Clear only when privileged,
     * and Load also needs saved filters to be present.
     */
    public void setEnabled( boolean enabled )
    {
        super.setEnabled(enabled);
        ((JComponent)_advancedFilterPanel).setEnabled(enabled);
        ((JComponent)_basicFilterPanel).setEnabled(enabled);
        _basicButton.setEnabled(enabled);
        _advancedButton.setEnabled(enabled);
        _clearButton.setEnabled( enabled &&
                                 ( _basicButton.isSelected()
                                   ? !_basicSettings.equals("false\n")
                                   :!_advancedSettings.equals("false\n")
                                 )
                               );
        if( _loadButton != null )
        {   _loadButton.setEnabled( enabled && _savedFilters != null && _savedFilters.getNumChildren() > 0 );
            // _saveButton is non-null here because it is created together with _loadButton.
            if( _saveButton.getClientProperty("HasPrivilege") != null )
                _saveButton.setEnabled( enabled && _clearButton.isEnabled() );
        }
    }

    public void shutDown()
    {
        // Superclass shutdown runs first; the observer is then removed using the same handle and
        // path as the registration in the setup task.
        super.shutDown();
        try
        {
            _conduit.removeObserver( _persistentData, "MarkVision.Filters", this,  new RemoveObserverAdapter());
        }
        catch (NullPointerException e)
        {
            // ignored: no observer was registered
        }
    }

//=====================================================================================
//===================ДОПОЛНИТЕЛЬНЫЕ(ВНУТРЕННИЕ) МЕТОДЫ================================
//=====================================================================================

    protected void onAdvanced()
    {
        // Detaches the basic editor and attaches the advanced one. revalidate and repaint are
        // needed because the component tree changed after the panel was shown.
        remove((JComponent)_basicFilterPanel);
        add((JComponent)_advancedFilterPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
        _clearButton.setEnabled( isEnabled() && !_advancedSettings.equals("false\n") );
        if (_saveButton != null && _saveButton.getClientProperty("HasPrivilege") != null)
            _saveButton.setEnabled(isEnabled() && !_advancedSettings.equals("false\n"));
        // Clear and Save are recomputed for the advanced settings before the editor's no-argument
        // refresh is called.
        _advancedFilterPanel.refresh();
    }

    protected void onBasic()
    {
        // Mirrors onAdvanced, with the basic editor and basic settings.
        remove((JComponent)_advancedFilterPanel);
        add((JComponent)_basicFilterPanel, BorderLayout.CENTER);
        revalidate();
        repaint();
        _clearButton.setEnabled( isEnabled() && !_basicSettings.equals("false\n") );
        if (_saveButton != null && _saveButton.getClientProperty("HasPrivilege") != null)
            _saveButton.setEnabled(isEnabled() && !_basicSettings.equals("false\n"));
        _basicFilterPanel.refresh();
    }

    /**
     * Resets both modes to the empty filter and marks both complete, disables Clear and Save, then
     * reports completion followed by the now-empty combined filter. These calls use this panel as
     * the source, so they reach the superclass directly.
     */
    protected void onClear()
    {
        _advancedSettings = new String("false\n");
        _advancedFilterComplete = true;
        _advancedFilterPanel.refresh( _advancedSettings );
        _basicSettings = new String("false\n");
        _basicFilterComplete = true;
        _basicFilterPanel.refresh( _basicSettings );
        _clearButton.setEnabled(false);
        if( _saveButton != null )
          _saveButton.setEnabled(false);
        eventOccurred(MultipleFilterPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
        eventOccurred(MultipleFilterPanel.this, getFilter(), MVEventListener.EVENT_SELECTION);
        // Reset after the events, so a following mode switch is not reported as dirty.
        eventOccoured = false;
    }

    protected void onLoadFilter()
    {
        String filter = null;
        // Names are gathered only to fill the selection dialog; the chosen name is matched again
        // against the saved filters below.
        SortedLinkedList names = new SortedLinkedList();
        ElementIterator filterIterator = _savedFilters.iterator();
        for(int i = 0; filterIterator.hasNext(); i++)
        {
            Element filterObj = filterIterator.next();
            names.add( filterObj.getChild("name").stringValue() );
        }
        Object[] filterNames = names.toArray();
        ListSelectionDialog sd = new ListSelectionDialog( this, "Name", filterNames, "Ok", "Cancel" );
        // filter stays null when OK is not pressed, and nothing is applied.
        if( sd.okPressed() )
            filter = sd.getSelectedItem().toString();
        if( filter != null )
        {
            filterIterator = _savedFilters.iterator();
            // Every saved filter carrying the chosen name is applied in turn, so the last match is
            // the one left shown.
            while( filterIterator.hasNext() )
            {
                Element filterObj = filterIterator.next();
                if( filterObj.getChild("name").stringValue().equals(filter) )
                {
                    // Rebuilds the settings string by appending a newline to each stored entry's
                    // string value. Example: string entries "x" and "y" give "x\ny\n", which has
                    // no advanced suffix and so opens in basic mode.
                    String applyStr = new String();
                    ElementIterator reference = (filterObj.getChild("settings")).iterator();
                    while( reference.hasNext() )
                        applyStr += (reference.next().stringValue() + "\n");
                    // refresh picks the mode from the rebuilt string; the two events then report
                    // completion and the applied selection to the superclass.
                    refresh(applyStr);
                    eventOccurred(MultipleFilterPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
                    eventOccurred(MultipleFilterPanel.this, applyStr, MVEventListener.EVENT_SELECTION);
                }
            }
        }
    }

    protected void onSaveFilter()
    {
       // Closing the dialog window is handled the same way as pressing Cancel.
       _filterDialog = new MVPDialog()
        {
            protected void onDialogClose()
                { MultipleFilterPanel.this.onCancelButton(); }
        };
        _filterDialog.setBounds( 450, 300, 250, 88 );
        _filterDialog.setResizable(false);
        _filterDialog.setTitle( _labels.getString("SaveFilter") );
        _filterDialog.setModal(true);
        JPanel mainPanel = new JPanel( new GridLayout(2, 1) );
        JPanel labelsPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = c.CENTER;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridx = 1;
        c.gridy = 1;
        _nameFilter = new JTextField(30);
        labelsPanel.add(new MVPLabel("Name", _nameFilter), c);
        c.weightx = 4.0;
        c.gridx++;
        c.gridwidth = 5;
        c.gridheight = 1;
        // Prefilled with the first unused default name. The document listener added below keeps OK
        // enabled only while the name is non-blank.
        _nameFilter.setText(getUniqueName());
        _nameFilter.setMinimumSize( new Dimension(180, 20) );
        _nameFilter.getDocument().addDocumentListener(this);
        labelsPanel.add(_nameFilter, c);
        JPanel buttonPanel = new JPanel( new GridBagLayout() );
        GridBagConstraints buttonConst = new GridBagConstraints();

        _okButton = new MVPButton( "Ok", MVPButton.DEFAULT_BUTTON );
        _okButton.setPreferredSize( _okButton.getMinimumSize() );
        _okButton.setEnabled( true );
        _okButton.addActionListener(new ActionListener()
           { public void actionPerformed( ActionEvent e )
                { onOkButton(); }
           });
        buttonConst.anchor = buttonConst.CENTER;
        buttonConst.gridx = 0;
        buttonConst.gridy = 0;
        buttonConst.weightx = 0.0;
        buttonConst.weighty = 0.0;
        buttonConst.insets.set( 5, 5, 5, 5 );
        buttonPanel.add( _okButton, buttonConst );

        _cancelButton = new MVPButton( "Cancel", MVPButton.CANCEL_BUTTON );
        _cancelButton.setPreferredSize( _cancelButton.getMinimumSize() );
        _cancelButton.setEnabled( true );
        _cancelButton.addActionListener(new ActionListener()
           { public void actionPerformed( ActionEvent e )
                { onCancelButton(); }
           });
        buttonConst.gridx++;
        buttonPanel.add( _cancelButton, buttonConst );

        mainPanel.add( labelsPanel );
        mainPanel.add( buttonPanel );
        _filterDialog.getContentPane().add( mainPanel );
        _filterDialog.show();
    }

    /**
     * The uniqueness loop appends " (n)" to the typed name, counting from 2, until no saved filter
     * has that name. Example: typing Mine when Mine and Mine (2) exist ends with Mine (3).
     */
    protected void onOkButton()
    {
        if( _nameFilter != null )
            if( (_nameFilter.getText().trim()).length() > 0 )
            {
                final String prefix = _nameFilter.getText();
                int  count = 2;
                boolean uniqueName= false;
                while( !uniqueName )
                {
                    uniqueName = true;
                    ElementIterator filterIterator = _savedFilters.iterator();
                    while( filterIterator.hasNext() && uniqueName)
                    {
                        Element filterObj = filterIterator.next();
                        if( _nameFilter.getText().equals(filterObj.getChild("name").stringValue()) )
                            uniqueName = false;
                    }
                    if( !uniqueName )
                       _nameFilter.setText(prefix + " ("+count + ")");
                    count++;
                }
                MapElem e = new MapElem();
                e.addChild( "name", new StringElem(_nameFilter.getText()) );
                ListElem l = new ListElem();
                // The advanced settings get their suffix back, so a loaded filter reopens in
                // advanced mode.
                String value = _advancedButton.isSelected() ? (_advancedSettings + "true\n" + "AND\n") : _basicSettings;
                // Delimiters are returned as tokens, so each newline closes one entry. A line
                // equal to true or false is stored as a boolean and anything else as a string; an
                // empty line gives an empty string because filterValue is reset. Example:
                // "x\ntrue\nAND\n" becomes the list x, boolean true, AND.
                StringTokenizer details = new StringTokenizer( value, "\n", true );
                String filterValue = "";
                while( details.hasMoreTokens() )
                {
                    String innerDetail = details.nextToken();
                    if( innerDetail.equals("\n") )
                    {
                        if( filterValue.equals("true") )
                            l.add(true);
                        else if( filterValue.equals("false") )
                            l.add(false);
                        else
                            l.add(filterValue);
                        filterValue = "";
                    }
                    else
                        filterValue = innerDetail;
                }
                e.addChild("settings", l );
                // The new entry is written under a fresh FilterN key from getUniqueReference, with
                // a MethodAdapter receiving the call's result.
                _conduit.callMethod( _persistentData, "putData",
                                     new ListElem().add("MarkVision").add("Filters."+ getUniqueReference()).add(e),
                                     new MethodAdapter());
            }
        // The dialog is disposed whether or not a name was entered.
        _filterDialog.dispose();
    }

    protected void onCancelButton()
    {
        _filterDialog.dispose();
    }

    // текущая строка с параметрами фильтрации
    private String getFilter()
    {
        // Example: with Basic selected the basic string is returned as is; with Advanced selected
        // and settings "a\n" the result is "a\ntrue\nAND\n".
        return _basicButton.isSelected() ? _basicSettings : _advancedSettings + "true\n" + "AND\n";
    }

    // получает новое имя
    private String getUniqueName()
    {
        // The FilterX label is used as a MessageFormat pattern whose argument 0 receives the
        // counter. The first count from 1 that gives a name no saved filter has is returned.
        final String prefix = _labels.getString("FilterX");
        int  count = 1;
        while(true)
        {
            String filterName = MessageFormat.format( prefix, new Object[] { String.valueOf(count) });
            boolean uniqueName= true;
            ElementIterator filterIterator = _savedFilters.iterator();
            while( filterIterator.hasNext() && uniqueName)
            {
                Element filterObj = filterIterator.next();
                if( filterName.equals(filterObj.getChild("name").stringValue()) )
                    uniqueName = false;
            }
            if( uniqueName )
                return filterName;
            count++;
        }
    }

    // получает новую ссылку
    private String getUniqueReference()
    {
        // Child names are parsed as Filter followed by a decimal number, and the result is one
        // past the largest. Example: Filter1 and Filter4 give Filter5, and no children give
        // Filter1. A suffix that is not an integer makes the Integer constructor throw
        // NumberFormatException.
        int     maxRef = 0;
        for( Enumeration e = _savedFilters.getChildNames(); e.hasMoreElements(); )
        {
            int value = new Integer( (((String)e.nextElement()).substring("Filter".length()))).intValue();
            maxRef = value > maxRef ? value : maxRef;
        }
        return "Filter" + (maxRef + 1);

    }
}
