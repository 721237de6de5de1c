package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.widget.a12y.AccessibilityHelperFactory;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPDialog;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.StorageSize;

import core.ElementIterator;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A dialog (and hidden diagnostic readout) displaying about information for
 * MarkVision
 */
public class AboutDialog extends MVPDialog
{
    //************************************************************************
    //* Statics:
    //************************************************************************

    /**
     * MVPLabel image containing splash screen
     */
    private static MVPLabel SPLASH_LABEL;

    /**
     * Labels for the properties
     */
    private static final LabelResource LABELS = LabelResourceManager.getLabelResource("Label");

    //************************************************************************
    //* Instance:
    //************************************************************************

    /**
     * The OK button
     */
    private MVPButton _okButton;

    /**
     * Are we showing the plug-in info?
     */
    private boolean _plugInInfoShowing;

    /**
     * The parent frame
     */
    private JFrame _parent;

    /**
     * TextArea used to dump diagnostics to
     */
    private JTextArea _diagnosticsTextArea;

    /**
     * Panel containing the plug-in info
     */
    private JPanel _pluginPanel;

    /**
     * Number of plugins
     */
    private int _pluginCount;

    /**
     * Map containing the plug-in name to plug-in version
     */
    private Map _plugInVersionMap = new HashMap();

    /**
     * Synchronization trigger
     */
    private Object _sync = new Object();

    /**
     * Set under _sync once the plug-in info has been applied or the screen has been built
     */
    private boolean _pluginInfoClosed;

    //************************************************************************
    //* Initialization
    //************************************************************************

    static
    {
        try
        {
            // If the splash image cannot be loaded, the stack trace is printed and SPLASH_LABEL
            // stays null; buildScreen reads its icon size without checking.
            SPLASH_LABEL = new MVPLabel(new ImageIcon(ImageLoader.getImage("/graphics/splash.gif")), "SplashImage");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    //************************************************************************
    //* Constructors:
    //************************************************************************

    /**
     * Pass in the application frame.
     * 
     * @param parent
     *            the application frame
     * @param conduit
     *            the conduit for making requests
     */
    public AboutDialog(JFrame parent, final OutputConduit conduit) 
    {
        super(parent);

        // Remember our parent
        _parent = parent;

        // Set the title
        setTitle(LABELS.getString("About"));

        // Construct the plug in panel
        _pluginPanel = new JPanel();
        _pluginPanel.setLayout(new BoxLayout(_pluginPanel, BoxLayout.Y_AXIS));
        _pluginPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        _pluginPanel.add(new MVPLabel("InstalledPlugins"));

        // Collect the plug-in information through the conduit
        conduit.post(new Runnable()
        {

            public void run()
            {
                List plugIns = new ArrayList();
                try
                {
                    // This runnable runs on whatever thread the conduit posts to, while the
                    // constructor waits on _sync for up to 5 seconds.
                    MapElem plugInInfo = (MapElem) conduit.callMethod("pluginManager", "getPluginInfo");

                    for (ElementIterator iter = plugInInfo.iterator(); iter.hasNext();)
                    {
                        MapElem mapElem = (MapElem) iter.next();
                        String displayName = null;
                        try
                        {
                            // Prefer the name translated for the JVM's user.language. Any failure
                            // here, such as a missing list or entry or a wrong element type, falls
                            // back to the plain displayName.
                            StringElem name = (StringElem) mapElem.getChild("translatedDisplayNameList")
                                    .getChild(System.getProperty("user.language"));
                            displayName = name.stringValue();
                        }
                        catch (Exception e)
                        {
                            displayName = ((StringElem) mapElem.getChild("displayName")).stringValue();
                        }
                        String version = ((StringElem) mapElem.getChild("buildInfo")).stringValue();
                        // The map is keyed by display name, so two plug-ins with the same name
                        // keep only the last version. The panel still gets both labels, and the
                        // count includes both.
                        plugIns.add(new String[] { displayName, version });
                    }
                }
                catch (MethodException e)
                {
                    e.printStackTrace();
                }

                // The wait is also released after a MethodException, so the dialog builds with
                // whatever plug-ins were read before the failure.
                synchronized (_sync)
                {
                    if (!_pluginInfoClosed)
                    {
                        for (Iterator iter = plugIns.iterator(); iter.hasNext();)
                        {
                            String[] plugIn = (String[]) iter.next();
                            _plugInVersionMap.put(plugIn[0], plugIn[1]);
                            _pluginPanel.add(new JLabel(plugIn[0]));
                            // constructPlugInInfo shows the plug-in list only when this count is
                            // above zero.
                            _pluginCount++;
                        }
                    }
                    _pluginInfoClosed = true;
                    _sync.notifyAll();
                }
            }
        });

        // Register the key stroke
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(LABELS.getString("AboutAlternateAccelerator")), "alternateKey");

        // Register the alternate action
        getRootPane().getActionMap().put("alternateKey", new AbstractAction("alternateKey")
        {
            public void actionPerformed(ActionEvent event)
            {
                // Switches between the plug-in list and the diagnostics readout, the same as a
                // double click.
                alternateTextArea();
            }
        });

        // Double clicks switch between the plug-in info and the diagnostics
        _pluginPanel.addMouseListener(new AboutDialog.AboutMouseAdapter());
        // The listener is also on the dialog itself, so a double click outside the panels still
        // switches views.
        addMouseListener(new AboutDialog.AboutMouseAdapter());

        // Load the ok button, so we have it ready for use when buildScreen is
        // invoked.
        _okButton = new MVPButton("Ok", MVPButton.DEFAULT_AND_CANCEL_BUTTON);
        // The button exists before buildScreen runs, because every rebuild adds this same instance
        // to the south panel.
        _okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onDialogClose();
            }
        });

        // Set closing to dispose
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Set to not be resizable
        setResizable(false);

        // Make it modal
        setModal(true);
        synchronized (_sync)
        {
            try
            {
                // The wait is bounded at 5000 ms. After that the screen is built with whatever
                // plug-ins have arrived so far.
                if (!_pluginInfoClosed)
                    _sync.wait(5000);
            }
            catch (InterruptedException e)
            {
            }
            _pluginInfoClosed = true;
            // This runs while _sync is held, as does the rebuild in alternateTextArea, so the two
            // never build at the same time. _plugInInfoShowing is false here, so the plug-in list
            // is shown first. When the flag is true, buildScreen shows the diagnostics instead.
            buildScreen();
        }
    }

    //************************************************************************
    //* Methods
    //************************************************************************

    /**
     * Build the screen
     */
    private void buildScreen()
    {
        // Do the special effect of the splash screen
        doSpecialEffect();

        // Set the mouse back to the default cursor
        setCursor(Cursor.getDefaultCursor());

        // Get the content panel
        JPanel contentPanel = (JPanel) getContentPane();

        // Remove everything
        contentPanel.removeAll();

        // Put the image label in the NORTH
        contentPanel.add(SPLASH_LABEL, BorderLayout.NORTH);

        // Put the panel in the center
        if (_plugInInfoShowing)
            contentPanel.add(constructDiagnosticInfo(), BorderLayout.CENTER);
        else
            contentPanel.add(constructPlugInInfo(), BorderLayout.CENTER);

        // Do the south button
        JPanel southPanel = new JPanel();
        southPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        southPanel.add(_okButton);

        // Put the south panel in the south
        contentPanel.add(southPanel, BorderLayout.SOUTH);

        // Set the preferred size of the content panel to the size of th4e
        // splash screen + 200 in height for the bottom panel
        contentPanel.setPreferredSize(new Dimension(SPLASH_LABEL.getIcon().getIconWidth(), SPLASH_LABEL.getIcon()
                .getIconHeight()
                + 200));

        // Pack
        pack();

        // Give the button focus
        _okButton.requestFocus();

        // Center in the app frame
        if (!System.getProperty("os.name").startsWith("Mac OS"))
        {
            // Outside Mac OS, the dialog is placed relative to the application frame.
            setLocationRelativeTo(_parent);
        }
        else
        {
            // On Mac OS the dialog is centred on the screen. For example, a 1280x800 screen and a
            // 400x500 dialog give (440, 150).
            setLocation(
                    (Toolkit.getDefaultToolkit().getScreenSize().width - getSize().width) / 2,
                    (Toolkit.getDefaultToolkit().getScreenSize().height - getSize().height) / 2);
        }
    }

    /**
     * Construct the plug in info
     * 
     * @return jpanel filled with plug in info
     */
    private JPanel constructPlugInInfo()
    {
        // Construct the copyright
        String text = LABELS.getString("Copyright");
        text = MessageFormat.format(text, new Object[]
        {
            ConfigResourceManager.getConfigResource("MarkVision").getValue("CopyrightDate")
        });

        // Construct the text area
        JTextArea textArea = new JTextArea(text);
        textArea.setFont(UIManager.getFont("Label.font"));
        textArea.setForeground(Color.black);
        // Matching the selected text color to the foreground keeps a selection from changing how
        // the text looks.
        textArea.setSelectedTextColor(textArea.getForeground());
        textArea.setOpaque(false);
        textArea.setMargin(new Insets(10, 120, 10, 0));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        // Disabling the text area keeps it from being edited or focused. The disabled color below
        // keeps it black instead of greyed.
        textArea.setEnabled(false);
        textArea.setDisabledTextColor(Color.black);
        // The full text is set as the accessible description because the disabled area is not
        // announced as normal text.
        textArea.getAccessibleContext().setAccessibleDescription(text);
        // The text area covers part of the dialog, so it needs its own double-click listener to
        // switch views.
        textArea.addMouseListener(new AboutDialog.AboutMouseAdapter());

        // Build the panel
        JPanel panel = new JPanel(new BorderLayout());

        // Add the plug in list when there are plugins
        if (_pluginCount > 0)
            panel.add(new JScrollPane(_pluginPanel), BorderLayout.CENTER);

        // Put the text area in the north
        panel.add(textArea, BorderLayout.NORTH);

        // Return
        return panel;
    }

    /**
     * Construct the diagnostic panel
     * 
     * @return JPanel
     */
    private JPanel constructDiagnosticInfo()
    {
        // Get the string buffer
        StringBuffer buffer = new StringBuffer();

        // The tab character
        String TAB = "\t";

        // General information
        buffer.append(LABELS.getString("Version")).append(TAB).append(
                ConfigResourceManager.getConfigResource("MarkVision").getValue("VersionNumber")).append("\n");
        // Build comes from a separate BuildVersion config resource, not from the MarkVision one.
        buffer.append(LABELS.getString("Build")).append(TAB).append(
                ConfigResourceManager.getConfigResource("BuildVersion").getValue("BuildVersion")).append("\n");
        // Memory figures are sampled once, when the readout is built. They do not update while it
        // is shown.
        buffer.append(LABELS.getString("MemoryTotal")).append(TAB).append(
                new StorageSize(Runtime.getRuntime().totalMemory(), 1, 1.0).getNormalizedString())
                .append("\n");
        buffer.append(LABELS.getString("MemoryFree")).append(TAB).append(
                new StorageSize(Runtime.getRuntime().freeMemory(), 1, 1.0).getNormalizedString())
                .append("\n\n");

        // Get the line seperator
        String NEWLINE = System.getProperties().getProperty("line.separator");

        // Put the plugins
        for (Iterator iter = new TreeSet(_plugInVersionMap.keySet()).iterator(); iter.hasNext();)
        {
            // The plug-ins are listed in display-name order through the TreeSet.
            String key = (String) iter.next();
            buffer.append(key).append(TAB).append(_plugInVersionMap.get(key)).append(NEWLINE);
        }

        // Add NEW LINE
        buffer.append(NEWLINE);

        // Put the system properties
        for (Iterator iterator = new TreeSet(System.getProperties().keySet()).iterator(); iterator.hasNext();)
        {
            // System properties are listed in key order.
            String key = (String) iterator.next();

            buffer.append(key).append(TAB).append(System.getProperty(key));

            // A newline is added only when the value does not already end with one. For example,
            // the line.separator property itself ends with the separator, so it gets no extra
            // blank line.
            if (!buffer.toString().endsWith(NEWLINE))
                buffer.append(NEWLINE);
        }

        // Construct the text area
        _diagnosticsTextArea = new JTextArea(buffer.toString());

        // Turn off editing on the text area
        _diagnosticsTextArea.setEditable(false);

        // Set the font
        _diagnosticsTextArea.setFont(UIManager.getFont("List.font"));

        // Set the tab size
        _diagnosticsTextArea.setTabSize(11);

        // Set the accessible info referring this to use the same
        AccessibilityHelperFactory.getAccessibilityHelper().setAccessibleInfo("AboutDiagnostics", false,
                _diagnosticsTextArea);

        // Bind the enter key
        _diagnosticsTextArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterKey");

        // Pressing enter clicks the default button
        _diagnosticsTextArea.getActionMap().put("enterKey", new AbstractAction()
        {

            public void actionPerformed(ActionEvent e)
            {
                // Enter on the read-only area clicks whatever button the root pane has as its
                // default, or closes the dialog when none is set.
                if (getRootPane().getDefaultButton() != null)
                    getRootPane().getDefaultButton().doClick();
                else
                    onDialogClose();
            }
        });

        // Double clicks switch back to the plug-in info
        _diagnosticsTextArea.addMouseListener(new AboutDialog.AboutMouseAdapter());

        // Construct the scroll pane
        JScrollPane scrollPane = new JScrollPane(_diagnosticsTextArea);

        // Get a panel
        JPanel panel = new JPanel();
        // The 10-pixel empty border matches the plug-in panel's border.
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);

        // return the panel
        return panel;
    }

    /**
     * Do the special effect
     */
    private void doSpecialEffect()
    {
        // Walk through all the maps ...
        if (_diagnosticsTextArea != null)
        {
            // Create the point
            Point point = new Point(0, 0);

            // The effect steps through config keys Map.20 to Map.44, which is 25 cursor frames at
            // about 25 ms each, or roughly 625 ms. It blocks the thread that calls buildScreen.
            for (int i = 20; i < 45; i++)
            {
                try
                {

                    // Create a custom cursor
                    Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(
                            ImageLoader.getImage(ConfigResourceManager.getConfigResource("Core").getValue("Map." + i)),
                            point, "Map." + i);

                    // Apply the cursor to the dialog and the text area
                    setCursor(cursor);
                    // The text area gets the cursor too, since it would otherwise show its own
                    // cursor over most of the dialog.
                    _diagnosticsTextArea.setCursor(cursor);

                    // Sleep for a bit of time
                    try
                    {
                        Thread.sleep(25);
                    }
                    catch (InterruptedException ie)
                    {

                    }
                }
                catch (MissingResourceException e)
                {
                    // A missing Map key skips only that frame, with no sleep. The rest of the
                    // effect still plays.
                    System.out.println("Could not load image for special effect: " + e.toString());
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Remove the diag readout
            _diagnosticsTextArea = null;
        }
    }

    /**
     * Dispose on close
     */
    protected void onDialogClose()
    {
        // The dialog is disposed instead of hidden, matching DISPOSE_ON_CLOSE.
        dispose();
    }

    /**
     * Alternate the text area
     */
    private void alternateTextArea()
    {
        // Flip flop the boolean value
        _plugInInfoShowing = !_plugInInfoShowing;

        // Build the screen on the event dispath thread
        SwingUtilities.invokeLater(new Runnable()
        {

            // The flag is flipped on the caller's thread, but the rebuild runs later on the event
            // dispatch thread.
            public void run()
            {
                synchronized (_sync)
                {
                    // Leaving the diagnostics view runs the cursor effect once, because
                    // doSpecialEffect clears _diagnosticsTextArea afterward.
                    buildScreen();

                    // Invalidate and repaint
                    invalidate();
                    // Every child is replaced during the rebuild, so the dialog is invalidated and
                    // repainted to show the new ones.
                    repaint();
                }
            }
        });
    }

    //************************************************************************
    //* Clsses:
    //************************************************************************

    class AboutMouseAdapter extends MouseAdapter
    {
        // If the user double clicks, alternate the text area
        public void mouseClicked(MouseEvent e)
        {
            // Any click count above one switches views, and consuming the event keeps other
            // listeners from acting on it.
            if (e.getClickCount() > 1)
            {
                e.consume();
                alternateTextArea();
            }
        }
    }
}
