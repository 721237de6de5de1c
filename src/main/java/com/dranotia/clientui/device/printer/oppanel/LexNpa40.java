/*
 * Draws a printer operator panel with six status LEDs and three command buttons, and keeps the
 * LEDs in step with printer state sent through the output conduit. The constructor builds the
 * grid; initialize registers the panel as an observer for panelData and then fetches the current
 * data. Each update, from that fetch or from the conduit, goes through event, which turns LED
 * state strings into icons and applies them on the Swing event thread. Button presses forward a
 * fixed command string to onButtonPress in BaseOpPanel, and shutDown removes the observer added in
 * initialize.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * NPA Panel
 */
public class LexNpa40 extends BaseOpPanel
    implements EventListener
{
    // panel images
    static ImageIcon _ledYellow;
    static ImageIcon _ledGreen;
    static ImageIcon _ledOff;
    static ImageIcon _ledBlink;

    static ImageIcon _menuButton;
    static ImageIcon _buttonPressed;
    static ImageIcon _buttonRollover;

    // path to the images
    static final String PATH = "/graphics/oppanel/optrae/";

    /**
     * Runs once when the class loads, so all instances share these seven icons. One try covers
     * every load, so if one throws IOException the message is printed and that icon and every one
     * after it stay null.
     */
    static
    {
        try
        {
            // load the panel images
            _ledYellow = new ImageIcon(ImageLoader.getImage(PATH + "lightyellow.gif"));
            _ledGreen = new ImageIcon(ImageLoader.getImage(PATH + "lightgreen.gif"));
            _ledOff = new ImageIcon(ImageLoader.getImage(PATH + "lightoff.gif"));
            _ledBlink = new ImageIcon(ImageLoader.getImage(PATH + "lightBlink.gif"));
            _menuButton = new ImageIcon(ImageLoader.getImage(PATH + "MenuButton.gif"));
            _buttonPressed = new ImageIcon(ImageLoader.getImage(PATH + "ButtonPressed.gif"));
            _buttonRollover = new ImageIcon(ImageLoader.getImage(PATH + "ButtonRollover.gif"));
        }
        catch (IOException e)
        {
            System.err.println("Error loading OptraE images: " + e.getMessage());
        }
    }

    /**
     * Construct a panel
     */
    public LexNpa40(OutputConduit conduit, String printer)
    {
        super(conduit, printer);

        // Each row puts an LED or button in column 1 and its text label in column 2. gridy steps
        // by 2, so the rows fall on 2, 4, 6 and so on up to 20, and the odd rows stay empty.
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        setBackground(BaseOpPanel.BACKGROUND);

        GridBagConstraints con = new GridBagConstraints();
        con.fill = GridBagConstraints.NONE;
        con.ipadx = 0;
        con.ipady = 0;
        con.weightx = 0.0;
        con.weighty = 0.0;
        con.gridwidth = 1;
        con.gridheight = 1;

        // ready LED
        _ready = new MVPLabel(_ledGreen, "OpPanelReadyData");
        con.gridx = 1;
        con.gridy = 2;
        add(_ready, con);

        // ready label
        PanelLabel label = new PanelLabel("ReadyData");
        con.gridx = 2;
        add(label, con);

        // cartridge LED
        _toner = new MVPLabel(_ledOff, "OpPanelCartridgeLow");
        con.gridx = 1;
        con.gridy += 2;
        add(_toner, con);

        // cartridge label
        label = new PanelLabel("CartridgeLow");
        con.gridx = 2;
        add(label, con);

        // load paper LED
        _loadPaper = new MVPLabel(_ledOff, "OpPanelLoadPaper");
        con.gridx = 1;
        con.gridy += 2;
        add(_loadPaper, con);

        // load paper label
        label = new PanelLabel("LoadPaper");
        con.gridx = 2;
        add(label, con);

        // paper jam LED
        _paperJam = new MVPLabel(_ledOff, "OpPanelPaperJam");
        con.gridx = 1;
        con.gridy += 2;
        add(_paperJam, con);

        // paper jam label
        label = new PanelLabel("PaperJam");
        con.gridx = 2;
        add(label, con);

        // error LED
        _error = new MVPLabel(_ledOff, "OpPanelError");
        con.gridx = 1;
        con.gridy += 2;
        add(_error, con);

        // error label
        label = new PanelLabel("Error");
        con.gridx = 2;
        add(label, con);

        // spacer
        JLabel spacer = new JLabel(" ");
        // gridx is still 2 from the error label, so the spacer goes in column 2 of row 12 and
        // leaves a blank row between the error LED (row 10) and the press button LED (row 14).
        con.gridy += 2;
        add(spacer, con);

        // press button LED
        _pressButton = new MVPLabel(_ledOff, "OpPanelPressButton");
        con.gridx = 1;
        con.gridy += 2;
        add(_pressButton, con);

        // press button label
        label = new PanelLabel("PressButton");
        con.gridx = 2;
        add(label, con);

        // continue button
        PanelButton button = new PanelButton(_menuButton, _buttonPressed, _buttonRollover, "OpPanelContinue");
        // The three buttons share the same three images and differ only in their name and the
        // command string they send: Continue, Detail or Reset.
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                onButtonPress("Continue");
            }
        });

        con.gridx = 1;
        con.gridy += 2;
        add(button, con);

        // continue label
        label = new PanelLabel("Continue");
        con.gridx = 2;
        add(label, con);

        // detail button
        button = new PanelButton(_menuButton, _buttonPressed, _buttonRollover, "OpPanelDetail");
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                onButtonPress("Detail");
            }
        });

        con.gridx = 1;
        con.gridy += 2;
        add(button, con);

        // detail label
        label = new PanelLabel("Detail");
        con.gridx = 2;
        add(label, con);

        // reset button
        button = new PanelButton(_menuButton, _buttonPressed, _buttonRollover, "OpPanelReset");
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                onButtonPress("Reset");
            }
        });

        con.gridx = 1;
        con.gridy += 2;
        add(button, con);

        // reset label
        label = new PanelLabel("Reset");
        con.gridx = 2;
        add(label, con);
    }

    /**
     * Callback from the output conduit
     */
    public void event(String printer, String name, Element data)
    {
        // convert leds to images
        ElementIterator it = data.getChild("leds").iterator();

        // The children of leds are read by position only: ready, toner, load paper, paper jam,
        // error, press button. Their names are never checked, so the order of the incoming data
        // decides which LED each state drives.
        String status = it.next().getChild("state").stringValue();
        final ImageIcon readyIcon;
        // For example, On gives green, Blink gives the blink image, and an unlisted value such as
        // Flash falls through to yellow.
        if (status.equals("On"))
            readyIcon = _ledGreen;
        else if (status.equals("Off"))
            readyIcon = _ledOff;
        else if (status.equals("Blink"))
            readyIcon = _ledBlink;
        else
            // unknown state
            readyIcon = _ledYellow;

        status = it.next().getChild("state").stringValue();
        final ImageIcon tonerIcon;
        // The four warning LEDs use yellow for On, so on these LEDs On looks the same as an
        // unknown state.
        if (status.equals("On"))
            tonerIcon = _ledYellow;
        else if (status.equals("Off"))
            tonerIcon = _ledOff;
        else if (status.equals("Blink"))
            tonerIcon = _ledBlink;
        else
            // unknown state
            tonerIcon = _ledYellow;

        status = it.next().getChild("state").stringValue();
        final ImageIcon loadPaperIcon;
        if (status.equals("On"))
            loadPaperIcon = _ledYellow;
        else if (status.equals("Off"))
            loadPaperIcon = _ledOff;
        else if (status.equals("Blink"))
            loadPaperIcon = _ledBlink;
        else
            // unknown state
            loadPaperIcon = _ledYellow;

        status = it.next().getChild("state").stringValue();
        final ImageIcon paperJamIcon;
        if (status.equals("On"))
            paperJamIcon = _ledYellow;
        else if (status.equals("Off"))
            paperJamIcon = _ledOff;
        else if (status.equals("Blink"))
            paperJamIcon = _ledBlink;
        else
            // unknown state
            paperJamIcon = _ledYellow;

        status = it.next().getChild("state").stringValue();
        final ImageIcon errorIcon;
        if (status.equals("On"))
            errorIcon = _ledYellow;
        else if (status.equals("Off"))
            errorIcon = _ledOff;
        else if (status.equals("Blink"))
            errorIcon = _ledBlink;
        else
            // unknown state
            errorIcon = _ledYellow;

        status = it.next().getChild("state").stringValue();
        final ImageIcon pressButtonIcon;
        // Like ready, the press button LED uses green for On.
        if (status.equals("On"))
            pressButtonIcon = _ledGreen;
        else if (status.equals("Off"))
            pressButtonIcon = _ledOff;
        else if (status.equals("Blink"))
            pressButtonIcon = _ledBlink;
        else
            // unknown state
            pressButtonIcon = _ledYellow;

        // swing should be run in the Swing event thread
        SwingUtilities.invokeLater(new Runnable()
        {
            // The icons are chosen on the calling thread and passed in through final locals, so
            // all six changes are applied together in a single pass on the event thread.
            public void run()
            {
                _ready.setIcon(readyIcon);
                _toner.setIcon(tonerIcon);
                _loadPaper.setIcon(loadPaperIcon);
                _paperJam.setIcon(paperJamIcon);
                _error.setIcon(errorIcon);
                _pressButton.setIcon(pressButtonIcon);

                // tell the panel to rearrange itself
                revalidate();
                // and redraw itself
                repaint();
            }
        });
    }

    /**
     * Do the initial data retrieval for the panel.
     */
    public void initialize()
    {
        // Registering before the fetch means a change that comes after getData still reaches
        // event. On an OutputConduitException the ready LED is turned off, so no LED shows a
        // ready state.
        try
        {
            // add ourselves to the conduit for state updates
            _conduit.addObserver(_printer, "panelData", this);

            // get the panel data
            Element data = _conduit.getData(_printer + ".remoteOpPanel.panelData");
            // Calling event directly uses the same state-to-icon mapping for the first display as
            // for later updates.
            event(_printer, "panelData", data);
        }
        catch (OutputConduitException e)
        {
        // XXX: report the error somehow
            System.err.println("Error retrieving panel data: " + e.getMessage());
            // The constructor starts ready as green and the other five as off, so this single
            // change makes every LED show off.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    _ready.setIcon(_ledOff);
                    repaint();
                }
            });
        }
    }

    /**
     * Shutdown everything.
     */
    public void shutDown()
    {
        // The base class shuts down first. The observer is then removed using the same printer and
        // panelData key it was registered with in initialize.
        super.shutDown();
        // remove ourselves from the conduit
        _conduit.removeObserver(_printer, "panelData", this, new RemoveObserverAdapter());
    }

    // panel elements

    /** The ready LED. */
    MVPLabel _ready;
    /** The toner LED. */
    MVPLabel _toner;
    /** The load paper LED. */
    MVPLabel _loadPaper;
    /** The paper jam LED. */
    MVPLabel _paperJam;
    /** The error LED. */
    MVPLabel _error;
    /** The press button LED. */
    MVPLabel _pressButton;
}
