package com.dranotia.util;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.taskprovision.URLLauncher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;

/**
 * It loads the tips URL from the "Label" resource through LabelResourceManager.
 *
 */
public class MVPContextHelpButton extends MVPButton {
    // a static ImageIcon that is used by all MVPContextHelpButton
    static ImageIcon _icon;

    static {
        try {
            // If the image cannot be read, _icon stays null and every button is built without an
            // icon.
            _icon = new ImageIcon(ImageLoader.getImage("/graphics/tips.gif"));
        } catch (IOException exc) {
            System.err.println("Error loading tips icon: " + exc.getMessage());
        }
    }

    /**
     * Constructs and initializes a new MVPContextHelpButton object.
     *
     * @param outputConduit the OutputConduit passed on to the URL launcher.
     * @param id A string representing the location in the GUI.
     *
     */
    public MVPContextHelpButton(final OutputConduit outputConduit, final String id) {
        super("Tips", _icon);

        // our listener
        ActionListener lis = new ActionListener() {
            /**
             * Loads the url that gives description on the item.
             *
             * @param e ActionEvent that holds the action happened.
             */
            public void actionPerformed(ActionEvent e) {
                // load the appropriate URL
                LabelResource labelRes = LabelResourceManager.getLabelResource("Label");
                // The URL is read on every click, under "URL." plus the id. An id of "Discovery"
                // reads the key "URL.Discovery".
                String tipsUrl = labelRes.getString("URL." + id);

                // load the URL
                (new URLLauncher()).launchURL(outputConduit, tipsUrl, null);
            }
        };

        this.addActionListener(lis);
    }
}
