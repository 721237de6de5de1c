/*
 * Shows a dialog with one editable name field for each of 32 internal-account groups and sends
 * renamed groups to the device. buildGUI copies the target and the group-number-to-name map from
 * the owning InternalAccountsManagement panel. generateParametersForUI and variableInfo turn these
 * into 32 control descriptions, and buildPanel lays out one CertComponents row per description in
 * _createGroupsPanel. Editing any row enables Reset and Ok. Reset puts every row back to its
 * starting name; Ok runs applyAction, which posts a task to the conduit that collects changed
 * names with getSettingList, calls setInternalAccountAuthentication and reports each returned
 * result to the panel as events. buildGUI must run before reset, getSettingList or applyAction,
 * because they read the _createGroupsPanel and _internalAccountGroups it fills.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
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
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SetupGroupsForInternalAccount extends AbstractDialog
{
    private static final long    serialVersionUID          = -9163666824637321221L;
    
    protected static final String EVENT_REFRESH_RESOURCES = null;
    
    /**
     * Starts disabled, is enabled by any row's control event, and is disabled again after a reset.
     */
    protected MVPButton _resetButton;
    protected MVPLabel _label;
    ControlFactory _factory;
    protected JPanel _createGroupsPanel;
    /**
     * Device object name copied from the panel; it is the target of every row control and of the
     * getName and setInternalAccountAuthentication calls.
     */
    String _target;
    
    /**
     * Maps group number to current friendly name. It supplies both the prefilled text of each row
     * and the old-name side of getSettingList, looked up by numbers 1 to 32.
     */
    private MapElem _internalAccountGroups;
    
    /**
     * The 32 control descriptions from generateParametersForUI, one single-child map per group;
     * buildPanel reads them.
     */
    private ListElem _settingsList;
    
    /**
     * Constructor
     * 
     * @param parent
     * @param conduit
     * @param panel
     * @param dim
     */
    public SetupGroupsForInternalAccount(final JFrame parent,
            final OutputConduit conduit, final MVPanel panel, final Dimension dim, String target)
    {
        super(parent, conduit, panel, dim);
    }
    
    /**
     * Builds the gui
     */
    @Override
    public void buildGUI()
    {
        // The panel must be an InternalAccountsManagement or these casts throw ClassCastException.
        // The map is copied before generateParametersForUI, which reads it.
        _target=((InternalAccountsManagement)_panel)._target;
        _internalAccountGroups=((InternalAccountsManagement)_panel)._groupNumberToFriendlyNameMap;
        _settingsList = generateParametersForUI();
        _factory = new ControlFactory();
        final JPanel contentPane = (JPanel) getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));

        // buildPanel runs twice. The first panel goes to the center; the second, wrapped in a
        // scroll pane, is added with no constraint, which BorderLayout also treats as center.
        // _createGroupsPanel is left pointing at the second panel, so reset and getSettingList
        // work on the rows inside the scroll pane.
        contentPane.add(buildPanel(), BorderLayout.CENTER);
        final JScrollPane jScrollPane = new JScrollPane(buildPanel());
        jScrollPane.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
        contentPane.add(jScrollPane);
        
        final JPanel applyPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
        _resetButton = new MVPButton("Reset");
        _resetButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
            	// Restores every row to the name it had when the dialog was built, then disables
            	// both buttons until the next edit.
            	reset();
            	_applyButton.setEnabled(false);
            	_resetButton.setEnabled(false);
            }});
        
        _resetButton.setEnabled(false);
        applyPanel.add(_resetButton);
        
        _applyButton = new MVPButton("Ok");
        _applyButton.addActionListener(new ActionListener() {
        	
            public void actionPerformed(final ActionEvent ae)
            {
                // applyAction only posts the work to the conduit, so the dialog closes as soon as
                // that post returns.
                applyAction();
                dispose();
            }
        });
        
        
        // Ok starts disabled; CertComponents.actionPerformed enables it once a control reports a
        // change.
        _applyButton.setEnabled(false);
        applyPanel.add(_applyButton);
        _cancelButton = new MVPButton("Cancel");
        _cancelButton.addActionListener(new ActionListener() {
        	
            public void actionPerformed(final ActionEvent ae)
            {
                dispose();
            }
        });
        applyPanel.add(_cancelButton);
        contentPane.add(applyPanel, BorderLayout.SOUTH);
        setDialogTitle();
        
        pack();
        // setSize after pack replaces the packed size with the requested _dim.
        setSize(_dim.width, _dim.height);
        
        final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog on screen: a 1920x1080 screen and a 600x400 dialog give location
        // (660, 340).
        setLocation((dim.width - _dim.width) / 2, (dim.height - _dim.height) / 2);
    }
    
    /**
     * Builds one editable name entry for each of the 32 groups
     * 
     * @return list of the group name entries
     */
    private ListElem generateParametersForUI()
    {
        final ListElem settingList = new ListElem();
        String name="";
        // Entry i describes group i+1, with id groupFriendlyName(i+1), a maximum length of 128 and
        // validation off; the ids run groupFriendlyName1 to groupFriendlyName32.
        for (int i=0;i<32;i++){
        	// When the map is null or empty, name keeps its initial value and every row starts
        	// blank. Otherwise a group number missing from the map is given a blank name, so it
        	// never inherits the previous group's name.
        	if(null != _internalAccountGroups && _internalAccountGroups.getNumChildren() > 0){
        		if(_internalAccountGroups.hasChild(i+1)){
        		name=_internalAccountGroups.getChild(i+1).stringValue();
        		}else{
        			name="";
        		}
        	}
        	settingList.add(
        variableInfo("","groupFriendlyName"+(i+1), 128, name, BooleanElem.FALSE));
        }
        return settingList;
    }
    
    /**
     * @param key
     * @param id
     * @param current
     * @return the variable description for a string control, keyed by key
     */
    private MapElem variableInfo(final String key,
            final String id, final int maxLen, final String current,final BooleanElem verifyRequired)
    {
        // Builds the nested shape {key: {variableInformation: {...}, current, id}} that
        // CertComponents and createVariableManagerControl read. The flags are the string "No", not
        // booleans.
        final MapElem uiObjectId = new MapElem();
        final MapElem info = new MapElem();
        final MapElem varInfo = new MapElem();
        varInfo.addChild("variableFlags.isBoolean", new StringElem("No"));
        varInfo.addChild("variableFlags.noInfoReturned", new StringElem("No"));
        varInfo.addChild("variableFlags.readOnly", new StringElem("No"));
        varInfo.addChild("commandType", new StringElem("String"));
        varInfo.addChild("maxLength", new IntegerElem(maxLen));
        varInfo.addChild("validationRequired", verifyRequired);
        
        info.addChild("variableInformation", varInfo);
        info.addChild("current", new StringElem(current));
        info.addChild("id", new StringElem(id));
        // The returned map holds exactly one child, under the key the caller gave. buildPanel
        // reads it back by enumerating the children and using each child's name.
        uiObjectId.addChild(key, info);
        
        return uiObjectId;
    }
    
    /**
     * Creates the main panel
     *
     * @return JPanel Settings UI area, not including title, or command buttons
     */
    @Override
    protected JPanel buildPanel()
    {
    	_createGroupsPanel = new JPanel();
    	_createGroupsPanel.setLayout(new GridBagLayout());
    	_createGroupsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
    	_createGroupsPanel.setBackground(Color.white);
        
    	_label = new MVPLabel("InternalAccountGroupsLabel");
    	_label.setFont(_label.getFont().deriveFont(Font.BOLD, _label.getFont().getSize()));
       GridBagConstraints cc = new GridBagConstraints();
        cc.anchor = GridBagConstraints.NORTHWEST;
        // Row 0 holds the bold heading with a 15-pixel gap below it; group rows start at row 1.
        cc.gridy = 0;
        cc.insets = new Insets(2, 2, 15, 2);
        _createGroupsPanel.add(_label, cc);
        cc.gridy = 1;
    	cc.weighty = 1.0;
        // Each settings entry gets its own grid row in column 0. With one child per entry, groups
        // 1 to 32 land in rows 1 to 32.
        for (int i = 0; i < _settingsList.getNumChildren(); i++)
        {
        	final Enumeration possibleValues = ((MapElem) _settingsList.getChild(i)).getChildren();         
            while (possibleValues.hasMoreElements())
            {
            	// The child's name is the key given to variableInfo. It is used both to fetch the
            	// description and as the name handed to the control factory.
            	final String id = ((Element) possibleValues.nextElement()).getName();
            	final CertComponents componentsUI = new CertComponents(id, _settingsList.getChild(i).getChild(id), _factory, _target);
                cc.gridx = 0;
                cc.weightx = 1.0;
                cc.gridwidth = 1;
                cc.insets = new Insets(2,2,2,2);
            	
            	_createGroupsPanel.add(componentsUI, cc);
            }

            cc.weightx = 1.0;
            cc.gridy++;
        }
        repaint();
    	return _createGroupsPanel;
    }
    
    /**
     * Sets the dialog title
     */
    @Override
    protected void setDialogTitle()
    {
        setTitle(VisualProxy._labels.getString("InternalAccountGroups"));
    }
        
    /** {@inheritDoc} */
    @Override
    public void onDialogClose()
    {
    }
    
    /**
     * Reset action.
     * Setting Previous Values
     */
    protected void reset()
    {
    	// Only CertComponents rows are touched, so the heading label is skipped. An exception in
    	// one row is swallowed so the remaining rows are still restored.
    	final Component[] comps = _createGroupsPanel.getComponents();
        Element oldSetting = null;
        for(int i = 0; i < comps.length; i ++)
        {
          final Component c = comps[i];
            try
            {
                if(c instanceof CertComponents)
                {
                    try
                    {
                    ((CertComponents)c).setCurrentValue();
                    }catch(Exception ea){//do nothing
                    	}     
                }
            }catch(Exception ex){//do nothing
        }
    }
    }
    /**
     * Apply action. Sends the changed group names to the device and
     * reports the result of each change to the owning panel.
     */
    @Override
    protected void applyAction()
    {
    	// The whole apply runs in a Runnable handed to the conduit. The control values are
    	// therefore read when that task runs, not when Ok is clicked.
    	_conduit.post(new Runnable()
        {
            public void run()
            {
            	((InternalAccountsManagement)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
            	((InternalAccountsManagement)_panel).eventOccurred(this, ((new String(VisualProxy._labels.getString("Setup.ChangesApplying")))), MVEventListener.EVENT_STATUSMESSAGE);
            	
        Element result=new ListElem();
        final Element session = new MapElem();	  
        session.addChild("groups",getSettingList());
        String name = "";
		try {
			// The account name is used only in the success messages; if the call throws, it stays
			// empty.
			name = _conduit.callMethod(_target, "getName", new ListElem()).stringValue();
		} catch (Exception e) {
		}
        try
        {
        	// Sends the target and the list of changed {name, oldName} entries. getSettingList is
        	// called again here and rereads the controls.
        	result= _conduit.callMethod("securityConfig","setInternalAccountAuthentication",new ListElem().add(new StringElem(_target)).add(getSettingList()));
        }
        catch (Exception e)
        {	
        	// After a failure, result is still the empty ListElem, so the loop below does nothing
        	// and the refresh and not-busy events still follow.
        	e.printStackTrace();
        	((InternalAccountsManagement)_panel).eventOccurred(this, ((new String(VisualProxy._labels.getString("FailureApplyingChanges")))), MVEventListener.EVENT_ERRORMESSAGE);
        	((InternalAccountsManagement)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
        
        }
        // Each result child that has a data list is checked: a first value of 0 means success, and
        // any other code goes to throwMessage with the group name. Children without data are
        // skipped.
        for(int i=0;i<result.getNumChildren();i++){
        	int data;
        	Element obj=result.getChild(i);
        	if(obj.hasChild("data") && obj.getChild("data").hasChild(0)){
        		data=obj.getChild("data").getChild(0).intValue();
        		try{
        			String method=obj.getChild("method").stringValue();
        			String group="";
        			// Where the group name sits depends on the method: for create it is
        			// params[1][0].name, delete reports no name, and any other method uses
        			// params[1].name.
        			if("create".equals(method)){
        				Element params=obj.getChild("params").getChild(1).getChild(0);
        				group=params.getChild("name").stringValue();
        			}else if("delete".equals(method)){
        				group="";
        			}else{
        				Element params=obj.getChild("params").getChild(1);
        				group=params.getChild("name").stringValue();
        			}
        			// The success text is label:account:group; for account svc and group Admins it
        			// ends with ":svc:Admins".
        			if(data==0){
        				((InternalAccountsManagement)_panel).eventOccurred(this, ((new String(VisualProxy._labels.getString("SuccessApplyingChanges")+":"+name+":"+group))), MVEventListener.EVENT_STATUSMESSAGE);
        			}else{
        				((InternalAccountsManagement)_panel).throwMessage(data,group);
        			}
        		}catch(Exception e){
        			((InternalAccountsManagement)_panel).eventOccurred(this, ((new String(VisualProxy._labels.getString("FailureApplyingChanges")))), MVEventListener.EVENT_ERRORMESSAGE);
        			((InternalAccountsManagement)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
        		}
        	}
        	
        }
        
        ((InternalAccountsManagement)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
        ((InternalAccountsManagement)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY); 
            	}
        	});
    }
	
    /**
     * Collects the group names that differ from the current ones.
     * 
     * @return list of entries holding the new and the old name
     */
    private Element getSettingList()
    {
    	String id;
    	Element currentValue;
    	final ListElem setList = new ListElem();
    	// Keeps only rows whose current text differs from the stored name in
    	// _internalAccountGroups, so unchanged groups are never sent.
    	final Component[] comps = _createGroupsPanel.getComponents();
        Element oldSetting = null;
        for(int i = 0; i < comps.length; i ++)
        {
          final Component c = comps[i];
          currentValue = null;
          oldSetting = null;
            try
            {
                if(c instanceof CertComponents)
                {
                    try
                    {
                    	currentValue = ((CertComponents)c)
                        .getCurrentValue();
                    }catch(Exception ea){
                    // A control that cannot report a value is treated as blank.
                    currentValue = new StringElem("");
                	}
                    
                    id = ((CertComponents)c).getId();
                    final MapElem entry = new MapElem();
                    // strip the "groupFriendlyName" prefix to get the group number
                    id=id.substring(17, id.length());
                    
                    try
                    {
                    // For id groupFriendlyName12 the stripped text is 12, so the old name is child
                    // 12 of the map. A failed lookup, including one on a null map, counts as a
                    // blank old name.
                    oldSetting = _internalAccountGroups.getChild(Integer.parseInt(id));
                   }catch(Exception ea){
                       oldSetting = new StringElem("");
                   	}
                    // If group 3 was Ops and now reads Admins, {name: Admins, oldName: Ops} is
                    // added. Clearing a name gives an entry whose new name is blank; a row equal
                    // to its old name adds nothing.
                    if(!oldSetting.stringValue().equals(currentValue.stringValue()))
                    {
	                    entry.addChild("name",currentValue);
	                    entry.addChild("oldName",oldSetting);
	                    setList.add(entry);
                    }
                }
            }catch(Exception ex){
            	// Any other failure in a row is printed, and that row is left out of the list.
            	ex.printStackTrace();
            }
        }
        return setList;
    }

    //Row holding the control for one group name
    class CertComponents extends JPanel implements ActionListener {
        private static final long serialVersionUID = -4644771605327287983L;
        
        /**
         * Updated on each control event. getCurrentValue instead asks the control directly, so
         * callers see the live text.
         */
        Element             _currentValue;
		Control 	        _control;
        String 				id;
        /**
         * The name the row started with; setCurrentValue writes it back on reset.
         */
        StringElem          _defaultvalue;
        boolean 			validationRequired=false;
        boolean 			falg1=false;
        
        /**
         * Reads id, the starting value (cast to StringElem) and the validation flag from the
         * variableInfo description, then asks the factory for the control and registers this row
         * as its listener.
         */
        public CertComponents(String name, Element uiObj, ControlFactory factory,String target)
        {
            super(new FlowLayout());
            setBackground(Color.white);
            id = uiObj.getChild("id").stringValue();
            _defaultvalue = (StringElem)uiObj.getChild("current");
            validationRequired = uiObj.getChild("variableInformation").getChild("validationRequired").booleanValue();
                _control = factory.createVariableManagerControl(name, target, uiObj, false);
                _control.addListener(this);
                add(_control); 
        }

        public void actionPerformed(final ActionEvent ae)
        {
            // Any event from the control enables the dialog's Ok and Reset buttons, which are
            // fields of the enclosing dialog.
            _currentValue = _control.getCurrentValue();
            _applyButton.setEnabled(true);
        	_resetButton.setEnabled(true);
        	
        }
        Element getDefaultValue()
        {
            return _defaultvalue;
        }
        Element getCurrentValue()
        {
            return _control.getCurrentValue();
        }
        void setCurrentValue(){
        	_control.setCurrentValue(getDefaultValue());
        }
        boolean isValidationRequired(){
        	return validationRequired;
        }
        String getId(){
        	return id;
		}
	
    }
}
