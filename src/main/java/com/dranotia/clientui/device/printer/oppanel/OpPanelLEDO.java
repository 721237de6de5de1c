/*
 * Builds a printer operator panel from image buttons placed around a remote LCD view, and forwards
 * each click to onButtonPress as a fixed key string. The static block loads the button images once
 * for the class. The constructor lays out a main row holding the Menu column and the LCD proxy
 * obtained from the conduit, above a bottom row holding Back, a Left/Select/Right cluster and
 * Stop. initialize() then registers this object as a "panelData" observer, and shutDown() removes
 * that registration and stops the LCD proxy. The EventListener callbacks are empty, so conduit
 * data does not change this panel.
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

//-----------------------------------------------------------------------------//
// OpPanelLEDO class
//-----------------------------------------------------------------------------//
public class OpPanelLEDO extends BaseOpPanel implements EventListener {
	// path to image files
	static final String PATH = "/graphics/oppanel/LEDO/";

	// images for buttons
	static ImageIcon _menu, _menuPressed, _menuRollover,
					 _stopCancel, _stopCancelPressed, _stopCancelRollover,
					 _back, _backPressed, _backRollover,
					 _left, _leftPressed, _leftRollover,
					 _select, _selectPressed, _selectRollover,
					 _right, _rightPressed, _rightRollover,
					 _go, _goPressed, _goRollover;

	// VisualProxy to LCD display
	VisualProxy _LCD;

    /***** Static initialization *******/
    static {
        // Images load when the class is first initialized and are shared by every instance; if one
        // load throws, that image and all the ones after it stay null.
        try {
            _menu = new ImageIcon(ImageLoader.getImage(PATH + "Menu.gif"));
            _menuPressed = new ImageIcon(ImageLoader.getImage(PATH + "MenuPressed.gif"));
            _menuRollover = new ImageIcon(ImageLoader.getImage(PATH + "MenuRollover.gif"));
            _stopCancel = new ImageIcon(ImageLoader.getImage(PATH + "StopCancel.gif"));
            _stopCancelPressed = new ImageIcon(ImageLoader.getImage(PATH + "StopCancelPressed.gif"));
            _stopCancelRollover = new ImageIcon(ImageLoader.getImage(PATH + "StopCancelRollover.gif"));
            _back = new ImageIcon(ImageLoader.getImage(PATH + "Back.gif"));
            _backPressed = new ImageIcon(ImageLoader.getImage(PATH + "BackPressed.gif"));
            _backRollover = new ImageIcon(ImageLoader.getImage(PATH + "BackRollover.gif"));
            _left = new ImageIcon(ImageLoader.getImage(PATH + "Left.gif"));
            _leftPressed = new ImageIcon(ImageLoader.getImage(PATH + "LeftPressed.gif"));
            _leftRollover = new ImageIcon(ImageLoader.getImage(PATH + "LeftRollover.gif"));
            _select = new ImageIcon(ImageLoader.getImage(PATH + "Select.gif"));
            _selectPressed = new ImageIcon(ImageLoader.getImage(PATH + "SelectPressed.gif"));
            _selectRollover = new ImageIcon(ImageLoader.getImage(PATH + "SelectRollover.gif"));
            _right = new ImageIcon(ImageLoader.getImage(PATH + "Right.gif"));
            _rightPressed = new ImageIcon(ImageLoader.getImage(PATH + "RightPressed.gif"));
            _rightRollover = new ImageIcon(ImageLoader.getImage(PATH + "RightRollover.gif"));
            _go = new ImageIcon(ImageLoader.getImage(PATH + "Go.gif"));
            _goPressed = new ImageIcon(ImageLoader.getImage(PATH + "GoPressed.gif"));
            _goRollover = new ImageIcon(ImageLoader.getImage(PATH + "GoRollover.gif"));
        } catch (IOException e) {
            // Only the exception text is printed, and class initialization still completes.
            System.err.println("Error loading LEDO_Astros images: " + e.getMessage());
        }
    }
    
    MVPLabel _indicator;


	//-------------------------------------------------------------------------//
	// Constructor/Initializer
	//-------------------------------------------------------------------------//
    public OpPanelLEDO(OutputConduit conduit, String printer) {
        super(conduit, printer);

        // BorderLayout puts mainPanel in the center and bottomPanel along the south edge.
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2),
                                                     BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        setBackground(BACKGROUND);

        // main panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        // Glue placed before the menu column takes the spare width, so the Menu column and the LCD
        // sit at the right end of the row.
        mainPanel.add(Box.createHorizontalGlue());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        mainPanel.setBackground(BACKGROUND);

        // menu
        // Menu Panel
        JPanel menu_panel = new JPanel();
        menu_panel.setLayout(new BoxLayout(menu_panel, BoxLayout.Y_AXIS));
        menu_panel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
        menu_panel.setBackground(BACKGROUND);
        PanelLabel menuLabel = new PanelLabel("Menu");
        // Centre alignment on both the label and the button lines them up on one vertical axis
        // inside the Y_AXIS box.
        menuLabel.setAlignmentX(Component.CENTER_ALIGNMENT);        
        menu_panel.add(menuLabel);
        PanelButton menuButton = new PanelButton(_menu, _menuPressed, _menuRollover, "Menu");
        menuButton.setAlignmentX(Component.CENTER_ALIGNMENT);        
        menuButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The string sent is fixed here, not taken from the button's tooltip or label, so
                // changing it changes the command that the click produces.
                onButtonPress("Menu");
            }
        });
        menu_panel.add(menuButton);
        mainPanel.add(menu_panel);

        // LCD
        _LCD = _conduit.requestVisualProxy("clientui.device.printer.oppanel.OpPanelLCD", _printer);
        ((JComponent)_LCD).setBorder(BorderFactory.createEmptyBorder(2, -50, 2, 4));
        ((JComponent)_LCD).setBackground(BACKGROUND);
        // The cast to JComponent is needed to add the proxy to the panel; if requestVisualProxy
        // returns something that is not a JComponent, ClassCastException is thrown.
        mainPanel.add((JComponent)_LCD);

        // add main panel     
        add(mainPanel, BorderLayout.CENTER);

        // bottom panel
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        // As in mainPanel, leading glue pushes the bottom controls to the right when there is
        // extra width.
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 5, 0));
        bottomPanel.setBackground(BACKGROUND);

        // Back Panel
        JPanel back_panel = new JPanel();
        back_panel.setLayout(new BoxLayout(back_panel, BoxLayout.Y_AXIS));
        back_panel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 5));
        back_panel.setBackground(BACKGROUND);
        PanelLabel backLabel = new PanelLabel("Back");
        backLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        back_panel.add(backLabel);
        PanelButton backButton = new PanelButton(_back, _backPressed, _backRollover, "Back");
        backButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The Back button sends "Return", not "Back".
                onButtonPress("Return");
            }
        });
        back_panel.add(backButton);
        bottomPanel.add(back_panel);

        // Select Panel
        JPanel select_panel = new JPanel();
        select_panel.setLayout(new BoxLayout(select_panel, BoxLayout.Y_AXIS));
        select_panel.add(Box.createHorizontalGlue());
        select_panel.setBorder(BorderFactory.createEmptyBorder(2, 20, 2, 5));
        select_panel.setBackground(BACKGROUND);
        PanelLabel selectLabel = new PanelLabel("Select");
        selectLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        select_panel.add(selectLabel);
        // choose panel
        JPanel choose_panel = new JPanel();
        // Left, Select and Right sit side by side in one X_AXIS row under the single "Select"
        // label.
        choose_panel.setLayout(new BoxLayout(choose_panel, BoxLayout.X_AXIS));
        choose_panel.setBackground(BACKGROUND);
        // left
        PanelButton leftButton = new PanelButton(_left, _leftPressed, _leftRollover, "Left");
        leftButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        leftButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {          
                onButtonPress("Left");
            }
        });
        choose_panel.add(leftButton);
        // select
        PanelButton selectButton = new PanelButton(_select, _selectPressed, _selectRollover, "Select");
        selectButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        selectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onButtonPress("Select");
            }
        });
        choose_panel.add(selectButton);
        // right
        PanelButton rightButton = new PanelButton(_right, _rightPressed, _rightRollover, "Right");
        rightButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        rightButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onButtonPress("Right");
            }
        });
        choose_panel.add(rightButton);
        select_panel.add(choose_panel);
        bottomPanel.add(select_panel);

        // Stop Panel
        JPanel stop_panel = new JPanel();
        stop_panel.setLayout(new BoxLayout(stop_panel, BoxLayout.Y_AXIS));
        stop_panel.setBorder(BorderFactory.createEmptyBorder(2, 15, 2, 0));
        stop_panel.setBackground(BACKGROUND);
        PanelLabel stopLabel = new PanelLabel("Stop");
        stopLabel.setAlignmentX(Component.CENTER_ALIGNMENT);        
        stop_panel.add(stopLabel);
        PanelButton stopButton = new PanelButton(_stopCancel, _stopCancelPressed, _stopCancelRollover,
													 "Stop");
        stopButton.setAlignmentX(Component.CENTER_ALIGNMENT);        
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onButtonPress("Stop");
            }
        });
        stop_panel.add(stopButton);
        // A Swing component has only one parent, so the add to bottomPanel that follows takes
        // stop_panel back out of mainPanel; Stop ends up only at the right end of the bottom row.
        mainPanel.add(stop_panel);
        bottomPanel.add(stop_panel);
        add(bottomPanel, BorderLayout.SOUTH);

    }

    //-------------------------------------------------------------------------//
    // EventListener implementation
    //-------------------------------------------------------------------------//
    public void dataUpdate(Hashtable attributes) {
    }

    /**
     * This callback and the two around it have empty bodies, so failed requests, pushed updates
     * and events leave the panel unchanged.
     */
    public void dataRequestFailed(Vector attributes) {
    }

    public void event(String id, String event, Element data) {
    }
	
    public void initialize() {
        // The observer is registered before the current value is fetched, so an update pushed
        // between the two calls is not lost; an OutputConduitException from either call is caught
        // and nothing else happens.
        try {
            _conduit.addObserver(_printer, "panelData", this);
            // The fetched value is passed through event() the same way a pushed update would be,
            // which here has no effect.
            event(_printer, "panelData", _conduit.getData(_printer + ".remoteOpPanel.panelData"));
        } catch (OutputConduitException oce) {
        }
    }

    //-------------------------------------------------------------------------//
    // VisualProxy implementation
    //-------------------------------------------------------------------------//
    public void shutDown() {
        // _LCD is assigned in the constructor and is used here directly; the observer removal uses
        // the same printer and "panelData" key as the addObserver call in initialize().
        super.shutDown();
        _LCD.shutDown();
        _conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
    }
}
