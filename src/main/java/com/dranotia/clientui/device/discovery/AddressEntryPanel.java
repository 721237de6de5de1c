/*
 * Lets the user choose an address kind with radio buttons and shows the matching address sub-panel
 * in one bordered area below them. The constructor builds all four sub-panels up front, sizes that
 * area to the largest of them, and starts with the IP panel. Every query or update (address info,
 * validity, focus, errors, text) goes to whichever sub-panel is currently the only child of
 * _curAddressPanel. buildAddressPanel swaps that child and notifies the listener stored by
 * setDocumentListener. setAddressInfo picks the sub-panel from the element's protocol and then
 * fills it. The IP and IP-range panels share one SnmpCommunityPanel, and the radios stay disabled
 * until setEnabled(true).
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

public class AddressEntryPanel extends JPanel 
{
  JPanel _addressPanel;
  
  /**
   * Gates the IPX radio: false until enableIpx is called, and setEnabled only turns IPX on when
   * this is true.
   */
  boolean _bIpx = false;
  boolean _rendezvous = false;
  MVPRadioButton _ipAddressRadio;
  MVPRadioButton _ipRangeRadio;
  MVPRadioButton _ipxAddressRadio;
  MVPRadioButton _appletalkAddressRadio;
  MVPRadioButton _rendezvousAddressRadio;
  
  /**
   * One community panel shared by the IP and IP-range sub-panels; it is passed to both
   * constructors and handed over again on each radio switch.
   */
  SnmpCommunityPanel _snmpCommunityPanel = new SnmpCommunityPanel();
  /**
   * Holds exactly one child at index 0, the active sub-panel; every delegating method casts that
   * child to AddressSubPanel.
   */
  JPanel _curAddressPanel;
  IPAddressPanel _ipAddressPanel = null;
  IPRangePanel _ipRangePanel = null;
  IPXAddressPanel _ipxAddressPanel = null;
  RendezvousAddressPanel _rendezvousAddressPanel = null;
  /**
   * With _yMax, the largest preferred width and height among the four sub-panels plus 20,
   * reapplied on every swap so the area keeps one size.
   */
  int _xMax = 0;
  int _yMax = 0;
  
  /**
   * Remembered so buildAddressPanel can fire changedUpdate after a swap; null when no listener is
   * set or after removeDocumentListener.
   */
  DocumentListener _documentListener;
  public AddressEntryPanel()
  {
    setLayout(new GridBagLayout());
    setBackground(Color.white);
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridx = 0;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;

    {
      JPanel panel = new JPanel();
      panel.setLayout(new GridBagLayout());
      panel.setBorder(BorderFactory.createCompoundBorder(
                         BorderFactory.createLineBorder(Color.darkGray),BorderFactory.createEmptyBorder(10, 10, 10, 10)));
      panel.setBackground(Color.white);
      
      GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints2.gridy = 0;
      gridBagConstraints2.gridx = 0;
      gridBagConstraints2.weightx = 1.0;
      gridBagConstraints2.insets = new Insets(0,0,0,0);
        
      MVPRadioButtonGroup group = new MVPRadioButtonGroup(); 
      {
      _ipAddressRadio = new MVPRadioButton("IPAddressSubnetHostname");
      _ipAddressRadio.setBackground(Color.white);
      // Initial selection, matching the IP sub-panel that the constructor places in the address
      // area.
      _ipAddressRadio.setSelected(true);
      _ipAddressRadio.addActionListener(new ActionListener() 
      {
        public void actionPerformed(ActionEvent e) 
        {
          // Hands the shared community panel to the IP sub-panel before it is swapped in, since
          // the range panel may have been given it last.
          _ipAddressPanel.setSnmpCommunityPanel(_snmpCommunityPanel);
          buildAddressPanel("IP");
        }
      });
      // All radios start disabled; setEnabled(true) turns them on.
      _ipAddressRadio.setEnabled(false);
      group.add(_ipAddressRadio);
      MVPHelpButton help = new MVPHelpButton(_ipAddressRadio,"DiscoverAddress");
      help.setBackground(Color.white);
      JPanel workingPanel = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
      workingPanel.setBackground(Color.white);
      workingPanel.add(_ipAddressRadio);
      workingPanel.add(help);
      panel.add(workingPanel,gridBagConstraints2);
      }
      
      {
      _ipRangeRadio = new MVPRadioButton("IPAddressRange");
      _ipRangeRadio.setBackground(Color.white);
      _ipRangeRadio.setSelected(false);
      _ipRangeRadio.addActionListener(new ActionListener() 
      {
        public void actionPerformed(ActionEvent e) 
        {
          // Set the community panel with every switch
          _ipRangePanel.setSnmpCommunityPanel(_snmpCommunityPanel);
          buildAddressPanel("IPRANGE");
        }
      });
      _ipRangeRadio.setEnabled(false);
      group.add(_ipRangeRadio);
      MVPHelpButton help = new MVPHelpButton(_ipRangeRadio,"DiscoverRange");
      help.setBackground(Color.white);
      JPanel workingPanel = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
      workingPanel.setBackground(Color.white);
      workingPanel.add(_ipRangeRadio);
      workingPanel.add(help);
      // Each row moves one grid cell down so the radio rows stack vertically.
      gridBagConstraints2.gridy++;
      panel.add(workingPanel,gridBagConstraints2);
      }
      
      {
      _ipxAddressRadio = new MVPRadioButton("IPXAddress");
      _ipxAddressRadio.setBackground(Color.white);
      _ipxAddressRadio.setSelected(false);
      _ipxAddressRadio.addActionListener(new ActionListener() 
        {
          public void actionPerformed(ActionEvent e) 
          {
            buildAddressPanel("IPX");
          }
        });
      // Stays disabled until enableIpx has been called and the panel is enabled.
      _ipxAddressRadio.setEnabled(false);
      group.add(_ipxAddressRadio);
      MVPHelpButton help = new MVPHelpButton(_ipxAddressRadio,"DiscoverIPX");
      help.setBackground(Color.white);
      JPanel workingPanel = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
      workingPanel.setBackground(Color.white);
      workingPanel.add(_ipxAddressRadio);
      workingPanel.add(help);
      gridBagConstraints2.gridy++;
      // The last row takes the spare vertical space, which keeps the rows above pinned to the top
      // with the NORTHWEST anchor.
      gridBagConstraints2.weighty = 1.0;
      panel.add(workingPanel,gridBagConstraints2);
      }
      
      add(panel, gridBagConstraints);
    }
    {
      _curAddressPanel = new JPanel();
      _curAddressPanel.setBackground(Color.white);
      _curAddressPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Color.darkGray),BorderFactory.createEmptyBorder(10, 10, 10, 10)));
      // Size the address area to fit the largest sub-panel: build each of the
      // panels, compute _xMax and _yMax, and then set the preferred and min sizes.
      
      // now, how much real-estate will we need for this
      Dimension dim = new Dimension();
      // Each sub-panel is measured here and the running maximum kept, e.g. widths 300, 420, 250
      // and 280 give _xMax 420, then 440 after the padding below.
      _ipRangePanel = new IPRangePanel(_snmpCommunityPanel);
      dim = _ipRangePanel.getPreferredSize();
      if (dim.width > _xMax)
        _xMax = dim.width;
      if (dim.height > _yMax)
        _yMax = dim.height;
      
      _ipAddressPanel = new IPAddressPanel(_snmpCommunityPanel);
      dim = _ipAddressPanel.getPreferredSize();
      if (dim.width > _xMax)
        _xMax = dim.width;
      if (dim.height > _yMax)
        _yMax = dim.height;
      
      _ipxAddressPanel = new IPXAddressPanel();
      dim = _ipxAddressPanel.getPreferredSize();
      if (dim.width > _xMax)
        _xMax = dim.width;
      if (dim.height > _yMax)
        _yMax = dim.height;
      
      _rendezvousAddressPanel = new RendezvousAddressPanel();
      dim = _rendezvousAddressPanel.getPreferredSize();
      if (dim.width > _xMax)
        _xMax = dim.width;
      if (dim.height > _yMax)
        _yMax = dim.height;
      
      _xMax += 20; // extra room beyond the largest sub-panel
      _yMax += 20;
      
      // now set the preferred and minimum _xMax and _yMax
      _curAddressPanel.setPreferredSize(new Dimension(_xMax,_yMax));
      _curAddressPanel.setMinimumSize(new Dimension(_xMax,_yMax));
      // Starting with the IP sub-panel as child 0 lets the delegating methods work before any
      // radio is clicked.
      _curAddressPanel.add(_ipAddressPanel);

      gridBagConstraints.gridy++;
      // A top inset of -2 pulls the address area two pixels up against the radio panel above it.
      gridBagConstraints.insets = new Insets(-2,0,0,0);
      add(_curAddressPanel,gridBagConstraints);
    }
  }
 
  /**
   * Reads from the active sub-panel, so the element's shape depends on which protocol was last
   * chosen.
   */
  public Element getAddressInfo()
  {
    AddressSubPanel active = (AddressSubPanel)_curAddressPanel.getComponent(0);
    return active.getAddressInfo();
  }
  /**
   * The IPX radio follows bEnabled only when _bIpx is set, e.g. setEnabled(true) before enableIpx
   * leaves it disabled; all four sub-panels follow bEnabled whether shown or not.
   */
  public void setEnabled(boolean bEnabled)
  {      
    super.setEnabled(bEnabled);
    try 
    {
      _ipAddressRadio.setEnabled(bEnabled);
      _ipRangeRadio.setEnabled(bEnabled);
      _ipxAddressRadio.setEnabled(bEnabled?_bIpx:false);
      _snmpCommunityPanel.setEnabled(bEnabled);
      _ipAddressPanel.setEnabled(bEnabled);
      _ipRangePanel.setEnabled(bEnabled);
      _ipxAddressPanel.setEnabled(bEnabled);
      _rendezvousAddressPanel.setEnabled(bEnabled);
    } 
    catch (NullPointerException e) 
    {
      // the sub-components may not have been built yet
    }
  }
  /**
   * Removes the listener from all four sub-panels and clears the stored one, so later swaps no
   * longer fire changedUpdate.
   */
  public void removeDocumentListener(DocumentListener listener)
  {
    _ipAddressPanel.removeDocumentListener(listener);
    _ipRangePanel.removeDocumentListener(listener);
    _ipxAddressPanel.removeDocumentListener(listener);
    _rendezvousAddressPanel.removeDocumentListener(listener);
    _documentListener = null;
  }
  /**
   * Registered on all four sub-panels so edits are reported whichever one is showing, and stored
   * for the swap notification.
   */
  public void setDocumentListener(DocumentListener listener) 
  {
    _documentListener = listener;
    _ipAddressPanel.setDocumentListener(listener);
    _ipRangePanel.setDocumentListener(listener);
    _ipxAddressPanel.setDocumentListener(listener);
    _rendezvousAddressPanel.setDocumentListener(listener);
  }
  /**
   * The same default button is wired into every sub-panel's address field.
   */
  public void setAddressTextFieldDefaultButton(JButton button)
  {
    _ipAddressPanel.setAddressTextFieldDefaultButton(button);
    _ipRangePanel.setAddressTextFieldDefaultButton(button);
    _ipxAddressPanel.setAddressTextFieldDefaultButton(button);
    _rendezvousAddressPanel.setAddressTextFieldDefaultButton(button);
  }
  /**
   * Each validity check forwards to the active sub-panel only.
   */
  public boolean isAddressValid()
  {
    return ((AddressSubPanel)_curAddressPanel.getComponent(0)).isAddressValid();
  }
  public boolean isAddressValidInclude()
  {
    return ((AddressSubPanel)_curAddressPanel.getComponent(0)).isAddressValidInclude();
  }
  public boolean isAddressValidExclude()
  {
    return ((AddressSubPanel)_curAddressPanel.getComponent(0)).isAddressValidExclude();
  }
  /**
   * Runs the UI change later on the Swing event thread; the IPX radio copies the IP radio's
   * enabled state, so it becomes usable only if the panel is already enabled.
   */
  public void enableIpx()
  {
    _bIpx = true;
    SwingUtilities.invokeLater(new Runnable()   
    {public void run()
      {
          _ipxAddressRadio.setEnabled(_ipAddressRadio.isEnabled());
          AddressEntryPanel.this.revalidate();
          AddressEntryPanel.this.repaint();
      }
    });
  }
  /**
   * Records the flag and refreshes layout on the event thread; there is no radio button to enable.
   */
  public void enableRendezvous()
  {
    _rendezvous = true;
    SwingUtilities.invokeLater(new Runnable()   
    {public void run()
      {
          AddressEntryPanel.this.revalidate();
          AddressEntryPanel.this.repaint();
      }
    });
  }
  public void setAddressInfo(Element address)
  {    
    // A hyphen in an IP address selects the range radio and switches protocol to IPRANGE; the
    // sub-panel comes from buildAddressPanel(protocol).
    String protocol = address.getChild("protocol").stringValue();
    //TODO: HANDLE APPLETALK
    if (protocol.equals("IP"))
    {
      // The address text is read here only to test for a hyphen.
      String x = address.getChild("address").stringValue();
      if (x.indexOf("-") != -1)
      {
        _ipRangeRadio.setSelected(true);
        protocol = "IPRANGE";
      }
      else
        _ipAddressRadio.setSelected(true);
    } else if (protocol.equals("IPX"))
      _ipxAddressRadio.setSelected(true);
    else if (protocol.equals("RENDEZVOUS"))
    {
      // there is no radio button for Rendezvous
    }
    // The sub-panel is swapped in before it is filled, so setAddressInfo below reaches the panel
    // matching the chosen protocol.
    this.buildAddressPanel(protocol);
    ((AddressSubPanel)_curAddressPanel.getComponent(0)).setAddressInfo(address);
  }
  /**
   * Focus, text and errors all go to the active sub-panel.
   */
  public void takeFocus()
  {
    ((AddressSubPanel)_curAddressPanel.getComponent(0)).takeFocus();
  }
  public String toString()
  {
    return ((AddressSubPanel)_curAddressPanel.getComponent(0)).toString();
  }
  public void setError(String errorMsg,boolean bFatal)
  {
    ((AddressSubPanel)_curAddressPanel.getComponent(0)).setError(errorMsg,bFatal);
  }
  /**
   * removeAll first guarantees the new sub-panel becomes child 0; any protocol not listed falls
   * back to the IP panel.
   */
  private void buildAddressPanel(String protocol)
  {
    _curAddressPanel.removeAll();
    if (protocol.equals("IP"))
      _curAddressPanel.add(_ipAddressPanel);
    else if (protocol.equals("IPRANGE"))
    {
      _curAddressPanel.add(_ipRangePanel);
    }
    else if (protocol.equals("IPX"))
      _curAddressPanel.add(_ipxAddressPanel);
    else if (protocol.equals("RENDEZVOUS"))
      _curAddressPanel.add(_rendezvousAddressPanel);
    else // default to the IP address panel
      _curAddressPanel.add(_ipAddressPanel); 
    ((AddressSubPanel)_curAddressPanel.getComponent(0)).takeFocus();
    // The fixed size is set again after every swap, so switching sub-panels never changes the
    // area's size.
    _curAddressPanel.setPreferredSize(new Dimension(_xMax,_yMax));
    _curAddressPanel.setMinimumSize(new Dimension(_xMax,_yMax));
    if (_documentListener != null)
    {
      // Called with a null event to tell the listener the content may have changed because a
      // different sub-panel is now showing.
      _documentListener.changedUpdate(null);
    }
    // Swing needs a revalidate and repaint after removeAll and add before the new child is laid
    // out and drawn.
    revalidate();
    repaint();
  }
}
