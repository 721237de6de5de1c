/*
 * Copies the device's discovery log into a local temporary file and shows it one page at a time in
 * a list, with a slider for moving between pages and Clear and Export actions. initialize asks the
 * device for the log's name, copies the file on the conduit thread, wraps it in a LogFile, shows
 * the first page from the shared _logBuffer, and then starts buildPageIndex. buildPageIndex scans
 * the file on the conduit thread, records where each page starts and sends EVENT_CUSTOM events
 * back to this panel. The panel uses those events to update the page label and, once indexing
 * ends, to enable the slider. Pages are read into _logBuffer, and the LogFile file pointer is
 * shared under its _sync lock. shutDown closes the LogFile and deletes the temporary file.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventHandler;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVEventSource;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.util.CustomJSlider;
import com.dranotia.util.FileStore;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPList;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel showing the Discovery process log one page at a time, with Clear and
 * Export controls. This panel uses the file store to copy down a temporary copy
 * of the Discovery process log.
 */
public class DiscoveryStatusPanel extends MVPanel implements MVEventListener, PopupMenuProvider {

    // Status line types.
    static final int STATUS_FOUND = 1;
    static final int STATUS_EXCLUDED = 2;
    static final int STATUS_MISSING = 3;
    static final int STATUS_NORMAL = 4;

    /**
     * Used both to register this panel as the popup menu provider and as the list's accessible
     * name and context menu id, so the list's right-click menu comes from getPopupMenu.
     */
    public static final String POPUP_MENU_PROVIDER_KEY = "DiscoveryStatusTable";
    public static final String TEMP_LOG_PREFIX = "MVPDiscovery";
    public static final String TEMP_LOG_SUFFIX = "log";

    // How big is a page of data? This is used to read the log file in chunks.
    public static final int PAGE_SIZE = 2500;

    // The temporary file we copy to disk from the device and read from in chunks
    // specified by PAGE_SIZE.
    File _localCopy;

    // Our view to the log.
    MVPList _list;

    // The thing that reads the temp file, does the page index and spits out a single page.
    LogFile _logFile;

    // One page worth of data. Big enough to hold the specified PAGE_SIZE worth of characters.
    byte[] _logBuffer = new byte[PAGE_SIZE];

    // Clear and Export buttons.  Clear removes the log from the device.
    // export lets the user choose a destination for the file...
    MVPButton _clearButton = new MVPButton("Clear");
    MVPButton _exportButton = new MVPButton("Export...");

    // The page navigation  slider thingie, lets you drag left and right through a paged UI.
    CustomJSlider _slider = new CustomJSlider(JSlider.HORIZONTAL, 1, 100, 1);

    // A label shows what page # you think you're looking at, and how many pages are available.
    MVPLabel _pageNumberLabel = new MVPLabel();
    /**
     * 1-based number of the page shown, or of the page being dragged to. formatPageNumberLabel
     * shows it against the current page count.
     */
    int _pageNumber = 1;

    /**
     * Builds the list area on top, with the page label and slider and then the buttons in two rows
     * below. Nothing is loaded until initialize runs.
     */
    public DiscoveryStatusPanel(OutputConduit conduit) {
        super(conduit);

        setLayout(new GridBagLayout());
        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        PopupMenuManager.setProvider(POPUP_MENU_PROVIDER_KEY, this);

        _list = new MVPList(new DefaultListModel(), "");
        _list.setBackground(Color.white);
        _list.getAccessibleContext().setAccessibleName(POPUP_MENU_PROVIDER_KEY);
        _list.enableContextMenu(POPUP_MENU_PROVIDER_KEY);
        // The model holds ready-made JLabel components (see addStatusLine), so the renderer
        // returns each value as it is and uses an empty label for null.
        _list.setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (value != null)
                    return (Component)value;
                return new JLabel();
            }
        });

        InnerScrollPane pane = new InnerScrollPane(_list, true) {
            @Override
            public boolean isValidateRoot() {
                // Returning false lets a revalidate started inside the list travel past the scroll
                // pane, so the enclosing layout is redone as well.
                return false;
            }
        };
        pane.setBorder(BorderFactory.createLineBorder(Color.black));
        pane.getViewport().setBackground(Color.white);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(2, 2, 2, 2);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridwidth = 4;
        add(pane, constraints);

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        panel.setBackground(Color.white);
        // Shows page 0 of 0 until a log has been loaded.
        _pageNumberLabel.format("PageXofY", new Object[] { "0", "0" });
        panel.add(_pageNumberLabel);

        _slider.setBackground(Color.white);
        _slider.setForeground(Color.green);
        _slider.setEnabled(false);
        _slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // While the thumb is being dragged, only the label follows it. The page itself is
                // read once, on release. For example, dragging from page 1 to page 5 shows 2, 3, 4
                // and 5 in the label but reads only page 5.
                if (_slider.getValueIsAdjusting()) {
                    _pageNumber = _slider.getValue();
                    formatPageNumberLabel();
                } else {
                    _pageNumber = _slider.getValue();
                    // The two-argument readPage locks _sync and rejects page numbers outside
                    // 1..pageCount, leaving the buffer unchanged. In that case displayPage shows
                    // the previous contents again.
                    _logFile.readPage(_logBuffer, _pageNumber);
                    displayPage();
                }
            }
        });
        panel.add(_slider);

        JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel2.setBackground(Color.white);
        // Clear and Export stay disabled until a non-empty log has been copied and shown.
        _clearButton.setEnabled(false);
        _clearButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onClear();
            }
        });
        panel2.add(_clearButton);

        _exportButton.setEnabled(false);
        _exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onExport();
            }
        });
        panel2.add(_exportButton);

        JPanel panel3 = new JPanel(new GridLayout(2, 1));
        panel3.setBackground(Color.white);
        panel3.add(panel);
        panel3.add(panel2);

        constraints.anchor = GridBagConstraints.SOUTHEAST;
        ++constraints.gridy;
        constraints.weighty = 0.0;
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.BOTH;
        add(panel3, constraints);

        // Preferred size is 40% of the screen width by 70% of its height. For example, a 1920x1080
        // screen gives 768x756.
        Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
        setPreferredSize(new Dimension((int) (scrnSize.getWidth() * .4),
                (int) (scrnSize.getHeight() * .7)));
    }

    /**
     * Sets up the temporary copy and, when the device reports a log file, downloads it in the
     * background. Display and indexing then follow on the event thread.
     */
    @Override
    public void initialize() {
        try {
            // The temp file is created even when no log exists. shutDown deletes it in either
            // case.
            _localCopy = File.createTempFile(TEMP_LOG_PREFIX, TEMP_LOG_SUFFIX);
            // An empty name means the device reported no log, or the query failed. Either way
            // nothing is shown and the buttons stay disabled.
            final String filename = getDiscoveryLogFileName();
            if (filename.length() == 0) {
                System.out.println("No discovery log found.");
                return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // EVENT_BUSY is not a custom event, so it goes to MVPanel's handling.
            eventOccurred(this, null, MVEventListener.EVENT_BUSY);
            // The copy from the device runs on the conduit thread, not on the event thread. The
            // wait cursor is reset once the copy succeeds or fails.
            _conduit.post(new Runnable() {
                public void run() {
                    FileStore fs = new FileStore(_conduit);
                    try {
                        fs.copyFile(filename, _localCopy);
                        // The LogFile is opened only after the copy has finished, so it sees the
                        // whole downloaded file.
                        _logFile = new LogFile(_localCopy);
                    } catch (MethodException me) {
                        System.out.println("Method exception copying discovery log, me=" + me);
                        setCursor(Cursor.getDefaultCursor());
                        eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
                        return;
                    } catch (IOException ioe) {
                        System.out.println("I/O exception creating discovery log=" + ioe);
                        setCursor(Cursor.getDefaultCursor());
                        eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
                        return;
                    }
                    // On success the cursor and busy state are reset before the first page is
                    // read, not after.
                    setCursor(Cursor.getDefaultCursor());
                    eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
                    try {
                        // An empty log leaves the panel showing page 0 of 0 with every control
                        // disabled.
                        if (_logFile.length() > 0) {
                          // Rewind to the start of the file before reading the first page.
                            try {
                                _logFile.seek(0);
                            }
                            catch (IOException ioe) { }
                            // Reads page 1 before any index exists. readPage leaves the file
                            // pointer at the next line boundary.
                            _logFile.readPage(_logBuffer);
                            // Swing components and _pageNumber are touched only on the event
                            // thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    _pageNumber = 1;
                                    displayPage();
                                    _exportButton.setEnabled(true);
                                    _clearButton.setEnabled(true);
                                    // Registering before buildPageIndex starts means no PageCount
                                    // or completion event is sent before this panel is listening.
                                    _logFile.registerForEvent(MVEventListener.EVENT_CUSTOM, DiscoveryStatusPanel.this);
                                    _logFile.buildPageIndex();
                                }
                            });
                        }
                    } catch (IOException ioe) { }
                }
            });
        } catch (IOException ioe) {
            System.out.println("IO exception: " + ioe);
            setCursor(Cursor.getDefaultCursor());
            eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
        }
    }

    @Override
    public boolean eventOccurred(Object src, Object params, int eventNum) {
        // Custom events come only from the LogFile's handler. params is either "PageCount", sent
        // once for each page added to the index, or "PageIndexComplete", sent after the last page.
        if (eventNum == MVEventListener.EVENT_CUSTOM) {
            String object = (String) params;
            // While indexing, the label goes through page 1 of 1, of 2 and so on as the count
            // grows.
            if (object.equals("PageCount"))
              formatPageNumberLabel();
            else {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  _slider.setMinimum(1);
                  // The final page count becomes the slider's range. Only from here can the user
                  // move to other pages.
                  _slider.setMaximum(_logFile.pageCount());
                  _slider.setEnabled(true);
                }
              });
            }
            return true;
        }
        // Busy, not-busy and any other events go to MVPanel.
        return super.eventOccurred(src, params, eventNum);
    }

    @Override
    public void shutDown() {
        if (_logFile != null) {
          // Unregistering first stops a page index still running on the conduit thread from
          // sending events to this panel after shutdown.
          _logFile.unregisterForEvent(MVEventListener.EVENT_CUSTOM, this);
          try {
            _logFile.close();
          }
          catch (IOException ioe) { System.out.println("Error cleaning up temp file: " + ioe); }
        }
        // The temporary file exists even when no log was found or the copy failed, because
        // initialize creates it before checking.
        if (_localCopy != null)
          _localCopy.delete();
    }

    // PopupMenuProvider implementation
    //
    public void getPopupMenu(String id, JPopupMenu menu) {
// Build up a context menu.
        JMenuItem menuitem = new JMenuItem(_labels.getString("Clear"));
        // The context menu items run the same actions as the Clear and Export buttons.
        menuitem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            onClear();
          }
        });
        menu.add(menuitem);

        menuitem = new JMenuItem(_labels.getString("Export"));
        menuitem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            onExport();
          }
        });
        menu.add(menuitem);
    }

    private void formatPageNumberLabel() {
        // Called from the conduit thread during indexing as well as from the event thread, so the
        // label update is queued to the event thread. _pageNumber and pageCount are read when the
        // update runs, not when it is queued.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            _pageNumberLabel.format("PageXofY", new Object[] { Integer.toString(_pageNumber),
                                                               Integer.toString(_logFile.pageCount()) });
          }
        });
    }
/**
 * Returns the name of the discovery log file, if there is one.
 */
    private String getDiscoveryLogFileName() {
        Element results;

        try {
            // The first child of the result is taken as the log's file name. No children, or a
            // MethodException, gives an empty string.
            results = _conduit.callMethod("discoveryService.feedback",
                                      "getAvailableEvents",
                                      new ListElem());
            if (results.getNumChildren() == 0)
                return new String();
            return ((StringElem)results.getChild(0)).stringValue();
        }
        catch(MethodException me) {
            return new String();
        }
    }
/**
 * Adds a status line to the current display.
 */
    private void addStatusLine(String status, int type) {
      // Each line becomes its own JLabel, which the list's renderer draws as it is.
      JLabel label = new JLabel(status);
      DefaultListModel model = (DefaultListModel)_list.getModel();
      model.addElement(label);
    }
/**
 * Zeroes out the listing of logged information and tells the device to remove its copy of the
 * discovery log file.
 */
    protected void onClear() {
        // Asks the user to confirm before anything is deleted. Any answer other than yes does
        // nothing.
        int result = JOptionPane.showConfirmDialog(this,
                        MessageFormat.format(_labels.getString("ConfirmFileRemoval"),
                          _labels.getString("DeviceDiscoveryStatus")),
                        _labels.getString("Clear"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            try {
                // The name is asked for again on the device instead of being kept from initialize.
                // If the log is gone, the display is left as it is.
                final String filename = getDiscoveryLogFileName();
                if (filename.length() == 0)
                    return;
                FileStore fs = new FileStore(_conduit);
                // Only the device's file is deleted. The local temporary copy and the open LogFile
                // stay until shutDown, so Export would still have data, but its button is disabled
                // below.
                fs.deleteFile(filename);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        DefaultListModel model = (DefaultListModel)_list.getModel();
                        model.clear();
                        _list.ensureIndexIsVisible(model.getSize() - 1);
                        // Resets the panel to the look it has when no log is loaded.
                        _pageNumberLabel.format("PageXofY", new Object[] { "0", "0" });
                        _list.revalidate();
                        _list.repaint();
                        _clearButton.setEnabled(false);
                        _exportButton.setEnabled(false);
                        _slider.setEnabled(false);
                    }
                });
            } catch(MethodException me) {
                // When deletion fails, the list and the controls are left unchanged.
                System.out.println("Exception deleting discovery log: " + me);
            }
        }
    }
/**
 * Saves a copy of the discovery log to a filename the user specifies.
 */
    protected void onExport() {
        JFileChooser chooser = new JFileChooser();
        try {
            // Starts in the directory saved by the last export. If that setting cannot be read,
            // the chooser's default directory is kept.
            chooser.setCurrentDirectory(new File(_conduit.getData("LocalSettings.DiscoveryLogDirectory")
                                        .stringValue()));
        } catch (GetDataException gde) {
        }
        chooser.setDialogTitle(_labels.getString("Export"));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setSelectedFile(new File("discovery.log"));
        if (chooser.showSaveDialog(getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION) {
            // The chosen directory is saved before the overwrite check, so it is remembered even
            // if the user then declines to overwrite.
            Hashtable ht = new Hashtable(1);
            ht.put("LocalSettings.DiscoveryLogDirectory", new StringElem(chooser.getCurrentDirectory()
                                        .getPath()));
            _conduit.setData(ht, new SetDataAdapter());
            File targetFile = chooser.getSelectedFile();
            if (targetFile.exists()) {
                if (JOptionPane.showOptionDialog(getTopLevelAncestor(),
                      MessageFormat.format(_labels.getString("FileExists"), targetFile.getName()),
                      _labels.getString("Export"),
                      JOptionPane.YES_NO_OPTION,
                      JOptionPane.WARNING_MESSAGE,
                      null, null, null) != JOptionPane.YES_OPTION)
                    return;
            }
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            eventOccurred(this, null, MVEventListener.EVENT_BUSY);
            // The copy reads from the local temporary file, not from the device, so the export
            // holds what was downloaded in initialize.
            byte[] buffer = new byte[10000];
            int bytesRead;
            RandomAccessFile source = null, target;
            try {
                source = new RandomAccessFile(_localCopy, "r");
                // If the target cannot be opened, the source that was already opened is closed
                // before the error is shown.
                target = new RandomAccessFile(targetFile, "rw");
            } catch (IOException ioe) {
              if (source != null) {
                try { source.close(); }
                catch (IOException e) { }
              }
              setCursor(Cursor.getDefaultCursor());
              eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
              JOptionPane.showMessageDialog(getTopLevelAncestor(),
                                            _labels.getString("ErrorWritingFile"),
                                            _labels.getString("DiskError"),
                                            JOptionPane.ERROR_MESSAGE);
              return;
            }
            try {
                // Drop any old content of an overwritten file.
                target.setLength(0);
                source.seek(0);
                // Copying goes on while each read fills the whole buffer. For example, a
                // 25000-byte file is read as 10000, 10000 and 5000 bytes, and the short read ends
                // the loop. A file of exactly 20000 bytes ends with a read of -1, which writes
                // nothing.
                do {
                    bytesRead = source.read(buffer);
                    if (bytesRead > 0)
                      target.write(buffer, 0, bytesRead);
                } while (bytesRead >= buffer.length);
            } catch (IOException ioe) {
              // After a write error the partial target file is left on disk, and both files are
              // still closed below.
              JOptionPane.showMessageDialog(getTopLevelAncestor(),
                                            _labels.getString("ErrorWritingFile"),
                                            _labels.getString("DiskError"),
                                            JOptionPane.ERROR_MESSAGE);
            }
            try {
             source.close();
             target.close();
            }
            catch (IOException ioe) { }
            setCursor(Cursor.getDefaultCursor());
            eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
        }
    }

/**
 * Displays the page currently held in the log buffer.
 */
    protected void displayPage() {
      String status;
      // Rebuilds the list from the whole of _logBuffer. InputStreamReader without a charset
      // decodes with the platform default.
      DefaultListModel model = (DefaultListModel)_list.getModel();
      model.clear();
      BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(_logBuffer)));
      while(true) {
        try {
          status = reader.readLine();
        }
        catch(IOException ioe) {
          System.out.println("End of file/buffer?" + ioe);
          break;
        }
        // readLine returns null only once the buffer is used up. The space padding after the last
        // newline comes back as one final line made of blanks.
        if (status == null)
          break;
        addStatusLine(status, STATUS_FOUND);
      }
      formatPageNumberLabel();
      try {
        reader.close();
      }
      catch(IOException ioe) { System.out.println("Error closing file/buffer?" + ioe); }
    }

/**
 * Custom class to get all the cool features of a random access file, plus
 * event support.
 */
    protected class LogFile extends RandomAccessFile implements MVEventSource {
      /**
       * Start offsets of each page, as Long values in page order, with page n at index n-1. The
       * list grows while buildPageIndex runs, so pageCount rises during indexing.
       */
      Vector _pageOffsets = new Vector(10000);
      /**
       * Passes the events sent by eventOccurred on to the listeners registered through
       * registerForEvent, here the panel.
       */
      MVEventHandler _handler = new MVEventHandler();

      /**
       * Guards the shared file pointer, since both buildPageIndex and the page-number readPage
       * seek and then read.
       */
      Object _sync = new Object();

      public LogFile(File file) throws IOException {
        super(file, "r");
      }

      public int pageCount() {
        return _pageOffsets.size();
      }
/**
 * Reads the given 1-based page into the buffer.
 */
      public void readPage(byte[] buffer, int page) {
        synchronized(_sync) {
          // Page 0, a negative page, or a page past the current count is rejected without touching
          // the buffer.
          if ((page < 1) || (page > pageCount())) {
            System.out.println("WARNING: Page Index out of bounds: " + page + ", bounds = " + 1 + " to " + pageCount());
            return;
          }
          try {
            seek(((Long)_pageOffsets.elementAt(page-1)).longValue());
          }
          catch(IOException ioe) {
            System.out.println("Failure moving to page number " + page + ", ioe=" + ioe);
            return;
          }
          readPage(buffer);
        }
      }

      public boolean eventOccurred(Object object, Object object2, int i) {
         return _handler.eventOccurred(object, object2, i);
      }

      public void registerForEvent(int i, MVEventListener mvEventListener) {
         _handler.registerForEvent(i, mvEventListener);
      }

      public void unregisterForEvent(int i, MVEventListener mvEventListener) {
         _handler.unregisterForEvent(i, mvEventListener);
      }

      /**
       * Runs on the conduit thread. Starting at offset 0, each pass records the current position
       * as a page start, reports it and reads one page, which leaves the pointer at the next line
       * boundary. For example, a 6000-byte log whose pages back up to newlines at 2480 and 4970
       * gets the offsets 0, 2480 and 4970. The third read gets 1030 bytes, which is short, and
       * ends the loop.
       */
      public void buildPageIndex() {
        _conduit.post(new Runnable() {
          public void run() {
            try {
              seek(0);
            }
            catch(IOException ioe) {
            }
            // A separate buffer keeps the scan from overwriting the page the panel is showing.
            byte[] buffer = new byte[PAGE_SIZE];
            boolean eofReached = false;
            do {
              // The lock is held for one page at a time, not for the whole scan.
              synchronized(_sync) {
                _pageOffsets.add(new Long(position()));
                // Resolves to LogFile's eventOccurred, so the event is sent to listeners at once
                // on the conduit thread. This is why the panel queues its label update to the
                // event thread.
                eventOccurred(this, new String("PageCount"), MVEventListener.EVENT_CUSTOM);
                eofReached = readPage(buffer);
              }
            } while(!eofReached);
            // Tells the panel the count is final, so it can set the slider's range and enable it.
            eventOccurred(this, new String("PageIndexComplete"), MVEventListener.EVENT_CUSTOM);
          }
        });
      }
/**
 * Reads one page into the buffer you pass in, backing up to the last newline so the
 * next page starts on a line boundary.
 * Returns true if the end of file has been reached (buffer not completely filled) or on a read error.
 */
      protected boolean readPage(byte[] buffer) {
        int bytesRead = 0;

        try {
          // A read error is treated as the end of the file.
          bytesRead = read(buffer);
        }
        catch(IOException ioe) {
          System.out.println("readPage(): Wrong place at the wrong time.");
          return true;
        }
        // A short read means the end of the file. Math.max covers read returning -1 when the
        // pointer is already at the end, in which case the whole buffer is blanked.
        if (bytesRead < buffer.length) { // EOF hit, end of page.
          for (int i = Math.max(bytesRead, 0); i < buffer.length; i++)
            buffer[i] = ' ';
          return true;
        }
        // After a full read the pointer sits one past the last byte read. It is moved back in step
        // with each byte dropped below.
        long offset = position();

        // Back up to last newline if need be.
        while(bytesRead > 0) {
          // 10 is the newline byte. For example, if the last newline is at index 2479, the 20
          // bytes at 2480..2499 become spaces and the pointer moves back from start+2500 to
          // start+2480, so the next page starts on a new line.
          if (buffer[bytesRead-1] != 10) {
              buffer[--bytesRead] = ' ';
              // A failed seek returns false (not end of file), leaving the pointer where the last
              // seek put it.
              try { seek(--offset); }
              catch(IOException ioe) { System.out.println("Exception backing up in the file " + ioe); return false; }
          }
          else
            return false;
        }
        // No newline anywhere in the page: read it again whole so the next page starts after it.
        try { read(buffer); }
        catch(IOException ioe) { System.out.println("Exception rereading the page " + ioe); return true; }
        // Reached only after the whole page was reread because it had no newline. The pointer ends
        // at start+2500, so a line longer than a page is split across two pages.
        return false;
      }

      /**
       * Gives -1 when the file pointer cannot be read, and that value would be recorded as a page
       * offset by buildPageIndex.
       */
      protected long position() {
        try {
          return getFilePointer();
        }
        catch(IOException ioe) { return -1; }
      }
    }
}
