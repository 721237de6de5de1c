/*
 * A three-step download wizard page: download status and file selection (card "0"), device
 * selection (card "1") and protocol selection (card "2") sit in a CardLayout under a SequencePane
 * tab strip. Each step is a VisualProxy requested from the conduit, and the page listens both to
 * their typed callbacks and to their MV events. eventOccurred keeps clean and complete flags and
 * moves the step index on Next or Back. It then re-emits CLEAN or DIRTY, plus COMPLETE or
 * INCOMPLETE with a button hint. The device selection is persisted: onInitialize loads it from the
 * object named by the GetPersistentData rule, and onSynchronize writes it back.
 */
package com.dranotia.clientui.device.download;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.SynchronizationMonitor;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.database.PrinterSelectionListener;
import com.dranotia.clientui.database.PrinterSelectionPanel;
import com.dranotia.clientui.database.ProtocolSelectionListener;
import com.dranotia.clientui.database.ProtocolSelectionPanel;
import com.dranotia.util.SequencePane;
import com.dranotia.util.SequencePaneListener;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class GenericFileDownloadPage extends MVPanel implements PrinterSelectionListener, DownloadStatusListener, SequencePaneListener, ProtocolSelectionListener
{
   JButton _downloadButton;

   String             _persistentObject;
   VisualProxy       _printerPanel;
   VisualProxy       _DownloadStatusPanel;
   String            _selectedPrinters ="";
   VisualProxy       _protocolPanel;

   /**
    * Handed to the device selection panel as its "Capability" property; the newline-separated text
    * lists field names, each followed by a value and a comparison, with AND and OR entries placed
    * after the terms they join.
    */
   String Capability2 = "familyId"          + "\n-1\nNEQ\n" +
                        "connectedDevices.*.<name>.familyId"+ "\n-1\nNEQ\n" +
                        "AND\n"                             +
                        "isNoid"            + "\nfalse\nEQUAL\n" +
                        "connectedDevices.*.<name>.isNoid"  + "\nfalse\nEQUAL\n" +
                        "OR\n"                              +
                        "AND\n";
   ListElem                    files = new ListElem();
   String id;

   Element                  _downloadParameter;


   SequencePane sequencePane;

   private CardLayout cardPane;
   private JPanel visualPanel;
   private boolean _bClean;
   private boolean _bComplete;
   /**
    * Step count shared by the SequencePane, the three cards and the button logic, which treats
    * index _numberOfPanels - 1 as the last step.
    */
   int _numberOfPanels = 3;

   public GenericFileDownloadPage(OutputConduit conduit)
   {
      super(conduit);

      setLayout(new BorderLayout(0, 0));
      JPanel connectPanel = new JPanel();

      //limit size of all wizard panels to 90% of user screen size
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Caps at 90% of the screen; for example, a 640x480 screen gives 576x432.
      int maxScreenWidth = (int)(0.9 * screenSize.width);
      int maxScreenHeight = (int)(0.9 * screenSize.height);

      // set defaults for all multi-panel wizard pages
      int panelWidth = 675;
      int panelHeight = 375;
      int sequencePaneHeight = 100;

      int panelsMaxWidth = 695;
      int panelsMaxHeight = 445;

      //shrink defaults to fit the screen when it is not larger than panelsMaxWidth / panelsMaxHeight
      if(maxScreenWidth <= panelsMaxWidth)
         panelWidth = maxScreenWidth -20;
      if(maxScreenHeight <= panelsMaxHeight)
         panelHeight = maxScreenHeight -70;

      // The tab strip uses the card width at a fixed 100 pixel height; the cards get the remaining
      // height.
      Dimension permPanelSize = new Dimension(panelWidth,sequencePaneHeight);
      Dimension remPanelSize = new Dimension(panelWidth,panelHeight);

    // Each tab descriptor pairs a step index with a label key, in the same order as the cards
    // added below.
    Vector seqPanelTabs = new Vector();
    Hashtable t1 = new Hashtable();
    t1.put("Index", new Integer(0));
    t1.put("Label", "FileSelection");
    seqPanelTabs.addElement(t1);

    Hashtable t2 = new Hashtable();
    t2.put("Index", new Integer(1));
    t2.put("Label", "DevicesSelection");
    seqPanelTabs.addElement(t2);

    Hashtable t3 = new Hashtable();
    t3.put("Index", new Integer(2));
    t3.put("Label", "ProtocolSelection");
    seqPanelTabs.addElement(t3);

    sequencePane = new SequencePane(_conduit,_numberOfPanels,seqPanelTabs);

    sequencePane.addSequencePaneListener(this);
    sequencePane.setMinimumSize(permPanelSize);
    sequencePane.setPreferredSize(permPanelSize);

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    connectPanel.setLayout(gbl);

    gbc.anchor = GridBagConstraints.NORTHWEST;

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 11;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    connectPanel.add(sequencePane, gbc);

    // The card area goes on the row below the tab strip and spans the same 11 columns.
    gbc.gridy++;
    gbc.gridwidth = 11;
       gbc.gridheight = 5;

        // The 10 pixel gaps keep each card clear of the painted frame, since the frame reserves no
        // insets.
        cardPane = new CardLayout(10, 10);
        visualPanel = new JPanel(cardPane);

      // Cast to DownloadStatusPanel for its listener, list and parameter calls, so the proxy must
      // be that class.
      _DownloadStatusPanel = _conduit.requestVisualProxy("clientui.device.download.DownloadStatusPanel");
      ((DownloadStatusPanel)_DownloadStatusPanel).addDownloadStatusListener(this);

      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
      {
         _DownloadStatusPanel.registerForEvent(i, this);
      }

     _DownloadStatusPanel.registerForEvent(MVEventListener.EVENT_DIRTY, this);
    _DownloadStatusPanel.registerForEvent(MVEventListener.EVENT_CLEAN, this);
    _DownloadStatusPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
    _DownloadStatusPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);

      // The "SelectedHelp" key names the help topic the device selection panel shows.
      HashMap property = new HashMap(1);
      property.put("Capability",Capability2);
      property.put("type","Device");
      property.put("SelectedHelp", "GFDSelectedDevices");

      _printerPanel = _conduit.requestVisualProxy("clientui.database.PrinterSelectionPanel",property);
      ((PrinterSelectionPanel)_printerPanel).addPrinterSelectionListener(this);


      for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
      {
        _printerPanel.registerForEvent(i, this);
      }
      _printerPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
      _printerPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);


      _protocolPanel = _conduit.requestVisualProxy("clientui.database.ProtocolSelectionPanel");
      ((ProtocolSelectionPanel)_protocolPanel).addProtocolSelectionListener(this);


     for (int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++)
      {
        _protocolPanel.registerForEvent(i, this);
      }

      _protocolPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
      _protocolPanel.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);

   // Card names equal the SequencePane indexes so panelSelection can map an index straight to a
   // card.
   visualPanel.add((JComponent)_DownloadStatusPanel, "0");
      visualPanel.add((JComponent)_printerPanel, "1");
      visualPanel.add((JComponent)_protocolPanel, "2");

      // Paint a gray frame inside the panel
    visualPanel.setBorder(new Border()
      {
         public void paintBorder(Component c, Graphics g, int x, int y,
                                 int width, int height)
         {
            g.setColor(new Color(0xe0, 0xe0, 0xe0));
            g.fillRect(x + 5, y + 5, width - 10, 5);
            g.fillRect(x + width - 10, y + 5, 5, height - 10);
            g.fillRect(x + 5, height - 10, width - 10, 5);
            g.fillRect(x + 5, y + 5, 5, height - 10);
         }
         public Insets getBorderInsets(Component c)
         {
            return new Insets(0,0,0,0);
         }
         public boolean isBorderOpaque()
         {
            return true;
         }
      });

   // The index is always 0 here, so the first card is what shows initially.
   int selectedIndex = 0;
      if (selectedIndex == 0)
      {
         cardPane.show(visualPanel, "0");
      }

      gbc.gridheight = 10;
      gbc.fill = GridBagConstraints.BOTH;
    visualPanel.setMinimumSize(remPanelSize);
      visualPanel.setPreferredSize(remPanelSize);

      connectPanel.add(visualPanel, gbc);
     add(connectPanel, BorderLayout.CENTER);
    }

    /**
     * For EVENT_SELECTION, "Next" moves one step forward, and any other event moves one step back
     * unless already at step 0; panelSelection then swaps the card. For example, "Next" at step 1
     * gives step 2, card "2" and the hint "Back".
     */
    public boolean eventOccurred(Object source, Object event, int command)
    {
        boolean doDefaultForward = false;

        if (command == MVEventListener.EVENT_SELECTION)
        {
            int index = sequencePane.getSelectedIndex();

            if (event.equals("Next"))
            {
                index++;
                sequencePane.setSelectedIndex(index);
            }
            else
            {
                 if (index > 0)
                  {
                       index--;
                       sequencePane.setSelectedIndex(index);
                  }
            }

            panelSelection();
            sequencePane.setSelectedIndex(index);

            doDefaultForward = true;
        }
        else if (command == MVEventListener.EVENT_CLEAN
          || command == MVEventListener.EVENT_COMPLETE
          || command == MVEventListener.EVENT_INCOMPLETE)
        {
          // COMPLETE from a sub-panel is accepted only if getCompleteEvent agrees, so one finished
          // step cannot mark the whole page complete.
          switch (command)
          {
          case MVEventListener.EVENT_CLEAN:
            _bClean = true;
            break;
          case MVEventListener.EVENT_INCOMPLETE:
            _bComplete = false;
            break;
          case MVEventListener.EVENT_COMPLETE:
            if (getCompleteEvent())
              _bComplete = true;
            else
              _bComplete = false;
            break;
       }

          doDefaultForward = true;
        }

        // CLEAN or DIRTY is re-sent on every call, whatever the incoming command, so listeners
        // always see the current state.
        if (_bClean)
          super.eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
        else
          super.eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);

        //Choose the buttons to show based on the current panel position
        String strButton = new String();
        // Button hint from the step: "Next" on the first, "Back" on the last, "BackNext" in
        // between.
        if ((sequencePane.getSelectedIndex()) == 0)
        {
            strButton = new String("Next");
        }
        else if ((sequencePane.getSelectedIndex()) == (_numberOfPanels - 1))
        {
            strButton = new String("Back");
        }
        else
        {
           strButton = new String("BackNext");
        }

        if (_bComplete)
          super.eventOccurred(this, strButton, MVEventListener.EVENT_COMPLETE);
        else
          super.eventOccurred(this, strButton, MVEventListener.EVENT_INCOMPLETE);

        // The selection and clean/complete commands are handled here and return true; any other
        // command is passed on to MVPanel with its original source and event.
        return doDefaultForward == true ? true : super.eventOccurred(source, event, command);
    }

    public String getTitle()
    {
        return _labels.getString("GenericFileDownload");
    }

    /**
     * The persistent object name is fetched only once; if the rule fails, it stays null and
     * super.initialize() is skipped.
     */
    public void initialize()
    {
        try
        {
            if (_persistentObject == null)
                _persistentObject = _conduit.callRule("GetPersistentData", new ListElem().add("global")).stringValue();

            super.initialize();
        }
        catch (RuleException e)
        {
        }
    }
     public void synchronize(SynchronizationListener listener)
    {
      ((DownloadStatusPanel)_DownloadStatusPanel).synchronize(listener);
    }

    /**
     * Restores the saved device selection: either the "all" flag, or a ";" joined list of the
     * stored objects that still answer getName. For example, stored A and B with B failing gives
     * "A".
     */
    protected void onInitialize() throws OutputConduitException
    {
        try
        {

            Element printerSelectionState = _conduit.callMethod(_persistentObject, "getData", new ListElem().add("MarkVision").add("PIPrinterSelectionPanel"));


                    if (printerSelectionState.getChild("all").booleanValue())
                        _selectedPrinters = "all";
                    else    {
                         _selectedPrinters = "";

                         ElementIterator printers = printerSelectionState.getChild("printers").iterator();
                        while (printers.hasNext())
                        {
                           String objectName = printers.next().stringValue();

                           try
                           {
                             _conduit.callMethod(objectName, "getName");
                             _selectedPrinters = _selectedPrinters + (_selectedPrinters.length() > 0 ? ";" : "") + objectName;
                           }
                           catch (MethodException e)
                           {
                              //  printer no longer valid
                           }
                     }}

             // The device panel refresh is queued on the Swing event thread, because this may run
             // off it.
             SwingUtilities.invokeLater(new Runnable()
              {
                 public void run()
                 {
                     _printerPanel.refresh(_selectedPrinters);
                 }
              });
        }
        catch (MethodException e)
        {
          // keep the current selection
        }

    }

    /**
     * Inverse of onInitialize: "all" stores only the flag; otherwise the list is split on ";",
     * where "A;B" gives [A, B] and "" gives an empty list. incrementCalls precedes the call that
     * is handed the monitor.
     */
    protected void onSynchronize(SynchronizationMonitor monitor)
    {
        MapElem printerSelectionState = new MapElem();

        printerSelectionState.addChild("all", BooleanElem.valueOf(_selectedPrinters.equals("all")));

        if (!_selectedPrinters.equals("all"))
        {
            ListElem               printers = new ListElem();
            StringTokenizer   tokens = new StringTokenizer(_selectedPrinters, ";");

            while (tokens.hasMoreTokens()) printers.add(tokens.nextToken());

            printerSelectionState.addChild("printers", printers);
        }

        monitor.incrementCalls();
        _conduit.callMethod(_persistentObject, "putData", new ListElem().add("MarkVision").add("PIPrinterSelectionPanel").add(printerSelectionState), monitor);
    }

    /**
     * A non-empty device list is passed to the status panel; an empty one marks the page
     * INCOMPLETE through this page's own eventOccurred.
     */
    public void valueChanged(PrinterSelectionPanel psPanel)
    {
        String str = "";
        str = ((PrinterSelectionPanel)_printerPanel).getUpdatedList();

        if (str.length() > 0)
        {
           ((DownloadStatusPanel)_DownloadStatusPanel).postUpdatedList(str);
        }
        else
        {
          this.eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
        }
    }

    /**
     * Only "http", in any case, is passed on to buildParam along with the device list; every other
     * method passes the list alone. The COMPLETE that follows is still checked by
     * getCompleteEvent.
     */
    public void valueChanged(ProtocolSelectionPanel psPanel)
    {
        String str = "";
        String protocol = "";
        protocol = ((ProtocolSelectionPanel)_protocolPanel).getMethodSelected();
        str = ((PrinterSelectionPanel)_printerPanel).getUpdatedList();
        if (protocol.equalsIgnoreCase("http"))
        {
        ((DownloadStatusPanel)_DownloadStatusPanel).buildParam(str, protocol);
        }
        else
        ((DownloadStatusPanel)_DownloadStatusPanel).buildParam(str);
        this.eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
    }

    /**
     * Complete when the device panel's list is non-empty.
     */
    public boolean printerSelectionIsComplete()
    {
        String selectedPrinters = "";
        int printerCount = 0;
       boolean isCompleted = false;

    selectedPrinters = ((PrinterSelectionPanel)_printerPanel).getUpdatedList();

       if (selectedPrinters.length() > 0)
        isCompleted = true;

        return isCompleted;
    }

    public boolean protocolSelectionIsComplete()
    {
        boolean isCompleted = false;

        // The protocol step counts as done only while step 2, the last, is showing.
        if (sequencePane.getSelectedIndex() == 2)
            isCompleted = true;

        return isCompleted;

    }


    /**
     * A status panel change is handled as a selection event with an empty event string.
     */
    public void valueChanged(DownloadStatusPanel dsPanel)
  {
    this.eventOccurred(this, new String(), MVEventListener.EVENT_SELECTION);
  }

    /**
     * Indexes outside 0 to 2 leave the current card showing.
     */
    public void panelSelection()
    {
        int index = sequencePane.getSelectedIndex();

        switch (index)
        {
           case 0:
                cardPane.show(visualPanel, "0");
                break;
           case 1:
                cardPane.show(visualPanel, "1");
                break;
           case 2:
                 cardPane.show(visualPanel, "2");
                break;
        }
    }

    public void setButtonState(boolean bState)
    {
    }

    /**
     * Re-shows the card for the current index, then reports completeness with a "Next" hint;
     * eventOccurred still picks its own hint from the index.
     */
    public void setButtonIndex(int index)
    {
        panelSelection();
        if (getCompleteEvent())
            this.eventOccurred(this, "Next", MVEventListener.EVENT_COMPLETE);
        else
            this.eventOccurred(this, "Next", MVEventListener.EVENT_INCOMPLETE);
    }

    /**
     * True only when the status table reports data, devices are selected and the protocol step is
     * showing.
     */
    public boolean getCompleteEvent()
    {
       int count = 0;
        int newRows = 0;
        int printerCount =0;
        boolean isCompleted = false;
        boolean enableNextButton = false;
        enableNextButton = ((DownloadStatusPanel)_DownloadStatusPanel).getTableData();
        isCompleted  = printerSelectionIsComplete();
        boolean protocolCompleted = protocolSelectionIsComplete();

        if (enableNextButton && isCompleted && protocolCompleted)
            return true;
        else
            return false;
    }

    /**
     * Listeners are detached before the sub-panels are shut down, so no callback reaches this page
     * during the shutdown.
     */
    public void shutDown()
    {
        sequencePane.removeSequencePaneListener(this);
      ((DownloadStatusPanel)_DownloadStatusPanel).removeDownloadsStatusListener(this);
      ((PrinterSelectionPanel)_printerPanel).removePrinterSelectionListener(this);
      ((DownloadStatusPanel)_DownloadStatusPanel).shutDown();
      ((PrinterSelectionPanel)_printerPanel).shutDown();
      ((ProtocolSelectionPanel)_protocolPanel).shutDown();
      super.shutDown();

    }
}
