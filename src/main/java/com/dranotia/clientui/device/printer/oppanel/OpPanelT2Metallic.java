/*
 * Shows a printer operator panel with an LCD view, a keypad, Go and Stop buttons and a power
 * indicator driven by live "panelData" events. initialize() fetches the panel description through
 * a conduit method call and caches it. It then builds the grid and gives each button the
 * selectable id looked up by name in that description, and only after that subscribes and pushes
 * one fresh copy through event(). event() reads the first LED's first state duration and swaps the
 * power icon on the Swing event thread. shutDown() stops the LCD proxy if one was created, and
 * unsubscribes.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

//-----------------------------------------------------------------------------//
// OpPanelT2Metallic class
//-----------------------------------------------------------------------------//
public class OpPanelT2Metallic extends BaseOpPanel implements EventListener {
	// path to image files
	static final String PATH = "/graphics/oppanel/metallic/";

	// images for indicators
    static ImageIcon _powerOn, _powerBusy, _bulb;

	// images for buttons
    // keypad
	static ImageIcon _menuLeft, _leftPressed, _leftRollover,
	                 _menuRight, _rightPressed, _rightRollover,
	                 _menuSelect, _selectPressed, _selectRollover,
	                 _menuReturn, _returnPressed, _returnRollover;
	// special keys                 
    static ImageIcon _menuGo, _goPressed, _goRollover, _menuStop, _stopPressed, _stopRollover;

    /***** Static initialization *******/
    static {
        // Icons load once per class and are shared by all instances; an IOException stops loading
        // at the failing file, leaving it and every icon after it null, and the error is only
        // printed.
        try {
            // indicators
            _powerOn = new ImageIcon(ImageLoader.getImage(PATH + "PowerOn.gif"));
            _powerBusy = new ImageIcon(ImageLoader.getImage(PATH + "PowerBusy.gif"));
            // The bulb image comes from a fixed path outside PATH.
            _bulb = new ImageIcon(ImageLoader.getImage("/graphics/oppanel/optras/Bulb.gif"));

            // keypad images
            _menuGo = new ImageIcon(ImageLoader.getImage(PATH + "MenuGo.gif"));
            _goPressed = new ImageIcon(ImageLoader.getImage(PATH + "GoPressed.gif"));
            _goRollover = new ImageIcon(ImageLoader.getImage(PATH + "GoRollover.gif"));
            _menuStop = new ImageIcon(ImageLoader.getImage(PATH + "MenuStop.gif"));
            _stopPressed = new ImageIcon(ImageLoader.getImage(PATH + "StopPressed.gif"));
            _stopRollover = new ImageIcon(ImageLoader.getImage(PATH + "StopRollover.gif"));
            
            _menuLeft = new ImageIcon(ImageLoader.getImage(PATH + "MenuLeft.gif"));
            _leftPressed = new ImageIcon(ImageLoader.getImage(PATH + "LeftPressed.gif"));
            _leftRollover = new ImageIcon(ImageLoader.getImage(PATH + "LeftRollover.gif"));
            _menuRight = new ImageIcon(ImageLoader.getImage(PATH + "MenuRight.gif"));
            _rightPressed = new ImageIcon(ImageLoader.getImage(PATH + "RightPressed.gif"));
            _rightRollover = new ImageIcon(ImageLoader.getImage(PATH + "RightRollover.gif"));

            _menuSelect = new ImageIcon(ImageLoader.getImage(PATH + "MenuSelect.gif"));
            _selectPressed = new ImageIcon(ImageLoader.getImage(PATH + "SelectPressed.gif"));
            _selectRollover = new ImageIcon(ImageLoader.getImage(PATH + "SelectRollover.gif"));

            _menuReturn = new ImageIcon(ImageLoader.getImage(PATH + "MenuReturn.gif"));
            _returnPressed = new ImageIcon(ImageLoader.getImage(PATH + "ReturnPressed.gif"));
            _returnRollover = new ImageIcon(ImageLoader.getImage(PATH + "ReturnRollover.gif"));
        } catch (IOException e) {
            System.err.println("Error loading OptraT2Metallic images: " + e.getMessage());
        }
    }

	// VisualProxy to LCD display
	VisualProxy _LCD;

    // Indicators
    MVPLabel _indicator; // power indicator

    /**
     * Set by initialize() and read only by buildGUI(); it stays null until the conduit call
     * succeeds.
     */
    private Element _opPanelData;

	//-------------------------------------------------------------------------//
	// Constructor/Initializer
	//-------------------------------------------------------------------------//
    public OpPanelT2Metallic(OutputConduit conduit, String printer) {
        // Nothing is built here: the panel stays empty until initialize() runs, because building
        // needs the configuration fetched there.
        super(conduit, printer);
    }

    public void initialize() {
        // The order matters: _opPanelData must be set before buildGUI reads it, and buildGUI must
        // create _indicator before event() uses it. If the first call throws, nothing is built or
        // subscribed and only the error is printed.
        try {
            // cache opPanelData for building the GUI
            _opPanelData = _conduit.callMethod(_printer + ".configuration", "opPanel", new ListElem());
            // build the GUI
            buildGUI();
            // subscribe to event updates
            _conduit.addObserver(_printer, "panelData", this);
            // get a fresh initial copy of the data to update the GUI
            event(_printer, "panelData",
                  _conduit.getData((_printer + ".remoteOpPanel.panelData")));
        } catch (OutputConduitException oce) {
            System.err.println("Error initializing OpPanelT2Metallic panel for " + _printer + ": " + oce.getMessage());
        }
    }

    //-------------------------------------------------------------------------//
    // EventListener implementation
    //-------------------------------------------------------------------------//
    public void event(String id, String event, Element data) {
        // Check power indicator: a short duration on the first LED state means blinking
        final boolean blinking =
            (data.getChild("real").getChild("leds").getChild(0).getChild("state").getChild(0).
                 getChild("duration").intValue() < 1200);
        // update the indicator on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            // blinking is true for a duration below 1200; for example 800 shows _powerBusy, while
            // 1200 or 3000 shows _powerOn. data must not be null, or event() throws before
            // anything is scheduled.
            _indicator.setIcon((blinking ? _powerBusy : _powerOn));
            // The new icon can have a different size, so the label is invalidated and laid out
            // again before it is repainted.
            _indicator.invalidate();
            _indicator.revalidate();
            _indicator.repaint();
        }});
    }
	
    //-------------------------------------------------------------------------//
    // VisualProxy implementation
    //-------------------------------------------------------------------------//
    public void shutDown() {
        super.shutDown();
        // _LCD is still null when initialize() never ran or failed before buildGUI, hence the
        // check.
        if (_LCD != null) {
            _LCD.shutDown();
        }
        // Undoes the addObserver call in initialize(), using the same printer and "panelData" key.
        _conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
    }

    /**
     * Needs _opPanelData to be set, and should run only once, since each call adds another full
     * set of components to this panel.
     */
    void buildGUI() {
        // build an id mapping for buttons
        Element buttons = _opPanelData.
            getChild("Real Panel Data").getChild("buttons");
        // Maps each button's "name" text to the selectableId of its press entry "0"; a later
        // button with the same name overwrites an earlier one. For example, a "Go" entry with
        // selectableId 21 becomes Go -> 21, and the Go button then sends "21".
        Hashtable buttonIDs = new Hashtable(); // maps button names to ids
        for (Enumeration e = buttons.getChildren(); e.hasMoreElements();) {
            Element button = (Element)e.nextElement();
            buttonIDs.put(button.getChild("name").stringValue(),
                          new Integer(button.getChild("press").getChild("0").getChild("selectableId").intValue()));
        }
    
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2),
                                                     BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        setBackground(BACKGROUND);
        // One constraints object is reused for every add; GridBagLayout copies it on each add, so
        // every field keeps its last value until it is reset. For example, gridwidth 1 set for the
        // blank row still applies to the Select and Return labels.
        GridBagConstraints gbc = new GridBagConstraints();
        // set default constraints
        gbc.fill = GridBagConstraints.NONE;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;

        // top
        _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);
        // The LCD spans columns 1 to 6 of row 1, which sets the width the keypad below lines up
        // against.
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.gridwidth = 6;
        gbc.gridheight = 1;
        add((JComponent)_LCD, gbc);
        // blank row between LCD and keypad
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        // A one-space label gives row 2 a height; GridBagLayout gives a row with no components
        // zero height.
        add(new JLabel(" "), gbc);
        // keypad
        // 1-2 menu left/right, 4 select, 6 return
        PanelLabel label = new PanelLabel("1Menu2");
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        add(label, gbc);
        label = new PanelLabel("Select3");
        gbc.gridx = 4;
        gbc.gridwidth = 1;
        add(label, gbc);
        label = new PanelLabel("Return4");
        gbc.gridx = 6;
        add(label, gbc);
        PanelButton button = new PanelButton(_menuLeft, _leftPressed, _leftRollover,
                                             "OpPanelPrevious");
        // Hashtable.get returns null for a name missing from the configuration, so toString would
        // throw here and the rest of the GUI would not be built. The final local lets the listener
        // capture the id.
        final String id10 = buttonIDs.get("Menu -").toString();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onButtonPress(id10);
            }
        });
        gbc.gridx = 1;
        gbc.gridy = 4;
        add(button, gbc);
        button = new PanelButton(_menuRight, _rightPressed, _rightRollover,
                                             "OpPanelNext");
        final String id12 = buttonIDs.get("Menu +").toString();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onButtonPress(id12);
            }
        });
        gbc.gridx = 2;
        add(button, gbc);
        button = new PanelButton(_menuSelect, _selectPressed, _selectRollover,
                                             "OpPanelSelect");
        final String id11 = buttonIDs.get("Select").toString();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onButtonPress(id11);
            }
        });
        // Adds a 4-pixel left margin inside the Select button only.
        button.setMargin(new Insets(0, 4, 0, 0));
        gbc.gridx = 4;
        add(button, gbc);
        button = new PanelButton(_menuReturn, _returnPressed, _returnRollover,
                                             "OpPanelReturn");
        final String id13 = buttonIDs.get("Return").toString();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onButtonPress(id13);
            }
        });
        gbc.gridx = 6;
        add(button, gbc);
        // indicators
        // 1 power, 3-4 go, 5-6 stop
        // icons
        _indicator = new MVPLabel(_powerOn, "OpPanelPowerIcon");
        gbc.gridx = 1;
        gbc.gridy = 6;
        add(_indicator, gbc);
        // The bulb sits below the power icon in column 1; row 5 holds no component and so takes no
        // height.
        gbc.gridy = 7;
        add(new MVPLabel(_bulb, "OpPanelBulbIcon"), gbc);
        // buttons
        button = new PanelButton(_menuGo, _goPressed, _goRollover, "OpPanelGo");
        final String id21 = buttonIDs.get("Go").toString();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onButtonPress(id21);
            }
        });
        // The WEST anchor and gridwidth 2 set here stay in force for the Stop button and both
        // labels below, so each is pinned to the left of its two-column cell.
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 3;
        gbc.gridy = 6;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        add(button, gbc);
        button = new PanelButton(_menuStop, _stopPressed, _stopRollover, "OpPanelStop");
        final String id19 = buttonIDs.get("Stop").toString();
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onButtonPress(id19);
            }
        });
        gbc.gridx = 5;
        gbc.gridy = 6;
        add(button, gbc);
        // labels
        label = new PanelLabel("Go5");
        gbc.gridx = 3;
        gbc.gridy = 7;
        // pad short labels horizontally to a minimum width
        int padWidth = 39 - (label.getText().length() * 7);
        gbc.ipadx = (padWidth > 0) ? padWidth : 0; 
        add(label, gbc);
        label = new PanelLabel("Stop6");
        gbc.gridx = 5;
        padWidth = 39 - (label.getText().length() * 7);
        gbc.ipadx = (padWidth > 0) ? padWidth : 0; 
        add(label, gbc);
    }
}
