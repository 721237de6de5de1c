/*
 * Shows a read-only dialog with vendor details for a selected solution on the target device. The
 * full constructor reads the target from the owning SolutionsManagementSettings panel. It fills
 * _dispList through displayInfoList before calling buildGUI with that list's child count.
 * buildPanel then turns the label and value lists into one row each, with the support entry as a
 * clickable link. Apply is hidden and Cancel reads "Ok", so the dialog only displays data; the
 * apply and document hooks do nothing. Closing re-enables the panel's vendor-information button.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPLinkLabel;

import core.Element;
import core.ElementIterator;
import core.ListElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

public class VendorInformationDialog extends AbstractDialog
{

  private static final long serialVersionUID = -7457357361128678211L;

  private ListElem _selectedSolns;
  
  private String _version, _solutionId;

  private String _applicationName = "";

  private String _description = "";

  private String _target;
  
  private LabelResource _labels;
  
  /**
   * After displayInfoList, holds a list of row labels followed by a list of matching values, or
   * stays empty when no solution matched.
   */
  private ListElem _dispList = new ListElem();
  
  private Element _appInfo, _framworkVersion;
  
  private JPanel _lesfPanel;

  MVPLabel _label;
  
  public LabelResource _labelResource = LabelResourceManager.getLabelResource("Label");

  /**
   * Leaves the selection, target, labels and display list unset, so only the full constructor
   * fills the dialog.
   */
  public VendorInformationDialog(OutputConduit conduit, MVPanel panel, Dimension labelSize)
  {
    super(conduit, panel, labelSize);
  }
  
  public VendorInformationDialog(OutputConduit conduit, MVPanel panel, Dimension labelSize,
      ListElem selectedSolns, Element appInfo, Element framworkVersion)
  {
    super(conduit, panel, labelSize);
    _selectedSolns = selectedSolns;
    _target = ((SolutionsManagementSettings) _panel)._target;
    _labels = VisualProxy._labels;
    _appInfo = appInfo;
    _framworkVersion = framworkVersion;

    _dispList = displayInfoList();
    buildGUI(_dispList.getNumChildren());

    _applyButton.hide();
    _cancelButton.setLabel("Ok");
    _cancelButton.setDisplayedMnemonicIndex(-1);

    addDocListener(); 
  }
  
  /**
   * Looks up the target's device name, leaving it empty if the call throws. It splits each
   * selected entry on "&&" into id and version, and the last entry wins; "appA&&1.2" gives id appA
   * and version 1.2. For each appInfo data child whose id matches case-insensitively, it appends
   * six labels and six values. Any exception is printed and the lists built so far are returned.
   */
  private ListElem displayInfoList()
  {
    String ipAddr = "";

    try
    {
      ipAddr = _conduit.callMethod(_target, "getName", new ListElem())
          .stringValue();
    }
    catch (Exception e1)
    {
      System.out.println("Exception during selecting the targert device.. : " + e1);
    }

    ListElem vendorInfo = new ListElem();
    
    try
    {
      ElementIterator select = _selectedSolns.iterator();
      while(select.hasNext())
      {
        String palValues[] = select.next().stringValue().split("&&");
        _solutionId = palValues[0];
        _version = palValues[1];
      }
      
      if (_appInfo != null && _appInfo.hasChild("data"))
      {
        ElementIterator itr = _appInfo.getChild("data").iterator();
        
        while (itr.hasNext())
        {
          Element ele = itr.next();
          
          if (ele.getChild("id").stringValue().equalsIgnoreCase(_solutionId))
          {
            _applicationName = ele.getChild("name").stringValue();
            _description = ele.getChild("description").stringValue();
            
            ListElem resLabels = new ListElem();
            ListElem resStrings = new ListElem();
            
            resLabels.add(_labels.getString("description")).add(_labels.getString("version"))
            .add(_labels.getString("vendorName")).add(_labels.getString("vendorEmail"))
            .add(_labels.getString("vendorWebsite")).add(_labels.getString("vendorPhone"));
            
            resStrings.add(ele.getChild("description")).add(ele.getChild("version"))
            .add(ele.getChild("vendorName")).add(ele.getChild("vendorEmail"))
            .add(ele.getChild("vendorWebsite")).add(ele.getChild("vendorPhone"));

            // Framework version 2 or above adds a seventh "vendorSupport" row, whose value stays
            // empty when the element's value is null or empty.
            if (_framworkVersion != null && ESFUtil.isESFFrameworkVersion2OrAbove(_framworkVersion))
            {
              resLabels.add(_labels.getString("vendorSupport")); 
              String displayvendorSupportTxt = "";
              
              if ( !(ele.getChild("vendorSupport").stringValue() == null) && !(ele.getChild("vendorSupport").stringValue().equals("")) )
                displayvendorSupportTxt = "http://" + ipAddr +"/cgi-bin/direct/printer/prtapp/apps/resourceservlet?bundle=" + _solutionId + 
                "&resource=" + ele.getChild("vendorSupport").stringValue(); 
              
              resStrings.add(displayvendorSupportTxt);
            }
            
            vendorInfo.add(resLabels).add(resStrings);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return vendorInfo;
  }
  
  @Override
  protected void addDocListener()
  {
  }

  @Override
  protected void applyAction()
  {
  }


  /**
   * Builds a white panel titled with the application name and version, one grid row per label. A
   * null value is shown as an empty string. A value starting with "http" in the row labelled
   * vendorSupport becomes a link label. Any other row shows "label : value". With no data, one
   * VendorInformationUnavailable label is shown.
   */
  protected JPanel buildPanel()
  {
    _lesfPanel = new JPanel();
    _lesfPanel.setLayout(new GridBagLayout());
    _lesfPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
    _lesfPanel.setBackground(Color.white);
    
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;
    c.gridy = 0;
    c.weighty = 1;
    _lesfPanel.setBorder(BorderFactory.createTitledBorder(_applicationName + " " + _version));
 
    MVPLinkLabel vendorSupport = null;
    
    if(_dispList.getNumChildren() > 0)
    {
      ListElem leftCol = (ListElem)_dispList.getChild(0);
      ListElem rightCol = (ListElem)_dispList.getChild(1);
    
      int numRowsLESF = leftCol.getNumChildren();
      for (int i = 0; i < numRowsLESF; i++)
      {
        String rightString = rightCol.getChild(i).stringValue() == null ? "" : rightCol.getChild(i).stringValue();
        // The vendor support value, when it starts with "http", is shown as a link label instead of
        // "label : value" text.
        boolean isSupportLink = rightString.startsWith("http")
            && _labels.getString("vendorSupport").equals(leftCol.getChild(i).stringValue());
        if(isSupportLink)
        {
          final String url = rightString;
          vendorSupport = new MVPLinkLabel("VendorSupportLink");
          vendorSupport.addActionListener(new ActionListener()
              {
                public void actionPerformed(ActionEvent ae)
                {
                  try
                  {
                    // Opens the captured URL through the conduit's launch rule; a failure only
                    // prints a line.
                    _conduit.callRule("AppLaunchConduit.LaunchURL", new ListElem().add(url));
                  }
                  catch (RuleException e1)
                  {
                    System.out.println("Exception during launching browser...");
                  }
                }
              });
        }
        _label = LESFLabel(leftCol.getChild(i).stringValue() + " : " + rightString);
        c.gridx = 0;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.insets = new Insets(2, 2, 2, 2);
        if (!isSupportLink)
        {
          _lesfPanel.add(_label, c);
        }
        else
        {
          _lesfPanel.add(vendorSupport, c);
        }
        c.weightx = 1.0;
        // Advancing gridy puts the next pair on its own row below this one.
        c.gridy++;
      }
    }
    else
    {
      //Vendor Information Unavailable
      c.gridx = 0;
      c.weightx = 0.0;
      c.weighty = 0.0;
      MVPLabel vendorInformationUnavail = new MVPLabel("VendorInformationUnavailable");
      _lesfPanel.add(vendorInformationUnavail, c);
      c.weightx = 1.0;
      c.gridx = 0;
      c.gridy++;
    }
    return _lesfPanel;
  }

  /**
   * Re-enables the settings panel's vendor-information button when the dialog closes.
   */
  public void onDialogClose()
  {
    ((SolutionsManagementSettings)_panel)._vendorInfoButton.setEnabled(true);
  }


  @Override
  protected void removeDocListener()
  {
  }


  @Override
  protected void setDialogTitle()
  {
    setTitle(_labels.getString("VendorInformation"));
  }

  public void changedUpdate(DocumentEvent arg0)
  {
  }
  public void insertUpdate(DocumentEvent arg0)
  {
  }
  public void removeUpdate(DocumentEvent arg0)
  {
  }
  
  /**
   * Builds an unnamed label and sets its text through superSetText with the given string.
   */
  private MVPLabel LESFLabel(String longString)
  {
    MVPLabel leftLabel = new MVPLabel();
    leftLabel.superSetText(longString);
    return leftLabel;
  }
}
