/*
 * Builds a panel with two buttons, Go (labelled Start) and Stop, and each sends its command string
 * to onButtonPress in BaseOpPanel. The panel shows no LEDs. Its event and initialize methods are
 * empty and it registers no observer with the conduit, so nothing on it changes after
 * construction. The button images are loaded once per class into static fields from the LEDO image
 * folder.
 */
package com.dranotia.clientui.device.printer.oppanel;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.ImageLoader;

import core.Element;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

/**
 * NPA panel with Go and Stop buttons.
 */
public class LexNpa80 extends BaseOpPanel
    implements EventListener
{
    // path to the images
    static final String PATH = "/graphics/oppanel/LEDO/";

    static ImageIcon _go;
    static ImageIcon _goPressed;
    static ImageIcon _goRollover;

    static ImageIcon _stopCancel;
    static ImageIcon _stopCancelPressed;
    static ImageIcon _stopCancelRollover;

    /**
     * If a load throws IOException, the message is printed, and that icon and every one loaded
     * after it stay null.
     */
    static
    {
        try
        {
            // load the panel images
            _go = new ImageIcon(ImageLoader.getImage(PATH + "Go.gif"));
            _goPressed = new ImageIcon(ImageLoader.getImage(PATH + "GoPressed.gif"));
            _goRollover = new ImageIcon(ImageLoader.getImage(PATH + "GoRollover.gif"));

            _stopCancel = new ImageIcon(ImageLoader.getImage(PATH + "StopCancel.gif"));
            _stopCancelPressed = new ImageIcon(ImageLoader.getImage(PATH + "StopCancelPressed.gif"));
            _stopCancelRollover = new ImageIcon(ImageLoader.getImage(PATH + "StopCancelRollover.gif"));
        }
        catch (IOException e)
        {
            System.err.println("Error loading OptraE images: " + e.getMessage());
        }
    }

    /**
     * Construct a panel
     */
    public LexNpa80(OutputConduit conduit, String printer)
    {
        super(conduit, printer);

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 2),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        setBackground(BaseOpPanel.BACKGROUND);

        // gridy is never set before its first step, so it starts at GridBagConstraints.RELATIVE
        // (-1). Adding 2 puts Go in row 1 and Stop in row 3. Buttons go in column 1 and labels in
        // column 2.
        GridBagConstraints con = new GridBagConstraints();
        con.fill = GridBagConstraints.NONE;
        con.ipadx = 0;
        con.ipady = 0;
        con.weightx = 0.0;
        con.weighty = 0.0;
        con.gridwidth = 1;
        con.gridheight = 1;

        // go button
        PanelButton button = new PanelButton(_go, _goPressed, _goRollover, "Go");
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                onButtonPress("Go");
            }
        });

        con.gridx = 1;
        con.gridy += 2;
        add(button, con);

        // go button label
        PanelLabel label = new PanelLabel("Start");
        con.gridx = 2;
        add(label, con);

        // stop button
        button = new PanelButton(_stopCancel, _stopCancelPressed, _stopCancelRollover, "Stop");
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                onButtonPress("Stop");
            }
        });

        con.gridx = 1;
        con.gridy += 2;
        add(button, con);

        // stop label
        label = new PanelLabel("Stop");
        con.gridx = 2;
        add(label, con);
    }

    /**
     * Callback from the output conduit
     */
    public void event(String printer, String name, Element data)
    {
    }

    /**
     * Do the initial data retrieval for the panel.
     */
    public void initialize()
    {
    }
}
