/*
 * Shows a setup step that lists new features: a title, an icon and a scrollable column of text
 * entries read from label resources. A static block loads the icon once for all instances. The
 * constructor builds the layout from fonts and step text passed in extraInfo. The panel holds no
 * settings, so initialize and synchronize do nothing, and eventOccurred completes the step with
 * empty data when the step is selected.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class NewFeaturesPanel  extends MVPanel
{
    /**
     * Shared by all instances; if the image cannot be read it stays null and the error is only
     * printed.
     */
    static ImageIcon _icon;
    static String _newFeatures;
    
    static
    {
        _icon = null;
        try
        {
            _icon = new ImageIcon(ImageLoader.getImage("/graphics/MV_logo_only.gif"));
        }
        catch(IOException ioe)
        {
            System.err.println("Error loading NewFeaturesPanel icon: " + ioe.getMessage());
        }
    }
    
    /**
     * Read by buildPanel for "font", "bigFont" and "stepText", and by eventOccurred for "Step".
     */
    Hashtable _extraInfo;

    /**
     * Sends blank data when a navigation event for this panel's step arrives.
     * 
     * @see com.dranotia.clientui.MVPanel#eventOccurred(java.lang.Object, java.lang.Object, int)
     */
    public boolean eventOccurred(Object source, Object details, int type)
    {

        // A selection event naming this panel's step is answered with EVENT_COMPLETE and an empty
        // string and returns at once; every other event reaches the superclass unchanged.
        switch (type)
        {
            case MVEventListener.EVENT_SELECTION:
                if (details instanceof String && details.equals(_extraInfo.get("Step")))
                    return super.eventOccurred(this, new String(""), MVEventListener.EVENT_COMPLETE);

                break;
                
            default:
                break;
        }
        
        return super.eventOccurred(source, details, type);
    }

    public NewFeaturesPanel(OutputConduit conduit, Hashtable extraInfo)
    {
        super(conduit);
        _extraInfo = extraInfo;
        // _extraInfo must be assigned before this call, because buildPanel reads the fonts and
        // step text from it.
        buildPanel();
    }
    
    public void initialize()
    {
        // nothing to do
    }
    
    public void synchronize(SynchronizationListener listener)
    {
        // nothing to do
    }
    
    private void buildPanel()
    {
        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagConstraints gbC = new GridBagConstraints();
        gbC.fill = GridBagConstraints.HORIZONTAL;
        gbC.anchor = GridBagConstraints.NORTHWEST;
        
        Font f = (Font)_extraInfo.get("font");
        Font bf = (Font)_extraInfo.get("bigFont");

        String stepText = (String)_extraInfo.get("stepText");
        String panelTitle = _labels.getString("Setup.NewFeatures");

        JLabel lblTitle = new JLabel(stepText + panelTitle);

        lblTitle.setFont(bf);
        lblTitle.requestFocus();
        
        gbC.weightx = 1.0;
        gbC.weighty = 0.0;
        gbC.gridx = 0;
        gbC.gridy = 0;                    
        add(lblTitle, gbC);        
        
        JPanel panel = new JPanel(new BorderLayout());
        panel.setFocusTraversalKeysEnabled(true);
        
        JPanel subpanel1 = new JPanel();
        subpanel1.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 7));
        JLabel lbl = new JLabel(_icon, JLabel.LEFT);
        lbl.setFocusable(false);
        subpanel1.add(lbl);

        panel.add(subpanel1, BorderLayout.WEST);
        
        JPanel features = new JPanel();
        features.setLayout(new BoxLayout(features, BoxLayout.Y_AXIS));
        features.setBorder(BorderFactory.createEmptyBorder());
        features.setBackground(SystemColor.control);

        // Feature texts are numbered from 1; a text starting with "***" ends the list
        int i = 2;
        // Example: if NewFeature1 and NewFeature2 hold text and NewFeature3 starts with "***", two
        // rows are added and the loop stops with i at 4. A zero-length text adds no row, but
        // counting goes on to the next number.
        String key = _labels.getString("SetupDescr.NewFeature" + 1);
        while (!key.startsWith("***"))
        {
            JPanel featurePanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbFC = new GridBagConstraints();
            
            gbFC.fill = GridBagConstraints.NONE;
            gbFC.anchor = GridBagConstraints.NORTHWEST;
            
            gbFC.weightx = 0.0;
            gbFC.weighty = 0.0;
            gbFC.gridx = 0;
            gbFC.gridy = 0;  

            JTextArea txtArea = new JTextArea(key);
            txtArea.setFont(f);
            txtArea.setWrapStyleWord(true);
            txtArea.setLineWrap(true);
            txtArea.setEditable(false);
            txtArea.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
            // The text area takes the panel's background and no focus, so it reads as plain text
            // rather than an input field.
            txtArea.setBackground(getBackground());
            txtArea.setFocusable(false);
            System.out.println();
            JLabel spacer = new JLabel("  -  ");
            // Column 0 stays empty, the dash goes in column 1 and the text in column 2, which
            // alone gets horizontal weight, so it fills the remaining width and wraps.
            gbFC.gridx++;
            gbFC.insets = new Insets(3, 0, 0, 0);
            
            if (0 != key.length())
            {   
                featurePanel.add(spacer, gbFC);
                gbFC.gridx++;
                gbFC.fill = GridBagConstraints.HORIZONTAL;
                gbFC.anchor = GridBagConstraints.NORTHWEST;
                gbFC.weightx = 1.0;
                featurePanel.add(txtArea, gbFC);
                features.add(featurePanel);
            }
            
            key = _labels.getString("SetupDescr.NewFeature" + i++);
        }

        JScrollPane pane1 = new JScrollPane(features); 
        pane1.setBorder(BorderFactory.createEmptyBorder());
        pane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // With horizontal scrolling turned off, the text areas wrap to the viewport width; the
        // view starts at the top left.
        pane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane1.setBorder(BorderFactory.createEmptyBorder());
        pane1.setAutoscrolls(false);
        pane1.getViewport().setViewPosition(new Point(0,0));
        
        panel.add(pane1, BorderLayout.CENTER);
        // The feature panel sits in the row under the title and, as the only row with vertical
        // weight, takes all the extra height.
        gbC.insets = new Insets(20, 20, 0, 20);
        gbC.gridy++;
        gbC.weighty = 1.0;
        gbC.fill = GridBagConstraints.BOTH;
        add(panel, gbC);
    }

}
