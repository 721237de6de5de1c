package com.dranotia.clientui.messages;

import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.util.MVPList;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * The MessagePanel class is the panel of text label objects that indicate
 * the user's interaction with the Client UI. Any message panel can be observed
 * to mensure that events in a module are recorded so they can be transmitted to
 * the user.
 */
public class MessagePanel extends MVPanel implements EventListener, PopupMenuProvider
{
    /**
     * Format of the timestamp.
     */
    private static final DateFormat MSG_PANEL_DATE_FORMATTER = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * The maximum number of lines that the message panel will accumulate
     * before truncating.
     */
    private static final int MAX_LINES = 2000;

    /**
     * The number of lines removed at a time when the message list hits the
     * maximum
     */
    private static final int REMOVE_RANGE = 20;

    /**
     * The key used to get the correct popup menu for the MessagePanel
     */
    private static final String POPUP_MENU_PROVIDER_KEY = "messagePanel";

    /**
     * The list button for the message panel.
     */
    private MVPList _list;

    /**
     * Namespace of the user's persistent data.
     */
    private String _persistentData;

    /**
     * Highest message type that is still shown in the panel.
     */
    private int _maximumLevel = 8;

    /**
     * Creates a new MessagePanel.
     *
     * @param conduit Output conduit governing the panel's behavior.
     */
    public MessagePanel(OutputConduit conduit)
    {
        super(conduit);

        setLayout(new BorderLayout());

        // The provider is registered under the same key given to the list, so the list's popup is
        // filled by getPopupMenu.
        PopupMenuManager.setProvider(POPUP_MENU_PROVIDER_KEY, this);

        _list = new MVPList(new DefaultListModel(), "MessagePanel", POPUP_MENU_PROVIDER_KEY);
        _list.setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus)
            {
                // Model entries are Components and are returned as the renderer itself, so this
                // method changes the stored entry. A null entry renders as a blank label.
                Component c = new JLabel();
                if (value != null && value instanceof Component)
                    c = (Component) value;

                Color fg;
                Color bg;
                if (isSelected) {
                    fg = list.getSelectionForeground();
                    bg = list.getSelectionBackground();
                } else {
                    fg = list.getForeground();
                    bg = list.getBackground();
                }

                // Red marks severe string messages set in eventOccurred. Skipping the override
                // keeps that colour even on a selected row.
                if (c.getForeground() != Color.red)
                    c.setForeground(fg);
                c.setBackground(bg);
                c.setEnabled(list.isEnabled());
                c.setFont(list.getFont());
                ((JComponent) c).setOpaque(true);
                return c;
            }
        });
        JScrollPane scrollPane = new JScrollPane(_list);
        // The preferred size keeps the panel small. BorderLayout.CENTER still stretches the scroll
        // pane to fill the panel.
        scrollPane.setPreferredSize(new Dimension(100, 50));
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Updates calling listeners with a new item. Listeners must respect any
     * synchronization methods previously called.
     *
     * @param cookie    A cookie containing information about the result.
     * @param key       The key of the updated information.
     * @param eventData The updated information.
     */
    public void event(String cookie, String key, Element eventData)
    {
        // Maps the stored message level to the highest message type shown. Level 5 gives 4 + 5 - 1
        // = 8, the field's initial value, and level 1 gives 4.
        _maximumLevel = 4 + eventData.intValue() - 1;
    }

    /**
     * Constructs a message to handle the event.
     *
     * @param source   The Object where the event originated.
     * @param data     The data associated with the event.
     * @param mesgType The type of the message.
     * @return True if the event was handled, false if the listener doesn't care about the event.
     */
    public boolean eventOccurred(Object source, Object data, int mesgType)
    {
        // Messages above the level are dropped, yet the method still returns true for them.
        if (mesgType <= _maximumLevel) {
            Calendar cal = Calendar.getInstance();
            String dateStr;
            synchronized (MSG_PANEL_DATE_FORMATTER) {
                dateStr = MSG_PANEL_DATE_FORMATTER.format(cal.getTime());
            }
            final JComponent component;
            if (data instanceof JPanel) {
                //A JLabel needs to be created since the JPanel will only be added
                JPanel wrapComponent = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
                // Leading alignment with zero gaps keeps the timestamp directly before the
                // supplied panel.
                wrapComponent.add(new JLabel(dateStr + ": "));
                wrapComponent.add((JPanel) data);
                component = wrapComponent;
            } else if (data instanceof String) {
                component = new JLabel(dateStr + ": " + (String) data);
                // Only string messages of type 5 or lower turn red. Wrapped panels keep their own
                // colours.
                if (mesgType <= 5)
                    component.setForeground(Color.red);
            } else {
                System.out.println("MessagePanel.eventOccurred() - Unexpected type: " +
                                   data);
                // The null still enters the list and renders as an empty label.
                component = null;
            }
            // The model is changed only on the Swing event thread, so events may be reported from
            // any thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    // Trimming happens before the add. At 2001 entries,
                    // DefaultListModel.removeRange(0, 20) removes indices 0 through 20 inclusive
                    // (21 entries), leaving 1981 after the add. The list therefore peaks at 2001
                    // entries.
                    DefaultListModel model = (DefaultListModel) _list.getModel();
                    //Trim rows off the model if it exceeds the maximum size
                    if (model.getSize() > MAX_LINES)
                        model.removeRange(0, REMOVE_RANGE);
                    model.addElement(component);
                    scrollToBottom();
                }
            });
        }
        return true;
    }

    /**
     * Called to tell objects to do their initialization after all objects
     * in the client UI hierarchy have been constructed.
     */
    public void initialize()
    {
        try {
            // If this rule fails, the namespace stays null and the panel keeps showing types up to
            // 8. If only the level lookup fails, the observer may already be registered.
            _persistentData = _conduit.callRule("GetPersistentData", new ListElem().add("user")).stringValue();
            try {
                _conduit.addObserver(_persistentData, "MarkVision.PersonalSettings.MessageLevel", this);
                // Reads the current level directly rather than waiting for an observer
                // notification.
                event(_persistentData, "MarkVision.PersonalSettings.MessageLevel",
                      _conduit.callMethod(_persistentData, "getData",
                                          new ListElem().add("MarkVision").add("PersonalSettings.MessageLevel")));
            } catch (OutputConduitException e) {
            }
        } catch (OutputConduitException e) {
        }
    }

    /**
     * Called when the Client UI needs to be shut down. The implementor
     * should remove the root panel and its hierarchy from memory at this point.
     */
    public void shutDown()
    {
        try {
            _conduit.removeObserver(_persistentData, "MarkVision.PersonalSettings.MessageLevel",
                                    this, new RemoveObserverAdapter());
        } catch (NullPointerException e) {
        }
    }

    /**
     * Gets the popup menu for this component. This allows component specific
     * popup menus to be created easily.
     *
     * @param key  The key to use to decode the correct popup menu
     * @param menu The menu to add the menu items to.
     */
    public void getPopupMenu(String key, JPopupMenu menu)
    {
        JMenuItem item = new JMenuItem(_labels.getString("Clear"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                onClear();
            }
        });
        menu.add(item);

        item = new JMenuItem(_labels.getString("Export"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                onExport();
            }
        });
        menu.add(item);
    }

    /**
     * Clears the message panel
     */
    protected void onClear()
    {
        DefaultListModel model = ((DefaultListModel) _list.getModel());
        model.clear();
        scrollToBottom();
    }

    /**
     * Exports the message panel logs, uses file chooser dialog
     */
    protected void onExport()
    {
        JFileChooser fileChooser = new JFileChooser();

        try {
            // If the lookup fails, the chooser opens in its default directory.
            String messagePanelDir = _conduit.getData("LocalSettings.MessagePanelDirectory").stringValue();

            fileChooser.setCurrentDirectory(new File(messagePanelDir));
        } catch (GetDataException gde) {
            // do nothing
        }

        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setSelectedFile(new File(_labels.getString("DefaultMessagePanelFilename")));

        //Spawn File Chooser dialog
        if (fileChooser.showSaveDialog(getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION) {
            //Save the directory to Persistent Data
            Map messagePanelDir = Collections.singletonMap("LocalSettings.MessagePanelDirectory",
                                                           new StringElem(fileChooser.getCurrentDirectory().getPath()));
            // The directory is stored as soon as the dialog is approved, before the overwrite
            // prompt, so it is kept even if the user then declines.
            _conduit.setData(new Hashtable(messagePanelDir), new SetDataAdapter());

            File selectedFile = fileChooser.getSelectedFile();

            //If the file already exists, prompt for overwrite
            if (selectedFile.exists() && JOptionPane.showOptionDialog(
                    getTopLevelAncestor(),
                    MessageFormat.format(_labels.getString("FileExists"), selectedFile.getName()),
                    _labels.getString("Export"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    null,
                    null) != JOptionPane.YES_OPTION) {
                return;
            }
            try {
                //Write output to file
                PrintWriter fileOutput = new PrintWriter(new BufferedWriter(new FileWriter(selectedFile.getCanonicalPath())));
                try {

                ListModel model = _list.getModel();
                for (int i = 0; i < model.getSize(); i++) {
                    Component c = (Component) model.getElementAt(i);
                    if (c == null)
                        continue;
                    String text;
                    // Labels export their text with the timestamp included. Wrapped panel entries
                    // export their timestamp label's text and the wrapped panel's toString(), which
                    // joins its labels' texts.
                    if (c instanceof JLabel)
                        text = ((JLabel) c).getText();
                    else
                        text = ((JLabel) ((JPanel) c).getComponent(0)).getText() + ((JPanel) c).getComponent(1);
                    fileOutput.println(text);
                }

                } finally {
                fileOutput.close();
                }
            } catch (IOException ioe) {
                JOptionPane.showMessageDialog(getTopLevelAncestor(),
                                              _labels.getString("ErrorWritingFile"),
                                              _labels.getString("DiskError"),
                                              JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Scroll the list down to the last row so the most recent item is visible
     */
    private void scrollToBottom()
    {
        // After a clear the index is -1, for which JList scrolls nothing.
        _list.ensureIndexIsVisible(((DefaultListModel) _list.getModel()).getSize() - 1);
        _list.revalidate();
        _list.repaint();
    }
}
