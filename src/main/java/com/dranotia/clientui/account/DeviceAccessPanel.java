/*
 * Lets the user choose the folders an account can reach, with an AccessFolders proxy on the left
 * and an optional device preview on the right. The right side is a CardLayout with three cards:
 * "0" empty, "1" a hint text and "2" a FindResults proxy. Folder selection events and
 * folderDevices callbacks store the folder, refresh the find results and call showDevices, which
 * picks the card from the toggle button and the stored folder. synchronize, refresh and
 * getDeviceAccessData delegate to AccessFolders, and shutDown detaches from and closes both
 * proxies.
 */
package com.dranotia.clientui.account;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.find.FindResults;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.MVPLabel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

public class DeviceAccessPanel extends MVPanel implements ActionListener, AccessFoldersListener
{
    private static final String PATH = "/graphics/";
    /**
     * Loaded once for all instances. If the image cannot be read, the icon stays null and the
     * toggle button shows no image.
     */
    private static ImageIcon _showDeviceIcon;

    /**
     * Cards are addressed by the strings "0", "1" and "2".
     */
    private CardLayout _cardPane = new CardLayout();
    private JPanel _switchPanels = new JPanel(_cardPane);
    private VisualProxy _accessFolders;

    private VisualProxy _findResults;
    private JToggleButton _showDevice;
    /**
     * Last folder reported by a selection event or by folderDevices; it is null until either one
     * arrives.
     */
    private String _selectedFolder;

    /**
     * Static block to load the icons
     *
     */

    static
    {
        try
        {
            _showDeviceIcon = new ImageIcon(
                                   ImageLoader.getImage(PATH + "previewseldev.gif"));

        }
        catch (IOException e)
        {
            System.out.println("IO Exception while loading the Image!");
            e.printStackTrace();
        }

    }

    /**
     * baseSelection goes straight to the AccessFolders proxy, so the initial folder choice comes
     * from the caller.
     */
    public DeviceAccessPanel(OutputConduit conduit, Map baseSelection)
    {
        super(conduit);
        setLayout(new BorderLayout());

        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEADING));
        JLabel headerLabel = new MVPLabel("ThisAccountWillHaveAccessToDevicesInTheFoldersSelectedBelow");
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD,
                                headerLabel.getFont().getSize() + 1));
        header.add(headerLabel);

        add(header, BorderLayout.NORTH);

        // create the accessible folders panel
        _accessFolders = _conduit.requestVisualProxy("clientui.account.AccessFolders", baseSelection);
        // These registrations route the proxy's dirty, open and selection events to eventOccurred,
        // and the listener added next routes folder device callbacks to folderDevices. The casts
        // require the proxy to be an AccessFolders that is also a JComponent.
        _accessFolders.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _accessFolders.registerForEvent(MVEventListener.EVENT_OPEN, this);
        _accessFolders.registerForEvent(MVEventListener.EVENT_SELECTION, this);
        ((AccessFolders)_accessFolders).addAccessFoldersListener(this);
        ((JComponent)_accessFolders).setBorder(BorderFactory.createEmptyBorder());
        
        JPanel accessFoldersPane = new JPanel(new BorderLayout());
        accessFoldersPane.add((JComponent)_accessFolders);

        JPanel showDevicesPane = new JPanel(new GridBagLayout()); 
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5, 5, 5, 5);
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.fill = GridBagConstraints.NONE;
        // The toggle starts unselected, which matches the empty card "0" that the CardLayout shows
        // first.
        _showDevice = new JToggleButton(_showDeviceIcon);
        _showDevice.addActionListener(this);
        _showDevice.setPreferredSize(new Dimension(20, 20));
        _showDevice.setMinimumSize(new Dimension(20, 20));
        showDevicesPane.add(_showDevice, gc);
        gc.gridx += 1;
        gc.gridwidth = 3;
        gc.gridheight = 1;
        showDevicesPane.add(new MVPLabel("PreviewSelectedFolderContents"), gc);


        // Setup a panel for the Switch Pane
        gc.weightx = 0.0;
        gc.weighty = 0.0;
        gc.fill = GridBagConstraints.BOTH;
        JPanel jp = new JPanel(new GridBagLayout());
        GridBagConstraints gc2 = new GridBagConstraints();
        gc2.anchor = GridBagConstraints.NORTHWEST;
        gc2.gridx = 0;
        gc2.gridy = 0;
        gc2.weightx = 0.0;
        gc2.weighty = 0.0;
        gc2.insets = new Insets(10, 0, 10, 0);
        gc2.fill = GridBagConstraints.HORIZONTAL;
        jp.setBackground(Color.white);
        JTextArea area = new JTextArea();
        area.setBorder(BorderFactory.createEmptyBorder());
        area.setText( _labels.getString("SelectAFolderToSeeTheDevicesItContains"));
        area.setFont(FontFactory.getInstance().getFont("", Font.PLAIN, 12));
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        jp.setBorder(BorderFactory.createEmptyBorder());
        jp.add(area, gc2);
        // Now create the Finder Results pane
        Map v_configs = Collections.singletonMap("Selection", "None");
        // The results proxy starts with Selection set to "None" and is later refreshed with a
        // "Folder" key.
        _findResults = _conduit.requestVisualProxy("clientui.device.find.FindResults", new Hashtable(v_configs));
        ((JComponent)_findResults).setBorder(BorderFactory.createEmptyBorder());
        // "0" is added first, so it is the card visible before any event.
        _switchPanels.add(new JPanel(), "0");
        _switchPanels.add(jp, "1");
        _switchPanels.add((JComponent)_findResults, "2");

        gc.gridx = 0;
        gc.gridy += 1;
        gc.weightx = 5;
        gc.weighty = 10;
        gc.gridwidth = 5;
        gc.gridheight = 10;
        showDevicesPane.add(_switchPanels, gc);

        // A 1 by 2 grid gives both halves equal width, with a 60-pixel gap between them.
        JPanel mainPnl = new JPanel(new GridLayout(1, 2, 60, 10));
        mainPnl.add(accessFoldersPane);
        mainPnl.add(showDevicesPane);

        mainPnl.setPreferredSize(new Dimension(580,350));
        add(mainPnl, BorderLayout.CENTER);

        setPreferredSize(new Dimension(675,350));
    }

    public void synchronize(SynchronizationListener listener)
    {
        ((AccessFolders)_accessFolders).synchronize(listener);
    }

    public void refresh(Map data)
    {
        ((AccessFolders)_accessFolders).refresh(data);
    }

    /**
     * EVENT_DIRTY shows the hint card regardless of the toggle. EVENT_SELECTION stores the folder,
     * refreshes the results for it and re-picks the card. Only the selection case returns true.
     */
    public boolean eventOccurred(Object source, Object data, int eventType)
    {
        boolean result = false;
        if(eventType == MVEventListener.EVENT_DIRTY)
        {
            _cardPane.show(_switchPanels, "1");
        }
        if(eventType == MVEventListener.EVENT_SELECTION)
        {
            _selectedFolder = (String)data;
            _findResults.refresh(new Hashtable(Collections.singletonMap("Folder", data)));
            showDevices();
            result = true;
        }
        return result;
    }

    public void actionPerformed(ActionEvent ev)
    {
        showDevices();
    }

    /**
     * Same path as EVENT_SELECTION, used when AccessFolders reports a folder through its listener
     * interface.
     */
    public void folderDevices(String name)
    {
        _selectedFolder = name;
        _findResults.refresh(new Hashtable(Collections.singletonMap("Folder", name)));
        showDevices();
    }

    /**
     * The listener is removed before the proxies shut down, so no folder callback reaches this
     * panel while they close.
     */
    public void shutDown()
    {
        ((AccessFolders)_accessFolders).removeAccessFoldersListener(this);
        ((AccessFolders)_accessFolders).shutDown();
        ((FindResults)_findResults).shutDown();
        super.shutDown();
    }

    HashMap getDeviceAccessData()
    {
        return ((AccessFolders)_accessFolders).getAccessFoldersData();
    }

    /**
     * Toggle on with folder "Lab" shows results "2". Toggle on with a null or empty folder shows
     * hint "1". Toggle off shows empty "0".
     */
    void showDevices()
    {
        if(_showDevice.isSelected())
        {
            if(_selectedFolder!=null && _selectedFolder.length() > 0)
            {
                _cardPane.show(_switchPanels, "2");
            }
            else
            {
                _cardPane.show(_switchPanels, "1");
            }
        }
        else
        {
            _cardPane.show(_switchPanels, "0");
        }
    }

} // end DeviceAccessPanel
