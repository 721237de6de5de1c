/*
 * Updates the license of the selected solutions on the target printers, either by sending a chosen
 * local license file or by switching them to a network license source. buildPanel lays out two
 * grouped radio buttons with a file row between them. actionPerformed and the document listener
 * keep the file controls and the Apply button in step with that choice and the path text.
 * applyAction does the chosen work and reports through the owning SolutionsManagementSettings
 * panel. It then always closes the dialog, re-enables that panel's update button and refreshes the
 * panel.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.StringElem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UpdateDialog extends AbstractDialog implements ActionListener, DocumentListener
{
  /**
   * Holds the license file path; this dialog listens to its document, so typing or deleting here
   * turns Apply on or off.
   */
  protected JTextField _file = new JTextField(25);

  protected MVPRadioButton _localFile;

  protected MVPRadioButton _netFile;

  protected MVPButton _browse;

  protected MVPLabel _label;

  protected JPanel _panel2;

  protected File _licFile;

  protected String _licFilename;

  /**
   * Each entry's string value has the solution name before the first "&&", which is all
   * applyAction uses.
   */
  private ListElem selectedSolns;

  private static final long serialVersionUID = 2088273864201627592L;


  /**
   * Stores the selection, then builds the dialog, relabels Apply for license updates and passes -1
   * so neither button marks a mnemonic character.
   */
  public UpdateDialog(OutputConduit conduit, MVPanel panel, Dimension labelSize, ListElem selectedSolns)
  {
    super(conduit, panel, labelSize);
    this.selectedSolns = selectedSolns;
    buildGUI(0);
    _applyButton.setLabel("UpdateLicenseButton");
    _applyButton.setDisplayedMnemonicIndex(-1);
    _cancelButton.setDisplayedMnemonicIndex(-1);
  }


  /**
   * Rows are: local radio at 0, file panel at 2 (row 1 stays empty because gridy jumps by 2), net
   * radio at 3; the local option starts selected.
   */
  protected JPanel buildPanel()
  {
    JPanel returnPanel = new JPanel(new GridBagLayout());

    GridBagConstraints c00 = new GridBagConstraints();
    c00.anchor = GridBagConstraints.NORTHWEST;

    // local file option
    c00.gridx = 0;
    c00.gridy = 0;
    c00.gridwidth = 1;
    c00.gridheight = 1;
    c00.weightx = 1;
    c00.weighty = 1;
    c00.insets = new Insets(5, 5, 5, 5);

    _localFile = new MVPRadioButton("UseLocalLicense");
    _localFile.addActionListener(this);
    _localFile.setActionCommand("Local");
    _localFile.setSelected(true);
    returnPanel.add(_localFile, c00);

    // panel with local file options
    _panel2 = new JPanel(new GridBagLayout());
    GridBagConstraints c10 = new GridBagConstraints();
    c10.gridx = 1;
    c10.gridy = 0;
    c10.insets = new Insets(5, 5, 5, 5);

    _label = new MVPLabel("FileLabel");
    _panel2.add(_label, c10);

    c10.gridx++;
    _file.setPreferredSize(new Dimension(135, 23));
    _file.setMinimumSize(new Dimension(135, 23));

    _file.getDocument().addDocumentListener(this);
    _panel2.add(_file, c10);

    c10.gridx++;
    _browse = new MVPButton("Browse");
    _browse.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          browseLocalLic();
        }
      });
    _panel2.add(_browse, c10);

    c00.gridy += 2;
    returnPanel.add(_panel2, c00);

    // net file option
    c00.gridy++;
    _netFile = new MVPRadioButton("UseNetLicense");
    _netFile.addActionListener(this);
    _netFile.setActionCommand("Net");
    returnPanel.add(_netFile, c00);

    // Grouping makes the two radio buttons mutually exclusive, so applyAction sees exactly one of
    // them selected.
    ButtonGroup bgroup = new ButtonGroup();
    bgroup.add(_localFile);
    bgroup.add(_netFile);

    return returnPanel;
  }


  protected void setDialogTitle()
  {
    setTitle(_panel._labels.getString("UpdateLicense"));
  }


  /**
   * "Local" enables the file row and turns Apply off until the path text changes or Browse picks a
   * file; any other command (the net button sends "Net") disables the file row and turns Apply on,
   * since the network option needs no file.
   */
  public void actionPerformed(ActionEvent ae)
  {
    if (ae.getActionCommand().equalsIgnoreCase("Local"))
    {
      Component[] c = _panel2.getComponents();

      for (int i = 0; i < c.length; i++)
      {
        c[i].setEnabled(_localFile.isSelected());
      }

      localPanel(true);
      _applyButton.setEnabled(false);
    }
    else
    {
      localPanel(false);
      _applyButton.setEnabled(true);
    }
  }


  /**
   * Re-enables the settings panel's update-license button when the dialog is closed.
   */
  public void onDialogClose()
  {
    ((SolutionsManagementSettings) _panel)._upLic.setEnabled(true);
  }


  public void changedUpdate(DocumentEvent de)
  {
  }


  /**
   * Any insertion enables Apply; removeUpdate disables it only once the field is empty, so partial
   * deletions leave Apply on.
   */
  public void insertUpdate(DocumentEvent de)
  {

    _applyButton.setEnabled(true);
  }


  public void removeUpdate(DocumentEvent de)
  {
    if (_file.getText().length() == 0)
      _applyButton.setEnabled(false);
  }


  /**
   * Local option: collects the solution names and sends the file once per name under its bare file
   * name, e.g. "/tmp/a.lic" gives "a.lic" with a "/" separator. A missing file shows WrongFile and
   * a zero-length file shows InvalidFileSize, and nothing is sent in either case.
   */
  protected void applyAction()
  {
    SolutionsManagementSettings settings = ((SolutionsManagementSettings) _panel);
    try
    {
      if (_localFile.isSelected()) // check for local option
      {
        ListElem solns = new ListElem();
        int solnSize = 0;
        String filePath, solnName;

        ElementIterator select = selectedSolns.iterator();
        while(select.hasNext())
        {
          solnName = select.next().stringValue().split("&&")[0];
          solns.add(new StringElem(solnName));
          solnSize++;
        }

        // sending the file from client to printer
        filePath = _file.getText();
        if (filePath != "")
        {
          _licFile = new File(filePath);
          _licFilename = filePath.substring((filePath.lastIndexOf(File.separator)) + 1);

          if (!_licFile.exists())
            JOptionPane.showMessageDialog(this, _panel._labels.getString("WrongFile"), _panel._labels
                .getString("Error"), JOptionPane.WARNING_MESSAGE);
          else if (_licFile.length() > 0)
          {
            for (int i = 0; i < solnSize; i++)
            {
              settings.sendLicFileToServer(_licFilename, _licFile, "License", solns.getChild(i).stringValue());
            }
          }
          else
          {
            JOptionPane.showMessageDialog(this, _panel._labels.getString("InvalidFileSize"), _panel._labels
                .getString("Error"), JOptionPane.WARNING_MESSAGE);
          }
        }
      }
      else if (_netFile.isSelected()) // check for net option
      {
        // Network option: builds flat pairs [name, "network"] per solution, e.g. two solutions
        // give [s1, network, s2, network].
        ListElem lspData, licenseSoln, tarVec;
        Element installStatus;

        String solnName;
        lspData = new ListElem();
        ElementIterator select = selectedSolns.iterator();

        while(select.hasNext())
        {
          solnName = select.next().stringValue().split("&&")[0];
          lspData.add(new StringElem(solnName));
          lspData.add(new StringElem("network"));
        }

        licenseSoln = lspData;
        tarVec = new ListElem();
        // The panel's target string is split on ";", so "p1;p2" becomes [p1, p2], and one
        // setLicenseSource call covers every target.
        StringTokenizer st = new StringTokenizer(settings._target, ";");
        while (st.hasMoreTokens())
        {
          String tarName = st.nextToken();
          tarVec.add(new StringElem(tarName));
        }

        installStatus = _conduit.callMethod("leap",
            "setLicenseSource", new ListElem().add(tarVec).add(licenseSoln));
        Enumeration e1 = tarVec.getChildren();
        while (e1.hasMoreElements())
        {
          String tarName = ((Element) e1.nextElement()).stringValue();
          String printerName = _conduit.callMethod(tarName, "getName", new ListElem()).stringValue();
          // Any state under <target>/data/state other than "Unlicensed" counts as a successful
          // install; one status message per target names the printer.
          boolean installsuccess = (!installStatus.getChild(tarName).getChild("data").getChild("state").stringValue()
              .equals("Unlicensed")) ? true : false;
          String msg;
          if (installsuccess)
            msg = _panel._labels.getString("SuccessInstallLicense") + ":" + printerName;
          else
            msg = _panel._labels.getString("FailureInstallingLicense") + ":" + printerName;

          (_panel)
            .eventOccurred(settings, msg,
                MVEventListener.EVENT_STATUSMESSAGE);
        }
      }
    }
    catch (MethodException me)
    {
      System.out.println("TEST ::: ");
      // A MethodException from any of these calls becomes a single error message; the code after
      // the catch still runs.
      _panel.eventOccurred(settings, _panel._labels.getString("ErrorInstallingLicense"),
          MVEventListener.EVENT_ERRORMESSAGE);
    }

    // Reached on every path, including after a warning dialog, so the dialog always closes and the
    // settings panel is refreshed.
    dispose();
    ((SolutionsManagementSettings) _panel)._upLic.setEnabled(true);
    ((SolutionsManagementSettings) _panel).refresh();
  }


  /**
   * Attaches this dialog to the path field's document; buildPanel already attaches it once.
   */
  protected void addDocListener()
  {
    _file.getDocument().addDocumentListener(this);
  }


  /**
   * Detaches this dialog from the path field's document, stopping the Apply updates driven by
   * typing.
   */
  protected void removeDocListener()
  {
    _file.getDocument().removeDocumentListener(this);
  }


  /**
   * Opens a single-file chooser; an accepted non-empty file puts its absolute path in the field
   * and enables Apply, while an empty file warns and leaves the field unchanged.
   */
  private void browseLocalLic()
  {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle(_panel._labels.getString("ChooseFile"));
    fc.setApproveButtonText(_panel._labels.getString("Add"));
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setMultiSelectionEnabled(false);

    int retValue = fc.showDialog(this, _panel._labels.getString("Add"));

    if (retValue == JFileChooser.APPROVE_OPTION)
    {
      // setText below also fires insertUpdate, which enables Apply on its own as well.
      boolean isValid = fc.getSelectedFile().length() > 0;
      if (isValid)
      {
        String filename = fc.getSelectedFile().getAbsolutePath();
        _file.setText(filename);
        _applyButton.setEnabled(true);
      }
      else
      {
        JOptionPane.showMessageDialog(this, _panel._labels.getString("InvalidFileSize"), _panel._labels
            .getString("Error"), JOptionPane.WARNING_MESSAGE);
      }
    }
  }


  /**
   * Turns the label, path field and Browse button on or off together.
   */
  private void localPanel(boolean bool)
  {
    _browse.setEnabled(bool);
    _file.setEnabled(bool);
    _label.setEnabled(bool);
  }
}
