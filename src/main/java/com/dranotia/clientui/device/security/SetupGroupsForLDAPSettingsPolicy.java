/*
 * Builds a dialog for editing LDAP group settings: one group search base field, then 32 rows that
 * each pair a group short name with a group identifier. variableInfo describes each field as a
 * MapElem and takes its starting value from the inherited _data, either from a direct child with
 * the field's id or from the "groups" list matched by group number. buildPanel wraps each
 * description in an LDAPGroupComponent, whose edits enable Reset and Ok here and call
 * enableOKButton on the parent dialog. On Ok, getSettingList reads every field back, merges the
 * numbered fields into one map per group number, and applyAction passes the result to the parent's
 * setGroupData.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SecurityMVDialog;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SetupGroupsForLDAPSettingsPolicy extends AbstractDialog{

	private static final long serialVersionUID = -9163666824637321221L;

	protected MVPButton _resetButton;

	protected MVPLabel _label;

	ControlFactory _factory;

	protected JPanel _createCertPanel;

	String _target;
	
	/**
	 * Holds 32 one-entry maps, each keyed by an empty label, with ids groupFriendlyName1 to
	 * groupFriendlyName32.
	 */
	private ListElem _shortNameSettingList;
	
	/**
	 * Holds 32 one-entry maps keyed by an empty label, with ids groupData1 to groupData32.
	 */
	private ListElem _identifierList;
	
	/**
	 * Holds a single map keyed by the label "GroupSearchBase" with the id groupSearchBase.
	 */
	private ListElem _serachBaseList;
	
	/**
	 * Parent dialog; applyAction and LDAPGroupComponent.actionPerformed cast it to
	 * SecurityMVDialog, so it must be one.
	 */
	private JDialog _diag;
	 
	public SetupGroupsForLDAPSettingsPolicy(JFrame frame, JDialog diag, OutputConduit conduit, MVPanel panel, Dimension dimension, Element element){

		super(frame, conduit, panel, dimension, element);
		this._diag = diag;
		// An index of -1 asks that no mnemonic character be underlined on these buttons.
		_applyButton.setDisplayedMnemonicIndex(-1);
		_cancelButton.setDisplayedMnemonicIndex(-1);
		_resetButton.setDisplayedMnemonicIndex(-1);
	}
	
	public SetupGroupsForLDAPSettingsPolicy(JFrame frame, JDialog diag, OutputConduit conduit, MVPanel panel, Dimension dimension){

		super(frame, conduit, panel, dimension);
		this._diag = diag;
		_applyButton.setDisplayedMnemonicIndex(-1);
		_cancelButton.setDisplayedMnemonicIndex(-1);
		_resetButton.setDisplayedMnemonicIndex(-1);
	}
	
	public void buildGUI(){
		
		// The three lists must be filled before buildPanel runs, because buildPanel reads all
		// three and variableInfo reads _data to choose each field's starting value.
		_shortNameSettingList = generateShortNameUI();
		_identifierList = generateGroupIdentifierNameUI();
		_serachBaseList = generateGroupSearchBaseForUI();
		
		_factory = new ControlFactory();

		JPanel mainPanel = (JPanel) getContentPane();
		mainPanel.setLayout(new BorderLayout(0, 15));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		
		mainPanel.add(buildPanel(), BorderLayout.CENTER);
		// buildPanel reassigns _createCertPanel on each call, so reset and getSettingList work on
		// the components of the panel built here, the one inside the scroll pane.
		JScrollPane jscrollpane = new JScrollPane(buildPanel());
		jscrollpane.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
		// Adding without a constraint places the scroll pane in BorderLayout.CENTER.
		mainPanel.add(jscrollpane);
		
		// buttons
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

		_resetButton = new MVPButton("Reset");
		_resetButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// reset puts every field back to the value chosen when the panel was built; both
				// buttons then stay disabled until a control fires another action.
				reset();
				_applyButton.setEnabled(false);
				_resetButton.setEnabled(false);
			}

		});
		
		// Reset and Ok start disabled and are enabled only by LDAPGroupComponent.actionPerformed
		// when a field changes.
		_resetButton.setEnabled(false);
		buttonPanel.add(_resetButton);
		
		_applyButton = new MVPButton("Ok");
		_applyButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The settings are handed to the parent dialog before this dialog is disposed,
				// while the panel's components can still be read.
				applyAction();
				dispose();
			}

		});
		
		_applyButton.setEnabled(false);
		buttonPanel.add(_applyButton);
	
		_cancelButton = new MVPButton("Cancel");
		_cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				dispose();
			}

		});
		
		buttonPanel.add(_cancelButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		setDialogTitle();

		pack();
		// setSize after pack replaces the packed size with the size passed to the constructor.
		setSize(_dim.width, _dim.height);

		// Center on screen.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog; for example, a 1920-pixel-wide screen and a 600-pixel-wide dialog
		// give x = (1920 - 600) / 2 = 660.
		setLocation((screenSize.width - _dim.width) / 2,
				(screenSize.height - _dim.height) / 2);
	
	}
	
	/**
     * Creates the control list
     */
    private ListElem generateShortNameUI()
    {
        // i runs from 1 to 32, so the ids are numbered from 1; each entry has an empty label, a
        // maximum length of 128, an empty default and no validation.
        ListElem shortNameList = new ListElem();
        // Allow a maximum 32 group shortname.
        for (int i = 1; i < 33; i++) 
        {
         shortNameList.add(variableInfo("", "groupFriendlyName" + i, 128,"", BooleanElem.FALSE));
        }
        return shortNameList;
    }
    
    private ListElem generateGroupIdentifierNameUI()
    {
    	ListElem identifierList = new ListElem();
        // Allow a maximum 32 group identifier shortname.
        for (int i = 1; i < 33; i++) 
        {
         identifierList.add(variableInfo("", "groupData" + i, 128,"", BooleanElem.FALSE));
        }
    	return identifierList;
    }
    
    private ListElem generateGroupSearchBaseForUI()
    {
    	// The only field here that has a visible label; its value is later stored under its own id
    	// instead of inside "groups".
    	ListElem identifierList = new ListElem();
        identifierList.add(variableInfo("GroupSearchBase", "groupSearchBase", 128,"", BooleanElem.FALSE));
    	return identifierList;
    } 
    

    /**
     * Returns {label: {variableInformation: {...}, current: value, id: id}}. For the starting
     * value, a direct child of _data named by id wins. Otherwise a numbered id is parsed and
     * matched against the "groups" list; for example "groupFriendlyName7" gives substring(17) =
     * "7", and the groups entry whose groupNumber is 7 supplies its groupFriendlyName child. If no
     * entry matches, the empty default string is used.
     */
    private MapElem variableInfo(String label, String id, int maxLength, String defValue,BooleanElem validationRequired)
    {
        Element defaultValue = new StringElem(defValue);
        // get _dataElement from parent
        if (_data != null && _data.getNumChildren() > 0) 
        {
            if (_data.hasChild(id)) 
            {
                defaultValue = _data.getChild(id);
            } 
            else 
            {
            	// fetch the data of short name and identifiers
            	if (id.startsWith("groupData") || id.startsWith("groupFriendlyName")) 
            	{
                    if (_data.hasChild("groups")) 
                    {
                            ListElem groupLÌst = (ListElem) _data.getChild("groups");
                            if (id.startsWith("groupFriendlyName")) {
                                    // "groupFriendlyName" is 17 characters long, so the digits
                                    // after it are the group number; for "groupData" the offset is
                                    // 9.
                                    String no = id.substring(17, id.length());
                                    int groupNumber = Integer.parseInt(no);
                                    for (int index = 0; index < groupLÌst.getNumChildren(); index++) {
                                            // Every entry in the groups list is read for a
                                            // groupNumber child; if several entries match, the
                                            // last one wins.
                                            if (groupNumber == groupLÌst.getChild(index).getChild("groupNumber").intValue() && groupLÌst.getChild(index).hasChild("groupFriendlyName")) {
                                                    defaultValue = groupLÌst.getChild(index).getChild("groupFriendlyName");
                                            }
                                    }
                            } else if (id.startsWith("groupData")) {
                                    String no = id.substring(9, id.length());
                                    int groupNumber = Integer.parseInt(no);
                                    for (int index = 0; index < groupLÌst.getNumChildren(); index++) {
                                            if (groupNumber == groupLÌst.getChild(index).getChild("groupNumber").intValue() && groupLÌst.getChild(index).hasChild("groupData")) {
                                                    defaultValue = groupLÌst.getChild(index).getChild("groupData");
                                            }
                                    }
                            }
                    } else 
                    {
                            defaultValue = new StringElem(defValue);
                    }
            	}
            }
        } 
        else
        {
        	// no data elements found, set to default
            defaultValue = new StringElem(defValue);
        }

        MapElem varInfoValue = new MapElem();
        MapElem vartmap=new MapElem();
        MapElem var=new MapElem();
        varInfoValue.addChild("variableFlags.isBoolean", new StringElem("No"));
        varInfoValue.addChild("variableFlags.noInfoReturned", new StringElem(
                        "No"));
        varInfoValue.addChild("variableFlags.readOnly", new StringElem("No"));
        varInfoValue.addChild("commandType", new StringElem("String"));
        varInfoValue.addChild("maxLength", new IntegerElem(maxLength));
        // LDAPGroupComponent reads this value back with booleanValue.
        varInfoValue.addChild("validationRequired", validationRequired);
        var.addChild("variableInformation", varInfoValue);
        var.addChild("current", defaultValue);
        var.addChild("id", new StringElem(id));
        // Numbered fields use an empty label, so the factory builds their controls without visible
        // text.
        vartmap.addChild(label, var);
        
        return vartmap;
    }

	/**
	 * Builds the Set Up Groups For LDAP Settings panel
	 */
	protected JPanel buildPanel() {

		_createCertPanel = new JPanel();
		_createCertPanel.setLayout(new GridBagLayout());
		_createCertPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		_createCertPanel.setBackground(Color.white);

		GridBagConstraints c1 = new GridBagConstraints();

		// Grid rows: the search base label and field go in row 0, the two bold headings in row 3,
		// and the 32 short names and identifiers in rows 4 to 35.
		c1.anchor = GridBagConstraints.NORTHWEST;
		int slot1 = 0;
		c1.gridy = slot1;
		for (int index = 0; index < _serachBaseList.getNumChildren(); ++index) 
		{
		MapElem serachBase = (MapElem) _serachBaseList.getChild(index);
			for (Enumeration sbe = serachBase.getChildren(); sbe.hasMoreElements();) 
			{
				// Each entry map has one child; its name serves as the label text and as the key
				// for looking up that field's description.
				String label = ((Element) sbe.nextElement()).getName();
				
				// label
				_label = new MVPLabel(label);
				c1.gridx = 0;
				c1.gridwidth = 1;
				// The label column gets no extra width, so horizontal space goes to the field
				// column.
				c1.weightx = 0;
				c1.weighty = 0;
				c1.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(_label, c1);
				
				LDAPGroupComponent ldapcomp = new LDAPGroupComponent(label,_serachBaseList.getChild(index).getChild(label),_factory, _target);
				c1.gridx++;
				// textfield
				c1.weightx = 1;
				c1.gridwidth = 1;
				c1.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(ldapcomp, c1);
			}
			c1.weightx = 1;
			++slot1;
			c1.gridy = slot1;
		}
		
		++slot1;
		c1.gridy = slot1;
		_label = new MVPLabel("ShortNameForGroup");
		_label.setFont(_label.getFont().deriveFont(Font.BOLD,
				_label.getFont().getSize()));
		// slot1 goes from 2 to 3 here, so both headings sit in row 3, leaving row 2 empty.
		++slot1;
		c1.gridy = slot1;
		c1.gridx = 0;
		c1.anchor = GridBagConstraints.NORTHWEST;
		// The 15-pixel bottom inset separates the headings from the first row of fields.
		c1.insets = new Insets(2, 2, 15, 2);
		_createCertPanel.add(_label, c1);
		
		//Label for group identifier
		_label = new MVPLabel("GroupIdentifier");
		_label.setFont(_label.getFont().deriveFont(Font.BOLD,
				_label.getFont().getSize()));
		// Label name, add a column to the right of the label
		c1.gridx++;
		c1.anchor = GridBagConstraints.NORTHWEST;
		c1.insets = new Insets(2, 2, 15, 2);
		_createCertPanel.add(_label, c1);
		
		 // Short names fill column 0 from row 4 down. Because the identifier loop restarts at row
		 // 4 in column 1, groupFriendlyNameN and groupDataN share row N + 3.
		 slot1 = 4;
	     c1.gridy = slot1;
	     for (int i=0;i<_shortNameSettingList.getNumChildren();i++)
	     {
	    	 MapElem map= (MapElem)_shortNameSettingList.getChild(i);
			for (Enumeration sbe = map.getChildren(); sbe.hasMoreElements();) 
			{
				String shortNameLabel = ((Element) sbe.nextElement()).getName();
				LDAPGroupComponent ldapcomp = new LDAPGroupComponent(shortNameLabel,_shortNameSettingList.getChild(i).getChild(shortNameLabel),_factory, _target);
				// textfield
				c1.gridx = 0;
				c1.weightx = 1;
				c1.gridwidth = 1;
				c1.insets = new Insets(2, 2, 2, 2);
				_createCertPanel.add(ldapcomp, c1);
			}
			c1.weightx = 1;
			++slot1;
			c1.gridy = slot1;
		}
	    
	    slot1 = 4;
	    c1.gridy = slot1;
	    for (int i=0;i<_identifierList.getNumChildren();i++)
	    {
	    	MapElem map= (MapElem)_identifierList.getChild(i);
			for (Enumeration sbe = map.getChildren(); sbe.hasMoreElements();) 
			{
				String shortNameLabel = ((Element) sbe.nextElement()).getName();
				LDAPGroupComponent ldapcomp = new LDAPGroupComponent(shortNameLabel,_identifierList.getChild(i).getChild(shortNameLabel),_factory, _target);
				// textfield
				c1.gridx = 1;
				c1.weightx = 1;
				c1.gridwidth = 1;
				c1.insets = new Insets(2, 2, 2, 2);
		        _createCertPanel.add(ldapcomp, c1);
			}
			c1.weightx = 1;
			++slot1;
			c1.gridy = slot1;
		}
		repaint();
		return _createCertPanel;

	}

	/**
	 * Sets the title
	 */
	protected  void setDialogTitle() {
		// The title text comes from the VisualProxy label bundle under the key LDAPGroupNames.
		setTitle(VisualProxy._labels.getString("LDAPGroupNames"));
	}

	/**
	 * Runs upon closing the dialog
	 */
	public void onDialogClose() {

	}

	/**
	 * Resets the dialog to the saved settings
	 */
	protected void reset() {
	    // Only LDAPGroupComponent children are reset and the labels are skipped; an exception from
	    // one field is swallowed so the remaining fields are still reset.
	    Component[] components = _createCertPanel.getComponents();
	    Element element = null;
	    for (int index = 0; index < components.length; ++index) 
	    {
	       Component component = components[index];
	       try
	       {
	       if (component instanceof LDAPGroupComponent) 
	       {
	          try
	          {                
	        	 LDAPGroupComponent tComp = (LDAPGroupComponent) component;
	             // Restores the value that variableInfo put under "current" when the panel was
	             // built.
	             tComp.setCurrentValue();
	          }
	          catch (Exception e)
	          {
	          }
	       }
	       }
	       catch (Exception e)
	       {
	       }
	    }
	}
	
	/**
	 * Passes the group settings to the parent dialog
	 */
	protected void applyAction() {
		((SecurityMVDialog)_diag).setGroupData(getSettingList());
	}
	
	/**
	 * Builds {groupSearchBase: value, groups: [...]} from the panel, in component order. The short
	 * names come before the identifiers, so for example groupFriendlyName3 = "sales" first adds
	 * {groupFriendlyName: sales, groupNumber: 3}. When groupData3 = "x1" is read later, that entry
	 * is removed, given groupData, and appended again. Empty or unreadable fields are left out, so
	 * a group with both fields empty has no entry.
	 */
	private MapElem getSettingList()
	{
		MapElem settings = new MapElem();
		Element element = null;
	
		Component[] components = _createCertPanel.getComponents();
	    ListElem groupInfo = new ListElem();
		MapElem tempMap =null;
		for (int index = 0; index < components.length; ++index) 
	    {
	       Component component = components[index];
	       try
	       {
           if(component instanceof LDAPGroupComponent)
           {
	          LDAPGroupComponent tComp = (LDAPGroupComponent)component;
	          try
	          {
	             element = tComp.getCurrentValue();
	          }
	          catch (Exception exc)
	          {
	              element = null;
	          }
	          
	          //  Only send non-empty values.
	          if (element != null && !element.stringValue().equals(""))
	          {
	        	  String tcompId = tComp.getId();
	        	  // Same parsing as variableInfo: the digits after the 17-character prefix give
	        	  // the group number.
	        	  if (tcompId.startsWith(("groupFriendlyName")))
	        	  {
                      String no = tcompId.substring(17, tcompId.length());
                      int groupNumber = Integer.parseInt(no);
                      MapElem tempElem = new MapElem();
                      if (groupInfo != null && groupInfo.getNumChildren() > 0) 
                      {
                              for (int i = 0; i < groupInfo.getNumChildren(); i++) 
                              {
                                      // Finds an entry already started for this group number by an
                                      // earlier field, so both values for one group end up in a
                                      // single map.
                                      if (groupInfo.getChild(i).hasChild("groupNumber")&& groupInfo.getChild(i).getChild("groupNumber").intValue()== groupNumber) 
                                      {
                                    	  tempElem = (MapElem) groupInfo.removeChild(i);
                                      }
                              }
                      }
                      // A non-empty tempElem means an existing entry was found, and it already
                      // carries its groupNumber.
                      if (tempElem != null && tempElem.getNumChildren() > 0) 
                      {
                              tempElem.addChild("groupFriendlyName", element);
                              groupInfo.add(tempElem);
                      } 
                      else 
                      {
                              tempElem.addChild("groupFriendlyName", element);
                              tempElem.addChild("groupNumber",new IntegerElem(groupNumber));
                              groupInfo.add(tempElem);
                      }
	        	  }
	        	  else if (tcompId.startsWith(("groupData")))
	        	  {
	        		  String no = tcompId.substring(9, tcompId.length());
                      int groupNumber = Integer.parseInt(no);
                      MapElem tempElem = new MapElem();
                      if (groupInfo != null && groupInfo.getNumChildren() > 0) 
                      {
                              for (int i = 0; i < groupInfo.getNumChildren(); i++) 
                              {
                                      if (groupInfo.getChild(i).hasChild("groupNumber")&& groupInfo.getChild(i).getChild("groupNumber").intValue()== groupNumber) 
                                      {
                                    	  tempElem = (MapElem) groupInfo.removeChild(i);
                                      }
                              }
                      }
                      if (tempElem != null && tempElem.getNumChildren() > 0) 
                      {
                              tempElem.addChild("groupData", element);
                              groupInfo.add(tempElem);
                      } 
                      else 
                      {
                              tempElem.addChild("groupData", element);
                              tempElem.addChild("groupNumber",new IntegerElem(groupNumber));
                              groupInfo.add(tempElem);
                      }
	        	  }
	        	  else
	        	  {
	        	  // Fields without a numbered prefix, which here is only groupSearchBase, are
	        	  // stored at the top level under their id.
	        	  settings.addChild(tComp.getId(), element);
	          }}
           }       
	       }
	       catch (Exception e)
	       {
	       }
	    }
		if (groupInfo != null)
		{
			// groupInfo is never reassigned, so "groups" is always added, as an empty list when no
			// group field has a value.
			settings.addChild("groups", groupInfo);
		}
		return settings;
	}
	
	/**
	 * Manages a component on the LDAP Group Settings panel for a given setting
	 */
	class LDAPGroupComponent extends JPanel implements ActionListener {
		private static final long serialVersionUID = -4644771605327287983L;

		Element _currentValue;

		Control _control;
		
		String id;

		/**
		 * The cast requires the "current" value from variableInfo to be a StringElem; this
		 * includes values taken from _data.
		 */
		StringElem _defaultvalue;

		boolean validationRequired=false;
		
		boolean falg1=false;
		

		/**
		 * Constructor
		 */
		public LDAPGroupComponent(String label, Element vInfo, ControlFactory factory,
				String target) {
			super(new FlowLayout());
			setBackground(Color.white);
			id= vInfo.getChild("id").stringValue();
			_defaultvalue = (StringElem) vInfo.getChild("current");
			this.validationRequired=vInfo.getChild("variableInformation").getChild("validationRequired").booleanValue();
			_control = factory.createVariableManagerControl(label, target, vInfo,
					false);
			// Registers this panel with the control so that edits reach actionPerformed.
			_control.addListener(this);
			add(_control);
		}

		/**
		 * When a control is modified, enable the Reset and Ok buttons
		 */
		public void actionPerformed(ActionEvent e) {
			// The parent dialog's OK button is enabled as well, so a change here can be confirmed
			// from the parent.
			_currentValue = _control.getCurrentValue();
			_resetButton.setEnabled(true);
			_applyButton.setEnabled(true);
			((SecurityMVDialog)_diag).enableOKButton();
		}

		// Accessors

		Element getDefaultValue() {
			return _defaultvalue;
		}

		/**
		 * Reads the control's live value rather than _currentValue, which is updated only when an
		 * action fires.
		 */
		Element getCurrentValue() {
			return _control.getCurrentValue();
		}

		void setCurrentValue() {
			// Puts back the starting value; reset calls this for each field.
			_control.setCurrentValue(getDefaultValue());
		}
		
		boolean isValidationRequired(){
			return this.validationRequired;
		}
		
		String getId(){
			return this.id;
		}
	}

	
}
