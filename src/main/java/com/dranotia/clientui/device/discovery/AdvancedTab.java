/*
 * Builds a discovery-settings tab with a bordered section of method check boxes, a bordered
 * section of wait and retry spinners, and a Defaults button, then moves settings between these
 * controls and MapElem trees. Every input control starts disabled; a setData overload schedules,
 * on the Swing event thread, the step that fills the controls, enables them and registers this tab
 * as their ActionListener. User edits go through actionPerformed, which keeps dependent controls
 * in step with their parent boxes and reports dirty and complete or incomplete state through
 * eventOccurred. The two getData overloads read the controls back, one into a
 * protocolSettings/deviceTypes profile layout and one into a flat layout with methods and comm
 * values. _bSlpSupport, set by setSupportedProtocols or by setData(MapElem), gates every SLP
 * control.
 */
package com.dranotia.clientui.device.discovery;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPCheckBox;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPNumberSpinner;

import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AdvancedTab extends MVPanel implements ActionListener
{
  JPanel             _ipPanel;
  MVPCheckBox        _cbIPUnicast;
  /**
   * True when SLP multicast may be offered; setSupportedProtocols only ever sets it to true,
   * setData(MapElem) overwrites it, and every path that enables the multicast box or the SLP wait
   * reads it.
   */
  boolean            _bSlpSupport;

  MVPCheckBox        _cbSLPMulticast;  
  /**
   * Generic SNMP device type, usable only while _cbIPUnicast is checked; actionPerformed, both
   * setData overloads, setEnabled and onDefaults each tie its enabled state to unicast.
   */
  MVPCheckBox        _cbOtherVendors;

  /* params section components */
  JPanel             _paramsPanel;
  MVPLabel           _lMaxWait;
  MVPNumberSpinner   _spMaxWait;
  MVPLabel           _lMaxSLPWait;
  MVPNumberSpinner   _spMaxSLPWait;
  MVPLabel           _lNumRetries;
  MVPNumberSpinner   _spNumRetries;

  MVPButton          _defaultsButton;
  ListElem           _supportedProtocols;

  /**
   * Lays out the tab with every input control disabled, so nothing is usable until a setData
   * overload or setEnabled turns controls on. The outer grid has one column: the IP section in row
   * 0, the parameters in row 1 and the Defaults button in row 2.
   */
  public AdvancedTab(OutputConduit oc)
  {
    super(oc);

    setLayout(new GridBagLayout());
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    setBackground(Color.white);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(0, 0, 10, 0);
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    // adding the panel to select methods to use for discovery IP and SLP 
    _ipPanel = new JPanel();
    _ipPanel.setLayout(new GridBagLayout());
    _ipPanel.setBackground(Color.white);
    _ipPanel.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.darkGray),
            BorderFactory.createEmptyBorder(5,5,5,5)));
    GridBagConstraints gbcIP = new GridBagConstraints();
    gbcIP.anchor = GridBagConstraints.NORTHWEST;
    gbcIP.gridx = 0;
    gbcIP.gridy = 0;
    gbcIP.fill = GridBagConstraints.HORIZONTAL;
    gbcIP.weightx = 1.0;
    gbcIP.weighty = 1.0;
    gbcIP.gridwidth = 2;
    MVPLabel tmpLabel = new MVPLabel("IPDiscoverySettings");
    Font boldFont = FontFactory.getInstance().deriveFont(tmpLabel.getFont(),  Font.BOLD );
    tmpLabel.setFont(boldFont);
    _ipPanel.add(tmpLabel, gbcIP);

    //unicast
    _cbIPUnicast = new MVPCheckBox("QueryEachAddress", false);
    _cbIPUnicast.setBackground(Color.white);
    _cbIPUnicast.setEnabled(false);
    gbcIP.gridy++;
    gbcIP.gridwidth = 1;
    // Inset 15 indents the method boxes under the bold heading; the SNMP row below uses 35 so it
    // sits one level deeper as a sub-option of unicast.
    gbcIP.insets = new Insets(0,15,0,0);
    MVPHelpButton tmpHelpBtn = new MVPHelpButton(_cbIPUnicast, "DiscoverQuery");
    tmpHelpBtn.setBackground(Color.white);
    JPanel tmpPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    tmpPanel.setBackground(Color.white);
    tmpPanel.add(_cbIPUnicast);
    tmpPanel.add(tmpHelpBtn);
    _ipPanel.add(tmpPanel, gbcIP);

    // other vendors (generic SNMP)
    _cbOtherVendors = new MVPCheckBox("SNMPCommunitySearch", false);
    _cbOtherVendors.setBackground(Color.white);
    // No listener is attached to this box here; both setData overloads attach it, so clicks on it
    // reach actionPerformed only after a setData load has run.
    _cbOtherVendors.setEnabled(false);

    _cbIPUnicast.addActionListener(this);

    gbcIP.gridy++;
    gbcIP.insets = new Insets(0,35,0,0);
    MVPHelpButton tmpHelpBtn2 = new MVPHelpButton(_cbOtherVendors, "DiscoverVendor");
    tmpHelpBtn2.setBackground(Color.white);
    JPanel tmpPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    tmpPanel2.setBackground(Color.white);
    tmpPanel2.add(_cbOtherVendors);
    tmpPanel2.add(tmpHelpBtn2);
    _ipPanel.add(tmpPanel2, gbcIP);

    //multicast
    _cbSLPMulticast = new MVPCheckBox("SLPMulticast", false);
    _cbSLPMulticast.setBackground(Color.white);
    // this checkbox should be disabled     if _bSlpSupport is false
    _cbSLPMulticast.setEnabled(false);    
    _cbSLPMulticast.addActionListener(this);

    gbcIP.gridy++;
    gbcIP.insets = new Insets(0,15,0,0);
    MVPHelpButton tmpHelpBtn3 = new MVPHelpButton(_cbSLPMulticast, "DiscoverMulticast");
    tmpHelpBtn3.setBackground(Color.white);
    JPanel tmpPanel3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    tmpPanel3.setBackground(Color.white);
    tmpPanel3.add(_cbSLPMulticast);
    tmpPanel3.add(tmpHelpBtn3);
    _ipPanel.add(tmpPanel3, gbcIP);

    gbcIP.gridy++;
    gbc.weighty = 0.0;
    this.add(_ipPanel, gbc);


    // adding the panel to select parameters of discovery
    _paramsPanel = new JPanel();
    _paramsPanel.setLayout(new GridBagLayout());
    _paramsPanel.setBackground(Color.white);
    _paramsPanel.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.darkGray),
            BorderFactory.createEmptyBorder(5,5,5,5)));
    GridBagConstraints gbc2=new GridBagConstraints();
    gbc2.anchor = GridBagConstraints.NORTHWEST;
    gbc2.gridx=0;
    gbc2.gridy=0;
    gbc2.insets = new Insets(0,0,0,0);
    gbc2.weightx=1.0;
    gbc2.weighty=1.0;
    // Headings span all three columns of the grid: label, spinner and help button.
    gbc2.gridwidth=3;
    MVPLabel tmpLabel1 = new MVPLabel("DiscoveryParameters1");
    tmpLabel1.setFont(boldFont);
    _paramsPanel.add(tmpLabel1,gbc2);
    gbc2.gridy++;
    MVPLabel tmpLabel2 = new MVPLabel("DiscoveryParameters2");
    tmpLabel2.setFont(boldFont);
    _paramsPanel.add(tmpLabel2,gbc2);
    gbc2.gridwidth=1;
    gbc2.gridy++;
    gbc2.insets=new Insets(5,15, 0,0);
    gbc2.weightx=0.0;
    _lMaxWait=new MVPLabel("MaximumWait", _spMaxWait);
    // this label and the corresponding edit box stay disabled until data is loaded
    _lMaxWait.setEnabled(false);
    _paramsPanel.add(_lMaxWait, gbc2);
    
    _spMaxWait=new MVPNumberSpinner(2,30);
    _spMaxWait.setBackground(Color.white);
    _spMaxWait.setEnabled(false);
    _spMaxWait.setLabel(_lMaxWait);
    _spMaxWait.addActionListener(this);
    gbc2.gridx=1;
    gbc2.weightx=0.0;
    gbc2.anchor = GridBagConstraints.NORTHEAST;
    _paramsPanel.add(_spMaxWait, gbc2);
    gbc2.anchor = GridBagConstraints.NORTHWEST;
    MVPHelpButton tmpHelpBtn4=new MVPHelpButton(_spMaxWait, "DiscoverWait");
    tmpHelpBtn4.setBackground(Color.white);
    gbc2.gridx=2;
    // Giving the help-button column all the spare width keeps each label and spinner at their
    // preferred sizes on the left.
    gbc2.weightx=1.0;
    _paramsPanel.add(tmpHelpBtn4, gbc2);
    
    gbc2.gridy++;
    gbc2.gridx=0;
    _lMaxSLPWait=new MVPLabel("MaximumSLPWait", _spMaxSLPWait);
    // label and corresponding edit control stay disabled unless the multicast checkbox is selected
    _lMaxSLPWait.setEnabled(false);
    gbc2.weightx=0.0;
    _paramsPanel.add(_lMaxSLPWait, gbc2);

    _spMaxSLPWait=new MVPNumberSpinner(2,30);
    _spMaxSLPWait.setBackground(Color.white);
    _spMaxSLPWait.setEnabled(false);
    _spMaxSLPWait.setLabel(_lMaxSLPWait);
    // Preset to 10, the same value onDefaults restores, so the SLP wait shows a value before any
    // data loads.
    _spMaxSLPWait.setValue(10);    
    _spMaxSLPWait.addActionListener(this);
    gbc2.gridx=1;
    gbc2.weightx=0.0;
    gbc2.anchor = GridBagConstraints.NORTHEAST;
    _paramsPanel.add(_spMaxSLPWait, gbc2);

    gbc2.anchor = GridBagConstraints.NORTHWEST;
    MVPHelpButton tmpHelpBtn5=new MVPHelpButton(_spMaxSLPWait, "DiscoverSLPWait");
    tmpHelpBtn5.setBackground(Color.white);
    gbc2.gridx=2;
    gbc2.weightx=1.0;
    _paramsPanel.add(tmpHelpBtn5, gbc2);

    gbc2.gridy++;
    gbc2.gridx=0;
    _lNumRetries=new MVPLabel("NumRetries", _spNumRetries);
    _lNumRetries.setEnabled( false);
    gbc2.weightx=0.0;
    _paramsPanel.add(_lNumRetries, gbc2);

    _spNumRetries=new MVPNumberSpinner(0,3);
    // String.valueOf(30).length() is 2, so the retries field is sized for two characters, matching
    // the two-digit width of 30.
    _spNumRetries.setColumns(String.valueOf(30).length());
    _spNumRetries.setBackground(Color.white);
    _spNumRetries.setEnabled( false);
    _spNumRetries.setLabel(_lNumRetries);
    _spNumRetries.addActionListener(this);
    gbc2.gridx=1;
    gbc2.weightx=0.0;
    gbc2.anchor = GridBagConstraints.NORTHEAST;
    _paramsPanel.add(_spNumRetries, gbc2);

    gbc2.anchor = GridBagConstraints.NORTHWEST;
    MVPHelpButton tmpHelpBtn6=new MVPHelpButton(_spNumRetries, "DiscoverRetry");
    tmpHelpBtn6.setBackground(Color.white);
    gbc2.gridx=2;
    gbc2.weightx=1.0;
    _paramsPanel.add(tmpHelpBtn6, gbc2);

    gbc.gridy++;
    this.add(_paramsPanel, gbc);

    _defaultsButton = new MVPButton("Defaults");
    // An inner listener is used instead of this tab, so pressing Defaults does not run
    // actionPerformed; onDefaults sends its own events.
    _defaultsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        onDefaults();
      }
    });
    _defaultsButton.setEnabled(false);
    gbc.gridy++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.SOUTHEAST;
    gbc.insets = new Insets(0,0,0,0);
    // Only this row takes vertical weight, so extra height collects above it and the button, with
    // fill NONE, sits in the bottom-right corner.
    gbc.weighty = 1.0;
    this.add(_defaultsButton, gbc);

  }


  /**
   * Any checkbox or spinner action lands here. Dependent controls follow their parent box: generic
   * SNMP follows unicast, and the SLP wait follows multicast. Event 2 is always sent, then 10 only
   * when both isComplete and areSpinnersComplete hold, else 9.
   */
  public void actionPerformed(ActionEvent ae) {
    // Recomputed on every event rather than by source, so any control's action re-syncs the
    // dependents; unchecking unicast disables the SNMP box but keeps its checked state, which
    // getData still reads.
    _cbOtherVendors.setEnabled( _cbIPUnicast.isSelected());
    _spMaxSLPWait.setEnabled( _cbSLPMulticast.isSelected());
    _lMaxSLPWait.setEnabled( _cbSLPMulticast.isSelected());

    eventOccurred(this, new String(), MVEventListener.EVENT_DIRTY);

    // the panel is complete only if a method is chosen and every spinner control has a value
    if ( isComplete() && areSpinnersComplete())
      eventOccurred(this, new String(), MVEventListener.EVENT_COMPLETE);
    else
      eventOccurred(this, new String(), MVEventListener.EVENT_INCOMPLETE);
  }


  /**
   * Loads the flat layout: methods and adapter types under profile/data/IP, plus slpSupport,
   * commRetries, commTimeout and multicastTimeout at the top of in_mapData. The profile data and
   * slpSupport are read on the caller's thread; if either raises NoSuchElementException, nothing
   * is scheduled and the controls stay as they were. Everything else runs later on the event
   * thread.
   */
  public void setData( MapElem in_mapData)
  {
    try{
      MapElem mData = (MapElem)in_mapData.getChild("profile").getChild("data");
      // This replaces whatever setSupportedProtocols stored in _bSlpSupport.
      _bSlpSupport = in_mapData.getChild("slpSupport").booleanValue();
      
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          _defaultsButton.setEnabled(true);
     
          // interface panel enabling
          _cbIPUnicast.setEnabled(true);
          // unicast should be enabled regardless of whether mData has unicast as a protocol
          
          if ( _bSlpSupport){
            _cbSLPMulticast.setEnabled(true);
          }
     
          // Both boxes are cleared first so that only methods named in the list end up checked; a
          // missing IP or methods node leaves both unchecked and jumps to the catch.
          try {
            // apply the protocol values from the data
            //multicast
             _cbSLPMulticast.setSelected(false);
            // unicast
            _cbIPUnicast.setSelected(false);
         
            ListElem mlProtocols = (ListElem)mData.getChild("IP").getChild("methods");
            Enumeration lstEnum  = mlProtocols.getChildren();
            while ( lstEnum.hasMoreElements()){
              StringElem se = (StringElem) lstEnum.nextElement();

              String strEntry = se.stringValue();
     
              // Matching is exact and case-sensitive, and "SLP Multicast" is skipped when SLP is
              // unsupported; for example, a list of just "SLP Multicast" with slpSupport false
              // leaves both boxes unchecked.
              if ( strEntry.equals("IP Unicast")  ) {
                _cbIPUnicast.setSelected(true);
              }
              else{
                if( strEntry.equals("SLP Multicast") && _bSlpSupport) {
                _cbSLPMulticast.setSelected(true);
                }
              }
            }
          }
          catch( NoSuchElementException ex) {
     
          }
          
          // Completion here depends only on the method boxes and is reported before the spinners
          // are loaded; areSpinnersComplete is not consulted.
          eventOccurred(AdvancedTab.this, new String(), isComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
          // Removing before adding keeps this tab registered once per control, since the
          // constructor already registered it on the unicast and multicast boxes; the SNMP box
          // gets its first registration here.
          _cbIPUnicast.removeActionListener( AdvancedTab.this);
          _cbIPUnicast.addActionListener( AdvancedTab.this);
          _cbSLPMulticast.removeActionListener(AdvancedTab.this);
          _cbSLPMulticast.addActionListener(AdvancedTab.this);
          _cbOtherVendors.removeActionListener(AdvancedTab.this);
          _cbOtherVendors.addActionListener(AdvancedTab.this);
          _cbOtherVendors.setEnabled( _cbIPUnicast.isSelected());
          
          // During this load the SNMP box is only ever checked, never cleared, so it stays checked
          // from an earlier state; it is checked when "Generic SNMP" appears among the adapter
          // types.
          try{
            ListElem lstAdapters = (ListElem)mData.getChild("IP").getChild("adapter types");
            Enumeration lstEnum1  = lstAdapters.getChildren();
            while ( lstEnum1.hasMoreElements()){
              StringElem seAdapter = (StringElem) lstEnum1.nextElement();
      
              String strAdapter = seAdapter.stringValue();
      
              if ( strAdapter.equals("Generic SNMP"))
                _cbOtherVendors.setSelected(true);
            }
          }          
          catch( NoSuchElementException ex2) {
      
          }  
     
          // Each comm value arrives as a string and is parsed with new Integer; for example, "1"
          // becomes 1 and is put into the retries spinner.
          String sRetries = in_mapData.getChild("commRetries").stringValue();
          Integer iValue = new Integer( sRetries);
          _spNumRetries.setValue(iValue.intValue());
          _lNumRetries.setEnabled(true);
          _spNumRetries.setEnabled(true);
          _spNumRetries.removeActionListener( AdvancedTab.this);
          _spNumRetries.addActionListener( AdvancedTab.this);
     
          String sTimeout = in_mapData.getChild("commTimeout").stringValue();
          iValue = new Integer( sTimeout);
          _spMaxWait.setValue(iValue.intValue());
          _lMaxWait.setEnabled(true);
          _spMaxWait.setEnabled(true);
          _spMaxWait.removeActionListener( AdvancedTab.this);
          _spMaxWait.addActionListener( AdvancedTab.this);
     
          String sMulticastTimeout = in_mapData.getChild("multicastTimeout").stringValue();
          iValue = new Integer( sMulticastTimeout);
          _spMaxSLPWait.setValue(iValue.intValue());
          _lMaxSLPWait.setEnabled(_bSlpSupport);
          _spMaxSLPWait.setEnabled(_bSlpSupport);
          _spMaxSLPWait.removeActionListener( AdvancedTab.this);
          _spMaxSLPWait.addActionListener( AdvancedTab.this);
          
          
          // Revalidate and repaint once after the whole batch, so the new values and enabled
          // states appear together.
          revalidate();
          repaint();
        } // run
      }); // end new Runnable
    } // try
    catch( NoSuchElementException nsex) {

    }
  } // setData()

  /**
   * Loads the profile layout that getData(MapElem) writes: protocolSettings with IP_UNICAST
   * retries and timeout and SLP_MULTICAST timeout, plus deviceTypes. Unlike the other overload it
   * does not read slpSupport, so _bSlpSupport must already be set, for example by
   * setSupportedProtocols, for multicast to be enabled.
   */
  public void setData( MapElem in_mapData, boolean isSourceOld) {
    try {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // All six listeners stay detached for the whole load and are reattached at the end, so
          // changes made here cannot reach actionPerformed.
          _cbIPUnicast.removeActionListener( AdvancedTab.this);
          _cbOtherVendors.removeActionListener( AdvancedTab.this);
          _cbSLPMulticast.removeActionListener( AdvancedTab.this);
          _spMaxSLPWait.removeActionListener( AdvancedTab.this);
          _spMaxWait.removeActionListener( AdvancedTab.this);
          _spNumRetries.removeActionListener( AdvancedTab.this);
          _defaultsButton.setEnabled( true);
          _cbIPUnicast.setEnabled( true);
          _cbSLPMulticast.setEnabled(_bSlpSupport);
  
          try {
     
            // apply the protocol values from the data
            MapElem mProtocols = (MapElem)in_mapData.getChild("protocolSettings");
   
            // Unicast
            if( mProtocols.hasChild("IP_UNICAST")) {
              // Unicast values exist only inside IP_UNICAST; when that key is absent the box is
              // cleared, and the retries and wait spinners keep their previous values and enabled
              // state.
              _cbIPUnicast.setSelected( true);
              MapElem mValues = (MapElem)mProtocols.getChild("IP_UNICAST");

              String sRetries = mValues.getChild("retries").stringValue();
              Integer iValue = new Integer( sRetries);
              _spNumRetries.setValue(iValue.intValue());
              _lNumRetries.setEnabled(true);
              _spNumRetries.setEnabled(true);
     
              String sTimeout = mValues.getChild("timeout").stringValue();
              iValue = new Integer( sTimeout);
              _spMaxWait.setValue(iValue.intValue());
              _lMaxWait.setEnabled(true);
              _spMaxWait.setEnabled(true);
            }
            else {
              _cbIPUnicast.setSelected( false);
            }
  
            // Multicast
            if( mProtocols.hasChild("SLP_MULTICAST") && _bSlpSupport) {
              _cbSLPMulticast.setSelected(true);
              MapElem mValues = (MapElem)mProtocols.getChild("SLP_MULTICAST");
  
              String sTimeout = mValues.getChild("timeout").stringValue();
              Integer iValue = new Integer( sTimeout);
              _spMaxSLPWait.setValue(iValue.intValue());
              _lMaxSLPWait.setEnabled(_bSlpSupport);
              _spMaxSLPWait.setEnabled(_bSlpSupport);
            }
            else {
              _cbSLPMulticast.setSelected(false);
              _lMaxSLPWait.setEnabled(false);
              _spMaxSLPWait.setEnabled(false);
            }
          }
          catch( NoSuchElementException ex) {
     
          }
          // This event reflects only the method boxes and comes before the device types are read;
          // the last event in this run reports COMPLETE unconditionally, with the text
          // FinishSettingData.
          eventOccurred(AdvancedTab.this, new String(), isComplete() ? MVEventListener.EVENT_COMPLETE : MVEventListener.EVENT_INCOMPLETE);
          _cbOtherVendors.setEnabled( _cbIPUnicast.isSelected());
          
          try{
            // Cleared first, unlike the other overload, so only a "GENERIC SNMP" entry in
            // deviceTypes checks it; a missing deviceTypes leaves it unchecked.
            _cbOtherVendors.setSelected(false);
            MapElem mDevices = in_mapData;
            ListElem lstAdapters = (ListElem)mDevices.getChild("deviceTypes");
            Enumeration lstEnum1  = lstAdapters.getChildren();
            while ( lstEnum1.hasMoreElements()){
              StringElem seAdapter = (StringElem) lstEnum1.nextElement();
      
              String strAdapter = seAdapter.stringValue();
      
              if ( strAdapter.equals("GENERIC SNMP") )
                _cbOtherVendors.setSelected(true);
            }
          }          
          catch( NoSuchElementException ex2) {
          }

          _cbIPUnicast.addActionListener( AdvancedTab.this);
          _cbOtherVendors.addActionListener( AdvancedTab.this);
          _cbSLPMulticast.addActionListener( AdvancedTab.this);
          _spMaxSLPWait.addActionListener( AdvancedTab.this);
          _spMaxWait.addActionListener( AdvancedTab.this);
          _spNumRetries.addActionListener( AdvancedTab.this);

          revalidate();
          repaint();
     
          eventOccurred(AdvancedTab.this, new String( "FinishSettingData"), MVEventListener.EVENT_COMPLETE);
        } // run
      }); // end new Runnable
    } // try
    catch( NoSuchElementException nsex) {
      System.out.println("Exception in new setData(), exception=" + nsex.toString());
    }
  } // setData( MapElem, isSourceOld)

  /**
   * Writes protocolSettings and deviceTypes into the given profile and returns that same object.
   * Each protocol appears only when its box is checked; for example, unicast on with retries 1 and
   * wait 5, multicast off and SNMP off gives IP_UNICAST {retries 1, timeout 5} and deviceTypes
   * [DRANOTIA]. With both boxes off, protocolSettings is an empty map.
   */
  public MapElem getData( MapElem in_meProfile)
  {

    MapElem meProtocols = new MapElem();
    // unicast protocol
    if( _cbIPUnicast.isSelected()) {
      // MapElem.add returns the map, which lets retries and timeout be chained into one nested
      // entry.
      meProtocols.add( new String("IP_UNICAST"),
      (new MapElem()).add("retries", new IntegerElem( new Integer(_spNumRetries.getIntValue()))).add("timeout", new IntegerElem( new Integer(_spMaxWait.getIntValue()))));
    }

    // multicast protocol
    if( _cbSLPMulticast.isSelected()) {
      meProtocols.add( new String("SLP_MULTICAST"), (new MapElem()).add("timeout", new IntegerElem( new Integer(_spMaxSLPWait.getIntValue()))));
    }

    in_meProfile.addChild("protocolSettings", meProtocols);

    // device types
    ListElem leDevice = new ListElem();
    // DRANOTIA is always listed. Generic SNMP is added only when its box is checked.
    leDevice.add( new StringElem("DRANOTIA"));

    // Reads the checked state even when the box is disabled, so an SNMP choice made while unicast
    // was on survives unicast being unchecked.
    if( _cbOtherVendors.isSelected())
      leDevice.add( new StringElem("GENERIC SNMP"));

    in_meProfile.addChild("deviceTypes", leDevice);

    return (in_meProfile);
  }


  /**
   * Builds a fresh flat map using the strings that setData(MapElem) matches: "IP Unicast", "SLP
   * Multicast" and "Generic SNMP". Unlike the profile layout, all three spinner values are written
   * whatever boxes are checked.
   */
  public MapElem getData()
  {
    MapElem mData = new MapElem();
    ListElem lProtocols = new ListElem();

    if ( _cbIPUnicast.isSelected() ){
      lProtocols.add(new StringElem("IP Unicast"));
    }

    if ( _cbSLPMulticast.isSelected() ){
      lProtocols.add(new StringElem("SLP Multicast"));
    }

    // When no box is checked, methods is left out entirely instead of being written as an empty
    // list.
    if ( lProtocols.getNumChildren()!=0)
      mData.addChild("methods", lProtocols);

    ListElem lAdapters = new ListElem();

    lAdapters.add( new StringElem("Dranotia"));
    if( _cbOtherVendors.isSelected())
      lAdapters.add(new StringElem("Generic SNMP"));

    mData.addChild("adapter types", lAdapters);

    // For example, a spinner value of 3 becomes "3", the string form that setData(MapElem) parses
    // back with new Integer.
    StringElem seRetries = new StringElem( String.valueOf(_spNumRetries.getIntValue()));
    mData.addChild("commRetries", seRetries);

    StringElem seMaxWait = new StringElem( String.valueOf(_spMaxWait.getIntValue()));
    mData.addChild("commTimeout", seMaxWait);

    StringElem seSLPWait = new StringElem( String.valueOf(_spMaxSLPWait.getIntValue()));
    mData.addChild("multicastTimeout", seSLPWait);

    return mData;
  }

  // override setEnabled() to enable/disable all child components
  @Override
  public void setEnabled( boolean bNewState)
  {

    // pass the call along to the parent
    super.setEnabled( bNewState);

    // A null control stops the remaining updates at that point; the exception is only printed.
    try
    {
      // enable/disable check boxes
      _cbIPUnicast.setEnabled( bNewState);
      // Dependent controls combine the new state with their parents, so enabling the tab still
      // leaves SNMP disabled while unicast is unchecked, and the SLP wait disabled unless SLP is
      // supported and multicast is checked.
      _cbOtherVendors.setEnabled(bNewState && _cbIPUnicast.isSelected());
      _cbSLPMulticast.setEnabled( bNewState && _bSlpSupport );
      _spNumRetries.setEnabled( bNewState);
      _defaultsButton.setEnabled( bNewState);
      _spMaxWait.setEnabled( bNewState);
      _lMaxWait.setEnabled( bNewState);
      _spMaxWait.setEnabled( bNewState);

      // should be enabled depending on _bSlpSupport and _cbSLPMulticast values
      _lMaxSLPWait.setEnabled( bNewState && _bSlpSupport && _cbSLPMulticast.isSelected());
      _spMaxSLPWait.setEnabled( bNewState && _bSlpSupport && _cbSLPMulticast.isSelected());

      _lNumRetries.setEnabled( bNewState);
    }
    catch( NullPointerException npex)
    {
      System.out.println("Caught NullPointerException from SetEnabled:" + npex.getMessage());
    }
  } // end setEnabled

  /**
   * Only the two method boxes count: at least one discovery method must be checked, and the SNMP
   * box and spinner text play no part.
   */
  public boolean isComplete() {
    return( _cbIPUnicast.isSelected() || _cbSLPMulticast.isSelected());
  }

  /**
   * Restores the defaults on the event thread: unicast and SNMP checked, multicast checked only
   * when SLP is supported, retries 0, wait 5 and SLP wait 10. Because unicast is checked first,
   * sending COMPLETE right after DIRTY agrees with isComplete.
   */
  protected void onDefaults() {
    //updates the status controls on the dialog
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        _cbIPUnicast.setSelected( true);
        _cbIPUnicast.setEnabled( true);
        System.out.println( "AdvancedTab:onDefaults:_bSlpSupport:"+_bSlpSupport);
        // Unicast was checked just above, so SNMP ends up checked and enabled here.
        _cbOtherVendors.setSelected( _cbIPUnicast.isSelected() );
        _cbOtherVendors.setEnabled( _cbIPUnicast.isSelected() );
        _cbSLPMulticast.setSelected( _bSlpSupport );
        _cbSLPMulticast.setEnabled(_bSlpSupport);
        _lMaxWait.setEnabled( true );
        _spMaxWait.setEnabled( true );
        _lNumRetries.setEnabled( true);
        _spNumRetries.setEnabled( true);
        _lMaxSLPWait.setEnabled( _bSlpSupport && _cbSLPMulticast.isSelected() );
        _spMaxSLPWait.setEnabled( _cbSLPMulticast.isSelected() );

        _spNumRetries.setValue( 0);
        _spMaxWait.setValue( 5);
        _spMaxSLPWait.setValue( 10);
        eventOccurred(AdvancedTab.this, new String(), MVEventListener.EVENT_DIRTY);
        eventOccurred(AdvancedTab.this, new String(), MVEventListener.EVENT_COMPLETE);
      }
    });
  }

  /**
   * Stores the server's protocol list and sets _bSlpSupport when an entry equals SLP_MULTICAST
   * exactly. It never resets the flag to false, so a later list without SLP leaves an earlier true
   * in place, and an empty list changes nothing.
   */
  public void setSupportedProtocols( ListElem list_ServerProtList){
    _supportedProtocols = list_ServerProtList;
    ElementIterator ei = list_ServerProtList.iterator();
    while( ei.hasNext())
    {
      StringElem tmpElement = (StringElem)ei.next();
      if( tmpElement.stringValue().equals(new String( "SLP_MULTICAST")))
        _bSlpSupport = true;
    }
  }
  
  /**
   * Checks the raw text of each spinner rather than its value, so clearing any one field, for
   * example deleting the retries digit, makes actionPerformed report incomplete even with a method
   * checked.
   */
  private boolean areSpinnersComplete() {
    if (( _spNumRetries.getText().length() > 0) && ( _spMaxWait.getText().length() > 0) && ( _spMaxSLPWait.getText().length()>0))
      return true;
    
    return false;
  }
}
