/*
 * Builds one row of a policy tree for a single policy: a checkbox that selects it, a label, and an
 * editor control chosen in the constructor from the policy id, its "commandType" and configuration
 * resources. Special policy types pair a panel in _tablePanel with an inner Control subclass that
 * reads and writes that panel. Those panels report edits through settingsChanged. Edits from any
 * control reach actionPerformed, which stores the control's value in _currentValue, selects the
 * checkbox and notifies the outside listener. getSettings writes the stored value into an output
 * map, and updateSettings reloads the node from incoming data. All layout goes through one shared
 * GridBagConstraints, so the order in which components are added decides where they land.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.printserver.embedded.InstanceSettingsTable;
import com.dranotia.clientui.device.security.BackupPasswordPolicyPanel;
import com.dranotia.clientui.device.security.InstallAuthKeyPolicyPanel;
import com.dranotia.clientui.device.security.SecurityTemplatePolicyTable;
import com.dranotia.clientui.device.settings.ApplicationState;
import com.dranotia.clientui.device.settings.CompositeSettingsListener;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.clientui.device.settings.CustomTimeZoneDSTPanel;
import com.dranotia.clientui.device.settings.DefaultCPIDevicePolicyPanel;
import com.dranotia.clientui.device.settings.DestinationSettingsMacroTable;
import com.dranotia.clientui.device.settings.DestinationSettingsTable;
import com.dranotia.clientui.device.settings.DestinationSettingsTableForIAM;
import com.dranotia.clientui.device.settings.FaxHoldingScheduleSettingsTable;
import com.dranotia.clientui.device.settings.IconAndFilesPanel;
import com.dranotia.clientui.device.settings.PermitSettingsTable;
import com.dranotia.clientui.device.settings.PowerSaverScheduleSettingsTable;
import com.dranotia.clientui.device.settings.SNFConfig;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.InnerScrollPane;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Tree node that represents a single policy in a policy tree. It renders a checkbox that
  * selects the policy, a label with the policy name and a control (or table panel) that edits
  * the policy value.
  *
  * Note: This class uses GridBagLayout.
 **/
class PolicyNode
extends Node
implements ActionListener, CompositeSettingsListener {
    private static final long serialVersionUID = 3820672094941424024L;
	// static constants
		private static final Log      log        = LogFactory.getLog(PolicyNode.class);
		/**
		 * Supplies label text keyed by "type.id"; a value of "Config" under that key hides the
		 * label.
		 */
		private static final ConfigResource _charac = ConfigResourceManager.getConfigResource(
			new String[] {"Characteristic", "Products"});
		/**
		 * Holds per-policy entries under "SettingsPanel.settings.<type>.<id>" with the suffixes
		 * ".proxy", ".proxydata" and ".helpID", which the constructor reads.
		 */
		public  static final ConfigResource _core = ConfigResourceManager.getConfigResource("Core");
		/**
		 * Stays null if the image fails to load, because the static block only prints a message.
		 * Every label that would show a warning then shows no icon.
		 */
		public static ImageIcon WARNING_ICON;
		
		static {
			try {
				WARNING_ICON	
					= new ImageIcon(ImageLoader.getImage("/graphics/yellow.gif"));  
			} catch (IOException ie) {
				System.out.println("Error loading warning icon");
			}
		}
	
	// instance variables
		private JCheckBox       _checkBox;     // checkbox used to select and deselect the policy
		private MVPLabel        _label;        // label for policy
		private boolean      _isInError;    // true while the model is in error
		private Control   _control;      // editor component for this object
		/**
		 * Starts as _defaultValue. actionPerformed and getSettings replace it with the control's
		 * value, and updateSettings replaces it with incoming data. getSettings emits it only
		 * while the checkbox is selected.
		 */
		private Element     _currentValue; // value used to store state changes
		/**
		 * Resolved once in the constructor from the "default" child. When it is null, setDefaults
		 * does nothing.
		 */
		private Element 	_defaultValue;	//default value for the control	
		private ActionListener  _listener;     // listener interested in modifications to the model
		/**
		 * Panel edited by the inner control classes. Each of them casts it to the concrete panel
		 * class that the constructor created for it, so the panel and the control must be chosen
		 * together. It stays null for factory-made controls.
		 */
		private JPanel _tablePanel;
		/**
		 * Passed to every panel created in the constructor.
		 */
		private OutputConduit _conduit;

		/**
		 * One constraints object is reused for every add, and the helper methods change gridx and
		 * gridy cumulatively. A component's cell therefore depends on how many adds came before
		 * it, not only on its own settings.
		 */
		private GridBagConstraints gbc = new GridBagConstraints();

// constructors	
	/** Constructor which constructs the checkbox, label and viewer for this tree node. Creates a
	  * checkbox that allows the user to select and deselect the policy, a label that displays the
	  * policy name and changes formatting when the policy is selected, and a control chosen by
	  * the command type of the policy.
	 **/
		protected PolicyNode(String id, DefaultTreeModel model, Element data, String type,
												 ControlFactory factory, ActionListener listener, OutputConduit oc)
		{
			// _id, _model, _renderer, _labels and the bold and normal fonts used in this class all
			// come from the superclass.
			super(id, model);
			_listener  = listener;
			_conduit=oc;
			setAllowsChildren(false);
			// Customize the renderer.
			_renderer = new JPanel()
			{
				private static final long serialVersionUID = 8855108412681923353L;
				// Forwards the enabled state to every child, so disabling the row also disables
				// the checkbox, label, control, help button and any panel added directly to it.
				public void setEnabled(boolean enabled)
				{
					if (log.isDebugEnabled()) {
						log.debug("setEnabled(enabled = " + enabled + ") - start");
					}

					super.setEnabled(enabled);
					for (int i = 0; i < getComponentCount(); i++)
						getComponent(i).setEnabled(enabled);

					if (log.isDebugEnabled()) {
						log.debug("setEnabled() - end");
					}
				}
			};
			_renderer.setLayout(new GridBagLayout());
			_renderer.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
			_renderer.setBackground(Color.white);
			
			// Every cell is anchored top-left on row 0 unless a helper later moves gridy.
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridy = 0;
			gbc.weighty = 1;

			// create and add the checkbox
			_checkBox = new JCheckBox();
			_checkBox.setBackground(Color.white);
			_checkBox.setSelected(false);
			// Listening on the button model means this also runs for programmatic setSelected
			// calls made by actionPerformed, clearSettings and updateSettings. The action listener
			// below runs only on user clicks.
			_checkBox.getModel().addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent ie) {
					if (log.isDebugEnabled()) {
						log.debug("itemStateChanged(ie = " + ie + ") - start");
					}

					_checkBox.setFont(
						_checkBox.isSelected()? BOLD_FONT : NORMAL_FONT);
					// While an instanceSettings control has not been initialized, the checkbox is
					// forced to match whether _currentValue is a non-empty list. For example, an
					// empty ListElem leaves it unselected. A second call sets the same state, so
					// no further change event follows.
					if(id.endsWith("instanceSettings") && (!((InstanceSettingControl)_control)._controlInitialized))
						_checkBox.setSelected(_currentValue instanceof ListElem ? _currentValue.getNumChildren() > 0 : false);					
					((Node) _model.getRoot()).checkSelections();

					if (log.isDebugEnabled()) {
						log.debug("itemStateChanged() - end");
					}
				} });
			// Only a user click changes the control's value. Programmatic selection leaves the
			// control as it is.
			_checkBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae) {
					if (log.isDebugEnabled()) {
						log.debug("actionPerformed(ae = " + ae + ") - start");
					}

					onSelectionChanged();

					if (log.isDebugEnabled()) {
						log.debug("actionPerformed() - end");
					}
				} });
			// Column 0 with no horizontal weight, so extra width goes to the control column.
			gbc.gridx = 0;
			gbc.weightx = 0;
			_renderer.add(_checkBox, gbc);
			

			// create and add the label
			try
			{ 
			    // The label source is chosen in order: the embedded-solution state key, the
			    // custom-background key, a literal "label" child in the data, and otherwise the
			    // _charac entry for "type.id".
			    if( id.startsWith("leap.embeddedSolution") && id.endsWith("state") )
			    {
					_label = new MVPLabel("SNFState", false); 									
			    }
			    else if( id.startsWith("mfp.customBackground.importImage") )
			    {
					_label = new MVPLabel("customBackground", false); 			    	
			    }
			    else if( data.hasChild("label") )
			    {
			    	_label = new MVPLabel();
			    	// Uses the text supplied in the policy data itself instead of a resource
			    	// lookup.
			    	_label.superSetText(data.getChild("label").stringValue());
			    }
			    else			    	
				    _label = new MVPLabel(_charac.getValue(type + "." + id), false); 
			} 	
			catch (MissingResourceException mre) 
			{
				log.error("PolicyNode(id = " + id + ", model = " + model + ", data = " + data + ", type = "
									+ type + ", factory = " + factory + ", listener = " + listener + ", conduit = "
									+ oc + ")", mre);
				// A missing resource does not stop construction. The label shows the id between
				// asterisks, for example "***net.ip***", and the error is logged.
				_label = new MVPLabel();
				_label.setTextLiteral("***" + id + "***");			// Set default message
			} // end catch
			
			// Must be opaque, or the background colours set in getRenderer would not be painted.
			_label.setOpaque(true);
			_label.setIconTextGap(10);
			// gridx advances even when the label is not added below, so the control always sits in
			// column 2 of the first row unless a helper moves it.
			gbc.gridx++;
			gbc.weightx = 0;
			// the label is not shown for "Config" policies
		    if( id.startsWith("leap.embeddedSolution") && id.endsWith("state") )  
		    	_renderer.add(_label, gbc);
		    else if( data.hasChild("label") )
		    	_renderer.add(_label, gbc);
		    else if ( !_charac.containsKey(type + "." + id) || !"Config".equals(_charac.getValue(type + "." + id)) )
		    	_renderer.add(_label, gbc);
			
			// create the control that edits the policy value
			String settingsKey = "SettingsPanel.settings." + type + "." + id;
			
			// The proxy class is loaded by reflection as "com.dranotia." plus the configured name.
			// getConstructor looks for the exact runtime classes of proxydata and data, so the
			// proxy needs a constructor declared with those types. Any failure is logged and
			// leaves _control unassigned.
			if (_core.containsKey(settingsKey + ".proxy"))
			{
				try
				{
					Hashtable proxydata;
					// Extra constructor settings come from ".proxydata" when configured.
					// "ReadOnly" and "Parameter" are always put afterwards, so they replace any
					// entries of the same name.
					if (_core.containsKey(settingsKey + ".proxydata"))
						proxydata = _core.getSettings(settingsKey + ".proxydata");
					else
						proxydata = new Hashtable(3);
					proxydata.put("ReadOnly", new Boolean(false));
					proxydata.put("Parameter", id);
					_control = (Control) Class.forName(
						"com.dranotia." + _core.getValue(settingsKey + ".proxy"))
						.getConstructor(new Class[] {proxydata.getClass(), data.getClass()})
						.newInstance(new Object[] {proxydata, data});
				} // end try
				catch (Exception e)
				{
					log.error("PolicyNode(id = " + id + ", model = " + model + ", data = " + data
										+ ", type = " + type + ", factory = " + factory + ", listener = "
										+ listener + ", conduit = " + oc + ")", e);
				} // end catch
			} // end if
			
			else if (data.getChild("variableInformation").getChild ("commandType").stringValue().equals("Composite")){
	
				// Tokens of the id are tested from left to right, and the first token that matches
				// a known name picks the panel and control and ends the loop. For
				// "mfp.destinations.x" the token "mfp" matches nothing and "destinations" selects
				// DestinationSettingsTable. The comparison is case-sensitive: "internalAccount"
				// selects the security table, while "internalaccount" selects the IAM table.
				boolean controlNotCreated = true;
				StringTokenizer tokenizer = new StringTokenizer(id, ".");
				while (tokenizer.hasMoreTokens() && controlNotCreated) {
					String name = tokenizer.nextToken();
	
					if (name.equals("permit")) {
						controlNotCreated = false;
						// The panel is assigned before the control is built, because every inner
						// control's constructor casts _tablePanel and registers this node on it.
						_tablePanel = new PermitSettingsTable(_conduit, data, id);
						_control = new permitCompositeControl(this);
					}
	
					if (name.equals("destinations")){
						controlNotCreated = false;
						_tablePanel = new DestinationSettingsTable(_conduit, data, id);
						// The two flags tell CompositeControl which table class to cast to;
						// (false, false) means DestinationSettingsTable.
						_control = new CompositeControl(this,false,false);
					}
	
					if (name.equals("securityTemplate") 
							|| name.equals("LDAPConfiguration")
							|| name.equals("LDAPGSSAPIConfiguration")
							|| name.equals("pin")
							|| name.equals("password")
							|| name.equals("internalAccount")){
						controlNotCreated = false;
						_tablePanel = new SecurityTemplatePolicyTable(_conduit, data, id);
						// isSecurity=true makes CompositeControl treat _tablePanel as a
						// SecurityTemplatePolicyTable.
						_control = new CompositeControl(this,false,true);
					}
	
					if (name.equals("internalaccount")){
						controlNotCreated = false;
						_tablePanel = new DestinationSettingsTableForIAM(_conduit, data, id);
						// isInternal=true makes CompositeControl cast _tablePanel to
						// DestinationSettingsTableForIAM; this flag is checked before isSecurity.
						_control = new CompositeControl(this,true,false);
					}
	
					if (name.equals("faxHoldingSchedule")){
						controlNotCreated = false;
						_tablePanel = new FaxHoldingScheduleSettingsTable(_conduit, data, id);
						// The token name is kept by the control to decide which schedule table
						// class to cast to.
						_control = new CompositeControlForScheduleTable(this, name);
					}
	
					if (name.equals("powerSaverSchedule")) {
						controlNotCreated = false;
						_tablePanel = new PowerSaverScheduleSettingsTable(_conduit, data, id);
						_control = new CompositeControlForScheduleTable(this, name);
					}
					if (name.equals("configure258x259x")) {
						controlNotCreated = false;
						_tablePanel = new DestinationSettingsMacroTable(_conduit, data, id);
						_control = new MacroCompositeControl(this);
					}
				}
				/**
	 			* Backup Passwords
				*/	
			}else if (data.getChild("variableInformation").getChild ("commandType").stringValue().equals("SecurityBackupPassword")){
				// The control's constructor places this panel in the next column of the row.
				_tablePanel = new BackupPasswordPolicyPanel(_conduit, data, id);
				_control = new BackupPasswordControl(this);

			}else if (data.getChild("variableInformation").getChild ("commandType").stringValue().equals("RangeCombo")){
				// The loop runs over every token without stopping, so the last token decides the
				// result. An id ending in "defaultCpi" ends with the CPI panel and
				// DefaultCpiControl; any other final token leaves the factory control built for
				// that token.
				boolean controlNotCreated = true;
				StringTokenizer tokenizer = new StringTokenizer(id, ".");
				while (tokenizer.hasMoreTokens() && controlNotCreated) {
					String name = tokenizer.nextToken();
					if (name.equals("defaultCpi")){
						_tablePanel = new DefaultCPIDevicePolicyPanel(_conduit, data, id);
						_control = new DefaultCpiControl(this);
					}
					else{ 
						_control = factory.createVariableManagerControl(id, "", data, true);
					}
				}
				/**
	 			* AuthKey Setup Actions
				*/	
			}else if (data.getChild("variableInformation").getChild ("commandType").stringValue().equals("SpecialString")){
				// Matches the exact id only; any other SpecialString id is examined token by token
				// below.
				if (id.equals("installAuthKeySetup.installauthkey")){
					_tablePanel = new InstallAuthKeyPolicyPanel(_conduit, data, id);
					_control = new InstallAuthkeyControl(this);
				}
				else{
					// The flags make each of the "state" and "config" tokens build its panel at
					// most once. If both tokens appear, the one later in the id ends up in
					// _tablePanel and _control.
					boolean iscontrolAvailable = false;
					boolean configisavail = false;
					StringTokenizer tokenizer = new StringTokenizer(id, ".");
					while (tokenizer.hasMoreTokens()) {
						String name = tokenizer.nextToken();
						if (name.equals("state") &&  !iscontrolAvailable ){
							iscontrolAvailable = true;
							_tablePanel = new ApplicationState(_conduit, data, id);	
							_control = new ApplicationStateControl(this);			
						}
						else if (name.equals("config") && !configisavail){
							configisavail = true;
							_tablePanel = new SNFConfig(_conduit, data, id);
							_control = new SNFConfigControl(this);

						}
					} //end while
				} //end else
			} else if( data.getChild("variableInformation").getChild ("commandType").stringValue().equals("SpecialEmbeddedString") ) {
				// IconAndFilesControl places this panel in the next column when it is built.
				_tablePanel = new IconAndFilesPanel(_conduit, data, id);
				_control = new IconAndFilesControl(this);
			} else if( data.getChild("variableInformation").getChild ("commandType").stringValue().equals("CompositeEmbedded") ) {
				// InstanceSettingControl shows this table only while its Edit toggle is pressed.
				_tablePanel = new InstanceSettingsTable(_conduit, data, id);
				_control = new InstanceSettingControl(this);
			} else if( id.equals("ntp.dstOffsetStartWeek") || id.equals("ntp.dstOffsetEndWeek")){
				// These two exact ids get the DST panel whatever their commandType is, as long as
				// no earlier branch matched.
				_tablePanel = new CustomTimeZoneDSTPanel(_conduit, data, id);
				_control = new CustomTimeZoneDstControl(this);
			} else {	
				// Fallback path for ordinary policies: the control factory builds the editor, and
				// _tablePanel stays null.
				_control = factory.createVariableManagerControl(id, "", data, true);
			}
			
			// Every change event from the control reaches actionPerformed on this node.
			_control.addListener(this);

			// Fixes the preferred size at its current computed value, so later content changes in
			// the control do not change its layout size.
			_control.setPreferredSize(_control.getPreferredSize());
			// Worked example of the shared constraints: after the checkbox (column 0) and label
			// (column 1), a factory control lands in column 2. If the DefaultCpi constructor has
			// already moved gridx to 2 for its panel, the control lands in column 3.
			gbc.gridx++;
			gbc.weightx = 1;
			_renderer.add(_control, gbc);

			// The help button is added without constraints, so GridBagLayout gives it default
			// constraints rather than the shared gbc.
			if (_core.containsKey(settingsKey + ".helpID"))
			{
				MVPHelpButton button = new MVPHelpButton(_control, _core.getValue(settingsKey +
																															".helpID"));
				button.setBackground(Color.white);
				_renderer.add(button);
			} // end if

			// Give the components accessible names.
			_renderer.getAccessibleContext().setAccessibleName(_label.getText());
			// Accessible names come from the label text even when the label itself was not added
			// to the row.
			_checkBox.getAccessibleContext().setAccessibleName(_label.getText() + " CheckBox");
			_control.getAccessibleContext().setAccessibleName(_label.getText() + " Control");

			//load the default properties
			if(data.hasChild("default")){
					//This condition checks if the default value is a static string , in which case no processing needed
				if (data.getChild("variableInformation").getChild("commandType").stringValue().equals("String"))								
					_defaultValue = data.getChild("default");
				else
				/**
				 * The default may refer to a child such as "2.value", named after the
				 * integer value of "default"; use that child when it exists.
				 */					
					try {
						// For example, if "default" has intValue 2 and the data has a child
						// "2.value", that child becomes the default. Otherwise, or if intValue
						// throws for a non-numeric default, the raw "default" child is used.
						if(data.hasChild(data.getChild("default").intValue() + ".value"))
							_defaultValue = data.getChild(data.getChild("default").intValue() + ".value");
						else 
							_defaultValue = data.getChild("default");
					}
					catch(Exception ex){
						_defaultValue = data.getChild("default");
					}
			}
			else
				_defaultValue = null;
			// The node starts unselected holding the default, so the first setDefaults call always
			// applies it.
			_currentValue = _defaultValue;
		} // end constructor


	/**
	 * Detaches this node from the control, then empties both the control and the row. The node can
	 * no longer render its components afterwards.
	 */
	public void cleanUpTreeNodes() {
		
		//Remove listeners
		_control.removeListener(this);
		
		_control.removeAll();
		_renderer.removeAll();
		
		
	}

// implementation of interface ActionListener
	/** Receives notification from control that settings have changed. Updates the model to reflect
	  * the change.
	 **/
		public void actionPerformed(ActionEvent ae) {
            // Only an initialized control overwrites the stored value, so an untouched control
            // keeps the default or the previously loaded data. The event itself is ignored, which
            // lets setDefaults pass null.
            if (_control.isInitialized()) 
                _currentValue = _control.getCurrentValue();
			// Incomplete policies get the warning icon; complete ones have it cleared.
			if(isComplete()){
				_label.setIcon(null);
			}
			else {
				_label.setIcon(WARNING_ICON);
			}
			((Node) _model.getRoot()).isComplete();

			// An edit always selects the policy. The item listener then runs (font,
			// checkSelections), but onSelectionChanged does not, because it is tied to user clicks
			// only.
			_checkBox.setSelected(true);
			// Notifies the outside listener with this node as the source, so it can react to any
			// edit.
			_listener.actionPerformed(new ActionEvent(
				this, ActionEvent.ACTION_PERFORMED, ""));
		} // end actionPerformed

// implementation of class Node
	/** Returns the text of the label for this policy. **/
		public String toString() {
			// The tree text is the label text, including the "***id***" fallback.
			return _label.getText();
		} // end toString

	/**
	 * Callback from a panel reporting an edit. It marks the matching control initialized so
	 * actionPerformed will take its value, then runs actionPerformed. Each inner control class
	 * extends Control directly, so at most one branch runs, and factory controls match none.
	 */
	public void settingsChanged()
	{
		if(_control instanceof CompositeControl)
		{
			((CompositeControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
			
		}
		
		if(_control instanceof CompositeControlForScheduleTable)
		{
			((CompositeControlForScheduleTable) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
			
		}
		
		if(_control instanceof MacroCompositeControl)
		{
			((MacroCompositeControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
			
		}

		if(_control instanceof InstanceSettingControl)
		{
			((InstanceSettingControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
			
		}

		if(_control instanceof permitCompositeControl)
		{
			((permitCompositeControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
			
		}
		
		if(_control instanceof BackupPasswordControl)
		{
			((BackupPasswordControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
			
		}
		if(_control instanceof DefaultCpiControl)
		{
			((DefaultCpiControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
			
		}
		if(_control instanceof InstallAuthkeyControl)
		{
			((InstallAuthkeyControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
		}
		if(_control instanceof SNFConfigControl)
		{
			((SNFConfigControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
		}

		if(_control instanceof IconAndFilesControl)
		{
			((IconAndFilesControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
		}
		
		if(_control instanceof ApplicationStateControl)
		{
			((ApplicationStateControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
		}
		
		if(_control instanceof CustomTimeZoneDstControl)
		{
			((CustomTimeZoneDstControl) _control)._controlInitialized= true;
			actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, ""));
		}
	}	//End settings changed()
	
	
	/**
	 * Edit/Hide toggle for the power-saver or fax-holding schedule table. It turns the table's
	 * rows into operation records.
	 */
	class CompositeControlForScheduleTable extends Control implements ActionListener
	{
		JToggleButton _toggleButton;

		PolicyNode _node;
		/**
		 * Makes setCurrentValue load the table only once until undoAction clears it, so repeated
		 * calls do not load the rows twice.
		 */
		boolean _valueAlreadySet;
		/**
		 * Set when rows are loaded or when the panel reports an edit. isComplete and getSettings
		 * read it, and undoAction here leaves it unchanged.
		 */
		boolean _controlInitialized;
		/**
		 * Selects which of the two schedule table classes _tablePanel is cast to. Any other name
		 * leaves every method here without effect on a table.
		 */
		String settingName = "";

		CompositeControlForScheduleTable(PolicyNode node,String name)
		{

			_toggleButton = new JToggleButton();
			_toggleButton.addActionListener(this);
			_toggleButton.setText(_labels.getString("Edit"));
			// Fixed 123x26 size, so the row does not grow with the button text.
			setPreferredSize(new Dimension(123, 26));
			setMinimumSize(new Dimension (123, 26));
			add(_toggleButton);
			settingName=name; //1.Power Saver 2.FaxHolding
			// Only the two known schedule names register this node for settingsChanged callbacks.
			if(name.equals("powerSaverSchedule"))
				((PowerSaverScheduleSettingsTable)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
			else if(name.equals("faxHoldingSchedule"))
				((FaxHoldingScheduleSettingsTable)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}


		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) { }

		/**
		 * Pressing the toggle adds the table below the row and relabels it Hide; releasing it
		 * removes the table. The tree reload runs after the current event finishes, so the tree
		 * re-measures the row once its layout has changed.
		 */
		public void actionPerformed(ActionEvent ae)
		{
			if (_toggleButton.isSelected())
			{
				addTable();
				_toggleButton.setText(_labels.getString("Hide"));
			}
			else
			{
				removeTable();
				_toggleButton.setText(_labels.getString("Edit"));
			}
			SwingUtilities.invokeLater(new Runnable()
			{
                public void run() 
                {
                    _model.reload(PolicyNode.this.getParent());
                }});
		}
		
		/**
		 * Produces a ListElem of maps, each holding "value" (a row), "setting" (the node id) and
		 * "operation". Existing and added rows become "add" and edited rows become "modify". For
		 * example, 2 existing, 1 added and 1 edited row give 4 records: add, add, add, modify. A
		 * null vector contributes nothing.
		 */
		public Element getCurrentValue() {
			ListElem current = new ListElem();
			MapElem currentlyAdded;
			if (_tablePanel != null) {
				Vector existingData,addedData,editedData;
				
				existingData=null;
				if (settingName.equals("powerSaverSchedule"))
					existingData = ((PowerSaverScheduleSettingsTable) _tablePanel).getExistingData();
				else if (settingName.equals("faxHoldingSchedule"))
					existingData = ((FaxHoldingScheduleSettingsTable) _tablePanel).getExistingData();
				// Existing rows are sent as "add" as well, so the output describes the whole table
				// rather than only the changes.
				for (int i = 0; existingData != null && i < existingData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) existingData
							.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded.addChild("operation", new StringElem("add"));
					current.add(currentlyAdded);
				}
				
				// we will add all the records in the Added data into the
				// command.xml file in the form lines
				// as <setting id=x> <map operation="add"> ... ....</map>
				// <map operation="add"> ... ....</map> ...
				
				addedData=null;
				if (settingName.equals("powerSaverSchedule"))
					addedData = ((PowerSaverScheduleSettingsTable) _tablePanel).getAddedData();
				else if (settingName.equals("faxHoldingSchedule"))
					addedData = ((FaxHoldingScheduleSettingsTable) _tablePanel).getAddedData();
				
				for (int i = 0; addedData != null && i < addedData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded
							.addChild("value", (MapElem) addedData.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded.addChild("operation", new StringElem("add"));
					current.add(currentlyAdded);
					
				}
				
				
				// we will edit all the records in the Modified data into the
				// command.xml file in the form lines
				// as <setting id=x> <map operation="modify"> ... ....</map>
				// <map operation="modify"> ... ....</map> ...
				editedData=null;
				if (settingName.equals("powerSaverSchedule"))
					editedData = ((PowerSaverScheduleSettingsTable) _tablePanel).getEditedData();
				else if (settingName.equals("faxHoldingSchedule"))
					editedData = ((FaxHoldingScheduleSettingsTable) _tablePanel).getEditedData();

				
				for (int i = 0; editedData != null && i < editedData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) editedData
							.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded
							.addChild("operation", new StringElem("modify"));
					current.add(currentlyAdded);
				}
			}
		return (Element) current;		
	}

		/**
		 * Each child's "value" map, or the child itself when it has no "value", becomes one table
		 * row. A null value, a repeat call while rows are loaded, or an input with no children
		 * leaves the table as it is.
		 */
		public void setCurrentValue(Element value) {
			Element tempValue;
			Vector tempVec = new Vector(10); 
			if ((value != null) && (!_valueAlreadySet)) {
				Enumeration children = value.getChildren();

				while (children.hasMoreElements()) { 
					tempValue = (Element) children.nextElement(); 
					if(tempValue.hasChild("value"))
						tempVec.addElement((MapElem)tempValue.getChild("value")); 
					else
						tempVec.addElement(tempValue);
				}



				// Only a non-empty load marks the control initialized. An empty list keeps the
				// policy incomplete while it is selected.
				if (tempVec.size() > 0) {
					_controlInitialized = true;
					_valueAlreadySet = true;
					if (settingName.equals("powerSaverSchedule"))
						((PowerSaverScheduleSettingsTable) _tablePanel).setTableData(tempVec);
					else if (settingName.equals("faxHoldingSchedule"))
						((FaxHoldingScheduleSettingsTable) _tablePanel).setTableData(tempVec);
				}
			}
		}

		public boolean isInitialized() {
			return _controlInitialized;
		}

		/**
		 * Clears the rows and allows the next setCurrentValue to load again; _controlInitialized
		 * is left as it is.
		 */
		public void undoAction() {
			if (settingName.equals("powerSaverSchedule"))
				((PowerSaverScheduleSettingsTable) _tablePanel).clearTableData();
			else if (settingName.equals("faxHoldingSchedule"))
				((FaxHoldingScheduleSettingsTable) _tablePanel).clearTableData();
			_valueAlreadySet = false;
		}


	}

	/**
	 * Control for the software permit table.
	 */
	class permitCompositeControl extends Control {

		JToggleButton _toggleButton;

		PolicyNode _node;

		boolean _valueAlreadySet;

		boolean _controlInitialized;

		/**
		 * There is no toggle: the table is added to the row at once and stays visible. addTable
		 * also changes the shared constraints that the rest of the constructor then uses.
		 */
		permitCompositeControl(PolicyNode node) {

			addTable();
			((PermitSettingsTable) _tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}

		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {
		}
		
		/**
		 * Always yields exactly one "add" record while the panel exists. All permit rows are
		 * wrapped in a further list: rows r1, r2, r3 give [{value: [[r1, r2, r3]], setting: id,
		 * operation: add}]. With no rows the inner list is empty, but the record is still
		 * produced.
		 */
		public Element getCurrentValue() {
			ListElem current = new ListElem(); // ListElem which will be returned.
		
			MapElem currentlyAdded = new MapElem(); // defined to add elements to
													// the ListElem
		
			if (_tablePanel != null) {
				ListElem tempList = new ListElem();
				Vector data = ((PermitSettingsTable)_tablePanel).retrieveFinalData();
				
				for (int i = 0; data != null && i < data.size(); i++) {
					
					tempList.add((Element)data.elementAt(i));
					
				}
				
				currentlyAdded.addChild("value", new ListElem().add(tempList));
				currentlyAdded.addChild("setting",
						new StringElem(_id));
				currentlyAdded.addChild("operation",
						new StringElem("add"));
				current.add(currentlyAdded);
			}
			
			return (Element) current;
		}

		/**
		 * Accepts three child shapes: a "value" map (one row), a "value" list of lists (each inner
		 * element is one row, matching what getCurrentValue and updateSettings produce), or a
		 * child without "value" (the child is the row). A "value" that is neither a map nor a list
		 * adds nothing.
		 */
		public void setCurrentValue(Element value) {
			Vector delValAddedRec;
			Element deliverdValue = null;
			Element tempEle=null;
	
			delValAddedRec = new Vector(10); 
			if ((value != null) && (!_valueAlreadySet)) {
				
				Enumeration children = value.getChildren();
				while (children.hasMoreElements()) { 
					
					deliverdValue = (Element) children.nextElement(); 
					if (deliverdValue.hasChild("value")){
						tempEle = deliverdValue.getChild("value");
						if(!(tempEle instanceof MapElem)){
							if(tempEle instanceof ListElem){//if more than one added, we will get value{1{"index","MappedColumn"}{"index","MappedColumn}...
								Enumeration enu = ((ListElem) tempEle).getChildren();
								while (enu.hasMoreElements()) { 
									
									Enumeration insideEnum = ((ListElem) (Element) enu.nextElement()).getChildren();
									while (insideEnum.hasMoreElements()) {
										delValAddedRec.addElement((MapElem) insideEnum.nextElement());
										
									}
									
								}
								
							}
						}
						else{
							delValAddedRec.addElement(tempEle); 
							
							}
					}
					else{							
						delValAddedRec.addElement(deliverdValue);
					}
				}
				
				// Reloading the parent lets the tree pick up the table's new height once rows are
				// loaded.
				if (delValAddedRec.size() > 0) {
					_controlInitialized = true;
					_valueAlreadySet = true;
					((PermitSettingsTable)_tablePanel).setTableData(delValAddedRec);
					SwingUtilities.invokeLater(new Runnable(){
                        public void run() 
                        {
                            _model.reload(PolicyNode.this.getParent());
                        }});
				}
			}
			// A null value clears the table whether or not anything was loaded.
			if(value == null)
				undoAction();
		}
		
		public boolean isInitialized() {
			return _controlInitialized;
		}

		/**
		 * Leaves _controlInitialized set, so a cleared permit table still counts as initialized.
		 */
		public void undoAction() {
			((PermitSettingsTable)_tablePanel).clearTableData();
			_valueAlreadySet = false;
		}
	}
	
	/**
	 * Edit/Hide toggle for the macro destination table. Its output lists existing and edited rows
	 * only, and both are sent as "modify".
	 */
	class MacroCompositeControl  extends Control implements
	ActionListener {
		
		JToggleButton _toggleButton;

		PolicyNode _node;

		boolean _valueAlreadySet;

		boolean _controlInitialized;

		MacroCompositeControl(PolicyNode node) {
			_toggleButton = new JToggleButton();
			_toggleButton.addActionListener(this);
			_toggleButton.setText(_labels.getString("Edit"));
			setPreferredSize(new Dimension(123, 26));
			setMinimumSize(new Dimension(123, 26));
			add(_toggleButton);
			((DestinationSettingsMacroTable) _tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}

		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {
		}

		/**
		 * Same show/hide behaviour as the other toggled controls: the parent node is reloaded
		 * afterwards so the row height follows the table.
		 */
		public void actionPerformed(ActionEvent ae) {
			if (_toggleButton.isSelected()) {
				addTable();
				_toggleButton.setText(_labels.getString("Hide"));
			} else {
				removeTable();
				_toggleButton.setText(_labels.getString("Edit"));
			}
			SwingUtilities.invokeLater(new Runnable(){
                public void run() { _model.reload(PolicyNode.this.getParent()); }});
		}
		
		/**
		 * For example, 2 existing and 1 edited row give three "modify" records. The table has no
		 * added or deleted rows to report.
		 */
		public Element getCurrentValue() {
			ListElem current = new ListElem();
			MapElem currentlyAdded;
		
			if (_tablePanel != null) {
				Vector existingData = ((DestinationSettingsMacroTable) _tablePanel)
						.getExistingData();
		
				for (int i = 0; existingData != null && i < existingData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) existingData
							.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded
							.addChild("operation", new StringElem("modify"));
					current.add(currentlyAdded);
				}
		
				// we will edit all the records in the Modified data into the
				// command.xml file in the form lines
				// as <setting id=x> <map operation="modify"> ... ....</map>
				// <map operation="modify"> ... ....</map> ...
				Vector editedData = ((DestinationSettingsMacroTable) _tablePanel)
						.getEditedData();
				for (int i = 0; editedData != null && i < editedData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) editedData
							.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded
							.addChild("operation", new StringElem("modify"));
					current.add(currentlyAdded);
				}
		
			}
			return (Element) current;
		}

		/**
		 * Loads rows once, using each child's "value" map or the child itself. Null and repeat
		 * calls are ignored, and nothing here clears the table.
		 */
		public void setCurrentValue(Element value) {
			Element tempValue;
			Vector tempVec = new Vector(10);
			if ((value != null) && (!_valueAlreadySet)) {
				Enumeration children = value.getChildren();
		
				while (children.hasMoreElements()) {
					tempValue = (Element) children.nextElement();
					if (tempValue.hasChild("value"))
						tempVec.addElement((MapElem) tempValue.getChild("value"));
					else
						tempVec.addElement(tempValue);
				}
		
		
		
				if (tempVec.size() > 0) {
					_controlInitialized = true;
					_valueAlreadySet = true;
					((DestinationSettingsMacroTable) _tablePanel).setTableData(tempVec);
				}
			}
		}
		
		public boolean isInitialized() {
			return _controlInitialized;
		}
		
		/**
		 * Clears the table and allows a reload, but keeps _controlInitialized.
		 */
		public void undoAction() {
			((DestinationSettingsMacroTable) _tablePanel).clearTableData();
			_valueAlreadySet = false;
		}
	}	
	
	/**
	 * Toggle control shared by the destination, IAM and security-template tables; _isinternal and
	 * _isSecurity pick the table class.
	 */
	class CompositeControl extends Control implements ActionListener {

		JToggleButton _toggleButton;

		PolicyNode _node;

		boolean _valueAlreadySet;

		boolean _controlInitialized;
		
		boolean _isinternal= false;
		boolean _isSecurity= false;

		/**
		 * The internal flag is tested before the security flag, so if both were true the IAM table
		 * cast would be used.
		 */
		CompositeControl(PolicyNode node, boolean isInternal, boolean isSecurity) {
			_isinternal = isInternal;
			_isSecurity = isSecurity;
			_toggleButton = new JToggleButton();
			_toggleButton.addActionListener(this);
			_toggleButton.setText(_labels.getString("Edit"));
			setPreferredSize(new Dimension(123, 26));
			setMinimumSize(new Dimension(123, 26));
			add(_toggleButton);
			if(_isinternal)
				((DestinationSettingsTableForIAM) _tablePanel).addCompositeSettingsListener(PolicyNode.this);
			else if (_isSecurity)
				((SecurityTemplatePolicyTable) _tablePanel).addCompositeSettingsListener(PolicyNode.this);
			else
				((DestinationSettingsTable) _tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}
		
		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {
		}
		

		public void actionPerformed(ActionEvent ae) {
			if (_toggleButton.isSelected()) {
				addTable();
				_toggleButton.setText(_labels.getString("Hide"));
			} else {
				removeTable();
				_toggleButton.setText(_labels.getString("Edit"));
			}
			SwingUtilities.invokeLater(new Runnable(){
                public void run() 
                {
                    _model.reload(PolicyNode.this.getParent());
                }});
		}
		
		/**
		 * Builds "add" records for existing and added rows, one "modify" record for the last
		 * edited row, and "remove" records for deleted rows (security tables report none). When
		 * everything is empty, a single removeAll record is sent instead.
		 */
		public Element getCurrentValue() {
			ListElem current = new ListElem();
			MapElem currentlyAdded;
		
			if (_tablePanel != null) {
				Vector existingData;
				
				if(_isinternal)
					existingData = ((DestinationSettingsTableForIAM) _tablePanel).getExistingData();
				else if (_isSecurity)
						existingData = ((SecurityTemplatePolicyTable) _tablePanel).getExistingData();
				else
					existingData = ((DestinationSettingsTable) _tablePanel).getExistingData();
				
				for (int i = 0; existingData != null && i < existingData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) existingData
							.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded.addChild("operation", new StringElem("add"));
					current.add(currentlyAdded);
				}
		
				// we will add all the records in the Added data into the
				// command.xml file in the form lines
				// as <setting id=x> <map operation="add"> ... ....</map>
				// <map operation="add"> ... ....</map> ...
				Vector addedData = new Vector();
				if(_isinternal)
					addedData = ((DestinationSettingsTableForIAM) _tablePanel).getAddedData();
				else if (_isSecurity)
					addedData = ((SecurityTemplatePolicyTable) _tablePanel).getAddedData();
				else
					addedData = ((DestinationSettingsTable) _tablePanel).getAddedData();
				for (int i = 0; addedData != null && i < addedData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded
							.addChild("value", (MapElem) addedData.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded.addChild("operation", new StringElem("add"));
					current.add(currentlyAdded);
					
				}
		
				// only the last edited record is sent, as a "modify" operation
				Vector editedData = null;
				if(_isinternal)
					editedData = ((DestinationSettingsTableForIAM) _tablePanel).getEditedData();
				else if (_isSecurity)
					editedData = ((SecurityTemplatePolicyTable) _tablePanel).getEditedData();
				else
					editedData = ((DestinationSettingsTable) _tablePanel).getEditedData();
				
				// Both branches take the final element of the edited list; with one element that
				// is index 0.
				if(editedData!=null && editedData.size()>1){
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) editedData
							.elementAt(editedData.size()-1));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded
							.addChild("operation", new StringElem("modify"));
					current.add(currentlyAdded);
				}
				else if (editedData!=null && editedData.size()==1){
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) editedData
							.elementAt(0));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded
							.addChild("operation", new StringElem("modify"));
					current.add(currentlyAdded);
				}
		
				Vector removedData = null;
				if(_isinternal)
					removedData = ((DestinationSettingsTableForIAM) _tablePanel).getDeletedData();
				else if (_isSecurity)
					removedData = null;
				else
					removedData= ((DestinationSettingsTable)_tablePanel).getDeletedData();
				
				for (int i = 0; removedData != null && i < removedData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) removedData
							.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded.addChild("operation",
							new StringElem("remove"));
					current.add(currentlyAdded);
					
				}
				
				// Example: no existing, added, edited or removed rows gives [{value: {}, setting:
				// id, operation: removeAll}]. The list is never empty in that case. existingData
				// must be non-null for this record.
				if(existingData!=null && existingData.size()==0 && addedData.size()==0 && editedData.size()==0 && (removedData==null || removedData.size()==0)){
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value",new MapElem());
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded
							.addChild("operation", new StringElem("removeAll"));
					current.add(currentlyAdded);
				}
			}
			return (Element) current;
		}

		/**
		 * An incoming record whose "value" map is empty clears the table through undoAction
		 * instead of adding a row. A null value clears the table only when the control was
		 * initialized.
		 */
		public void setCurrentValue(Element value) {
			Element tempValue;
			Vector tempVec = new Vector(10);
			if ((value != null) && (!_valueAlreadySet)) {
				Enumeration children = value.getChildren();
		
				while (children.hasMoreElements()) {
					tempValue = (Element) children.nextElement();
					
					/*** Empty values are not added to the table;
					 * they clear the table instead.
					 */
					if (tempValue.hasChild("value")) {
						MapElem tempNode = (MapElem) tempValue.getChild("value");
						if(tempNode.getNumChildren()>0)
							tempVec.addElement(tempNode);
						else {
							undoAction();
						}
					}else {
						tempVec.addElement(tempValue);
					}
				}
		
		
		
				if (tempVec.size() > 0) {
					_controlInitialized = true;
					_valueAlreadySet = true;
					if(_isinternal) {
						((DestinationSettingsTableForIAM) _tablePanel).setTableData(tempVec);
						// IAM tables stay initialized only if the table reports itself complete
						// after loading. Loaded but incomplete data therefore still shows the
						// warning icon while the policy is selected.
						_controlInitialized = ((DestinationSettingsTableForIAM) _tablePanel).isComplete();
					}
					else if (_isSecurity)
						((SecurityTemplatePolicyTable) _tablePanel).setTableData(tempVec);
					else
						((DestinationSettingsTable) _tablePanel).setTableData(tempVec);
				}
			} else if ((value == null) && _controlInitialized)
				undoAction();
		}
		
		public boolean isInitialized() {
			return _controlInitialized;
		}
		
		/**
		 * Resets both flags, so after clearing, isComplete reports false until new data or an edit
		 * arrives.
		 */
		public void undoAction() {
			if(_isinternal)
				((DestinationSettingsTableForIAM) _tablePanel).clearTableData();
			else if (_isSecurity)
				((SecurityTemplatePolicyTable) _tablePanel).clearTableData();
			else
				((DestinationSettingsTable) _tablePanel).clearTableData();
		
			_valueAlreadySet = false;
			_controlInitialized = false;
		}
	}

	/**
	 * Edit/Hide toggle for the embedded instance-settings table. Existing, added and edited rows
	 * are all sent as "add" records.
	 */
	class InstanceSettingControl extends Control implements ActionListener {

		JToggleButton _toggleButton = new JToggleButton();

		PolicyNode _node;

		boolean _valueAlreadySet;

		boolean _controlInitialized;

		InstanceSettingControl(PolicyNode node) {
			_toggleButton.addActionListener(this);
			_toggleButton.setText(_labels.getString("Edit"));
			setPreferredSize(new Dimension(123, 26));
			setMinimumSize(new Dimension(123, 26));
			add(_toggleButton);
			((InstanceSettingsTable)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}

		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {
		}

		public void actionPerformed(ActionEvent ae) {
			if (_toggleButton.isSelected()) {
				addTable();
				_toggleButton.setText(_labels.getString("Hide"));
			} else {
				removeTable();
				_toggleButton.setText(_labels.getString("Edit"));
			}
			SwingUtilities.invokeLater(new Runnable(){
                public void run() 
                {
                    _model.reload(PolicyNode.this.getParent());
                }});
		}

		public Element getCurrentValue() {
			ListElem current = new ListElem();
			MapElem currentlyAdded;
			if (_tablePanel != null) {
				Vector existingData = ((InstanceSettingsTable)_tablePanel).getExistingData();

				for (int i = 0; existingData != null && i < existingData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) existingData
							.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded.addChild("operation", new StringElem("add"));
					current.add(currentlyAdded);
				}

				// we will add all the records in the Added data into the
				// command.xml file in the form lines
				// as <setting id=x> <map operation="add"> ... ....</map>
				// <map operation="add"> ... ....</map> ...
				Vector addedData = ((InstanceSettingsTable)_tablePanel).getAddedData();
				for (int i = 0; addedData != null && i < addedData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded
							.addChild("value", (MapElem) addedData.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded.addChild("operation", new StringElem("add"));
					current.add(currentlyAdded);
				}

				// edited records are also sent with the "add" operation
				Vector editedData = ((InstanceSettingsTable)_tablePanel).getEditedData();
				for (int i = 0; editedData != null && i < editedData.size(); i++) {
					currentlyAdded = new MapElem();
					currentlyAdded.addChild("value", (MapElem) editedData
							.elementAt(i));
					currentlyAdded.addChild("setting",
							new StringElem(_id));
					currentlyAdded.addChild("operation", new StringElem("add"));
					current.add(currentlyAdded);
				}
			}
			return (Element) current;
		}

		/**
		 * Any call that does not load rows clears the table, and that includes a repeat call while
		 * rows are already loaded. Repeated calls therefore alternate between loading and
		 * clearing: the first loads, the second clears, the third loads again.
		 */
		public void setCurrentValue(Element value) {
			Element tempValue;
			Vector tempVec = new Vector(10);
			if ((value != null) && (!_valueAlreadySet)) {
				Enumeration children = value.getChildren();
		
				while (children.hasMoreElements()) {
					tempValue = (Element) children.nextElement();
					if (tempValue.hasChild("value"))
						tempVec.addElement((MapElem) tempValue.getChild("value"));
					else
						tempVec.addElement(tempValue);
				}
		
				if (tempVec.size() > 0) {
					_controlInitialized = true;
					_valueAlreadySet = true;
					((InstanceSettingsTable)_tablePanel).setTableData(tempVec);				
				}
			} else
				undoAction();
		}

		public boolean isInitialized() {
			return _controlInitialized;
		}

		/**
		 * Resets both flags, so the item listener's initialization check applies again after a
		 * clear.
		 */
		public void undoAction() {
			((InstanceSettingsTable)_tablePanel).clearTableData();
			_valueAlreadySet = false;
			_controlInitialized = false;
		}
	}
	
	/**Backup passwords***/ 
	class BackupPasswordControl extends Control{
		PolicyNode _node;
		boolean _valueAlreadySet;
		boolean _controlInitialized;
		
		/**
		 * The panel goes into the next column and stays visible, with no toggle.
		 */
		BackupPasswordControl(PolicyNode node){
			addBackupPasswordPanel();
			((BackupPasswordPolicyPanel)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}
		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {}
		
		/**
		 * Returns the panel's map as is, or null if there is no panel.
		 */
		public Element getCurrentValue(){
			MapElem backupPasswordElem = null;
			if(_tablePanel != null) {
				backupPasswordElem = ((BackupPasswordPolicyPanel)_tablePanel).retrieveCurrentData();
			}
			return backupPasswordElem;
		}
		
		/**
		 * Loads only a non-empty value, and only once.
		 */
		public void setCurrentValue(Element value) {
			if ((value != null) && (value.getNumChildren() > 0) && (!_valueAlreadySet)) {
				_controlInitialized = true;
				_valueAlreadySet = true;
				((BackupPasswordPolicyPanel)_tablePanel).createFields(value);
			}
			// A null value clears the panel when a value has already been loaded.
			if ((value == null) && _valueAlreadySet)
				undoAction();
			// Any call that leaves the control uninitialized, such as null or an empty map before
			// the first load, also clears the panel. Once initialized, the flag is never reset,
			// because undoAction keeps it.
			if (!_controlInitialized)
				undoAction();
		}

		public boolean isInitialized() {
			return _controlInitialized;
		}

		public void undoAction() {
			((BackupPasswordPolicyPanel)_tablePanel).clearData();
			_valueAlreadySet = false;
		}
	}
	
	class DefaultCpiControl extends Control{
		PolicyNode _node;
		boolean _valueAlreadySet;
		boolean _controlInitialized;
		
		/**
		 * The CPI panel goes into the next column of the row.
		 */
		DefaultCpiControl(PolicyNode node){
			addCPIPanel();
			((DefaultCPIDevicePolicyPanel)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}
		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {}
		
		/**
		 * Wraps the panel's text in a StringElem. getSettings later reads it with intValue for the
		 * range check.
		 */
		public Element getCurrentValue(){
			String cpi = null;
			if(_tablePanel != null) {
				cpi = ((DefaultCPIDevicePolicyPanel)_tablePanel).retrieveCurrentData();
			}
			return new StringElem(cpi);
		}
		
		/**
		 * The integer value of the element is passed to the panel. A null value clears the panel
		 * only after something was loaded.
		 */
		public void setCurrentValue(Element value) {
			if ((value != null) && (!_valueAlreadySet)) {
				_controlInitialized = true;
				_valueAlreadySet = true;
				((DefaultCPIDevicePolicyPanel)_tablePanel).createFields(value.intValue());
			}
			if (((value == null)) && _valueAlreadySet){
				undoAction();
			}						
		}

		public boolean isInitialized() {
			return _controlInitialized;
		}

		public void undoAction() {
			((DefaultCPIDevicePolicyPanel)_tablePanel).clearCpiData();
			_valueAlreadySet = false;
		}
	}
	
	class InstallAuthkeyControl extends Control{
		PolicyNode _node;
		boolean _valueAlreadySet;
		boolean _controlInitialized;
		
		InstallAuthkeyControl(PolicyNode node){
			addAuthKeyPanel();			
			((InstallAuthKeyPolicyPanel)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}
		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {}
		
		/**
		 * Wraps whatever text the panel returns, which may be null, in a StringElem.
		 */
		public Element getCurrentValue(){
			String authkey = null;
			if(_tablePanel != null) {
				authkey = ((InstallAuthKeyPolicyPanel)_tablePanel).getData();
			}
			return new StringElem(authkey);
		}
		
		/**
		 * A null value never clears this panel here; only undoAction does, as called by
		 * updateSettings.
		 */
		public void setCurrentValue(Element value) {
			if ((value != null) && (!_valueAlreadySet)) {
				_controlInitialized = true;
				_valueAlreadySet = true;
				((InstallAuthKeyPolicyPanel)_tablePanel).createFields(value);
			}
		}

		public boolean isInitialized() {
			return _controlInitialized;
		}

		public void undoAction() {
			((InstallAuthKeyPolicyPanel)_tablePanel).clearAuthKeySettings();
			_valueAlreadySet = false;
		}
	}
	
	class SNFConfigControl extends Control{
		PolicyNode _node;
		boolean _valueAlreadySet;
		boolean _controlInitialized;
		
		SNFConfigControl(PolicyNode node){
			// The panel is added with the shared constraints unchanged, which puts it in the
			// label's column (gridx 1) of the first row.
			addConfigSNF();
			((SNFConfig)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}
		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {}
		
		public Element getCurrentValue(){
			String config = null;
			if(_tablePanel != null) {
				config = ((SNFConfig)_tablePanel).retrieveCurrentData();
			}
			return new StringElem(config);
		}
		
		/**
		 * Loads once; any null value clears the panel, whether or not something was loaded.
		 */
		public void setCurrentValue(Element value) {
			if ((value != null) && (!_valueAlreadySet)) {
				_controlInitialized = true;
				_valueAlreadySet = true;
				((SNFConfig)_tablePanel).createFields(value);
			}
			if ((value == null)) {
				undoAction();
			}						
		}

		public boolean isInitialized() {
			return _controlInitialized;
		}

		public void undoAction() {
			((SNFConfig)_tablePanel).clearSNFConfigSettings();
			_valueAlreadySet = false;
		}
	}


	class IconAndFilesControl extends Control {
        private static final long serialVersionUID = 1259856339402302325L;
		
		PolicyNode _node;
		boolean _valueAlreadySet;
		boolean _controlInitialized;

		IconAndFilesControl(PolicyNode node) {			
			addIconAndFilesPanel();
			((IconAndFilesPanel)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}
		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {}
		
		/**
		 * Returns the panel's element directly, or null when there is no panel.
		 */
		public Element getCurrentValue(){
			Element settings = null;
			if(_tablePanel != null) {
				settings = ((IconAndFilesPanel)_tablePanel).retrieveCurrentData();
			}
			return settings;
		}
		
		public void setCurrentValue(Element value) {
			if ((value != null) && (!_valueAlreadySet)) {
				_controlInitialized = true;
				_valueAlreadySet = true;
				((IconAndFilesPanel)_tablePanel).createFields(value);
			}
			if ((value == null)) {
				undoAction();
			}						
		}

		public boolean isInitialized() {
			return _controlInitialized;
		}

		public void undoAction() {
			((IconAndFilesPanel)_tablePanel).clearIconAndFileData();
			_valueAlreadySet = false;
		}
	}
	
	
	class ApplicationStateControl extends Control{
		PolicyNode _node;
		boolean _valueAlreadySet;
		boolean _controlInitialized;
		
		ApplicationStateControl(PolicyNode node){
			addApplicationState();
			((ApplicationState)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}
		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {}
		
		/**
		 * Turns the panel's integer into decimal text; for example, 1 becomes "1".
		 */
		public Element getCurrentValue(){
			String applicationState = null;
			if(_tablePanel != null) {
				applicationState = Integer.toString(((ApplicationState)_tablePanel).retrieveCurrentData());
			}
			return new StringElem(applicationState);
		}
		
		/**
		 * Reads the incoming element as an integer for the panel. Null always clears the panel.
		 */
		public void setCurrentValue(Element value) {
			if ((value != null) && (!_valueAlreadySet)) {
				_controlInitialized = true;
				_valueAlreadySet = true;
				((ApplicationState)_tablePanel).createFields(value.intValue());
			}
			if ((value == null)) {
				undoAction();
			}	
		}

		public boolean isInitialized() {
			return _controlInitialized;
		}

		public void undoAction() {
			((ApplicationState)_tablePanel).clearApplicationState();
			_valueAlreadySet = false;
		}
	}


	class CustomTimeZoneDstControl extends Control{
		PolicyNode _node;
		boolean _valueAlreadySet;
		boolean _controlInitialized;
		
		CustomTimeZoneDstControl(PolicyNode node){
			addCustomTimeZoneDst();
			((CustomTimeZoneDSTPanel)_tablePanel).addCompositeSettingsListener(PolicyNode.this);
		}
		public void getUpdatedSettings(Hashtable defaultSettings, HashMap args) {}
		
		/**
		 * Has a side effect: when the panel returns null, both flags are reset, so the selected
		 * policy becomes incomplete and the next setCurrentValue can load again. getSettings calls
		 * this on every pass.
		 */
		public Element getCurrentValue(){
			Element customTimeZoneDst = null;
			if(_tablePanel != null) {
				customTimeZoneDst = ((CustomTimeZoneDSTPanel)_tablePanel).retrieveCurrentData();				
			}
			if(customTimeZoneDst == null) {
				_controlInitialized = false;
				_valueAlreadySet = false;
			}
			return customTimeZoneDst;
		}
		
		public void setCurrentValue(Element value) {
			if ((value != null) && (!_valueAlreadySet)) {
				_controlInitialized = true;
				_valueAlreadySet = true;
				((CustomTimeZoneDSTPanel)_tablePanel).createFields(value);
			}
			if ((value == null)) {
				undoAction();
			}	
		}

		public boolean isInitialized() {
			return _controlInitialized;
		}

		public void undoAction() {
			((CustomTimeZoneDSTPanel)_tablePanel).clearCustomTimeZone();
			_valueAlreadySet = false;
		}
	}
	
// implementation of class Node
	/** Returns true if the policy is selected. **/
		protected boolean checkSelections() {
			return _checkBox.isSelected(); // true only if selected
		} // end checkSelections

	/** Deselects the policy and clears its value. **/
		protected void clearSettings() {
			// Does nothing for an unselected policy. _currentValue is kept, so selecting the
			// policy again restores the last value.
			if(_checkBox.isSelected()) {

				_checkBox.setSelected(false);
				// The control is detached while it is cleared. Otherwise any event it raises would
				// reach actionPerformed, which selects the checkbox again.
				_control.removeListener(this);
				_control.setCurrentValue(null);
				_control.addListener(this);
				_label.setIcon(null);
				((Node) _model.getRoot()).isComplete();
				_listener.actionPerformed(new ActionEvent(
				this, ActionEvent.ACTION_PERFORMED, ""));
				// Repaints this row in the tree after its state has changed.
				_model.nodeChanged(this);
			} // end if
		} // end clearSettings

	/** Returns the preferred size of the label, with some extra height. **/
		protected Dimension getLabelPreferredSize() {
			// Adds 6 pixels of height; for example, a 120x16 label reports 120x22.
			return new Dimension(_label.getPreferredSize().width,
								 _label.getPreferredSize().height + 6);
		} // end getLabelPreferredSize

	/** Returns the component used to view the node. If the model is in error then the label is
	  * rendered with a red background regardless of the selection and focus settings.
	 **/
		protected JComponent getRenderer(boolean selected, boolean focus) {
			// Error colouring wins over selection, so a node in error stays red even when it is
			// selected.
			if(_isInError) {
				_label.setBackground(Color.red);
				_label.setForeground(Color.white);
			} else {
				_label.setBackground(
					UIManager.getColor(
						selected? "Tree.selectionBackground" : "Tree.textBackground"));
				_label.setForeground(
					UIManager.getColor(
						selected? "Tree.selectionForeground" : "Tree.textForeground"));
			} // end if/else
			return _renderer;
		} // end getRenderer

	/** Marks whether the model is in error. **/
		public void setError(boolean isInError) {
			_isInError = isInError;
		} // end setError

	/** Adds the value of this policy to the given map when the policy is selected. **/
		protected void getSettings(MapElem data) {
			// Check that the default CPI lies between 1280 and 7680
			if(_control instanceof DefaultCpiControl 
					&& _control.isInitialized()) {
				// 1536*5 is 7680. A value of 8000 shows the high warning, 1000 shows the low
				// warning, and 2000 is accepted and stored. After a warning the method returns
				// early, so nothing is added to data for this policy. The dialog has no parent
				// component.
				if (_control.getCurrentValue().intValue() > 1536*5) {
					JOptionPane.showMessageDialog(null, _labels.getString("DefaultCPIHighValueWarning"),  _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
					isComplete();
					return;
				} else if (_control.getCurrentValue().intValue() < 1280) {
					JOptionPane.showMessageDialog(null, _labels.getString("DefaultCPILowValueWarning"),  _labels.getString("Error"), JOptionPane.WARNING_MESSAGE);
					isComplete();
					return;
				} else {
					_currentValue = _control.getCurrentValue();
				}
			}
			// These panel controls hand over their value only once initialized. CompositeControl
			// and the schedule control are not listed, so for them getSettings relies on the value
			// actionPerformed already stored.
			if((_control instanceof permitCompositeControl ||
					_control instanceof BackupPasswordControl ||
					_control instanceof InstanceSettingControl ||
					_control instanceof IconAndFilesControl ||
					_control instanceof ApplicationStateControl ||
					_control instanceof SNFConfigControl ||
					_control instanceof InstallAuthkeyControl ||
					_control instanceof MacroCompositeControl) && _control.isInitialized()) 
				_currentValue = _control.getCurrentValue(); // extract current value

			// Copied on every call, so a null result from the DST panel leaves the policy out of
			// the output.
			if(_control instanceof CustomTimeZoneDstControl) 
				_currentValue = _control.getCurrentValue(); // extract current value

			// if the policy is selected then add its value to the structure
			if((_checkBox.isSelected()) && (_currentValue != null)){				
				// The value is stored under this node's id in the caller's map.
				data.addChild(_id, _currentValue);
			} // end if
		} // end getSettings

	/** Returns true if the checkbox is not selected or the control is initialized. **/
		protected boolean isComplete() {

		    // Every inner control's isInitialized returns its own _controlInitialized, so each
		    // branch computes the same rule: complete when unselected or initialized. Example:
		    // selected with an uninitialized control gives false and the warning icon; unselected
		    // always gives true.
		    boolean loadCompositePanelComplete = true;
			if((_control instanceof CompositeControl) )
			{
                loadCompositePanelComplete = (((CompositeControl) _control)._controlInitialized || 
                        !_checkBox.isSelected());
           	}
			if((_control instanceof CompositeControlForScheduleTable) )
			{
                loadCompositePanelComplete = (((CompositeControlForScheduleTable) _control)._controlInitialized || 
                        !_checkBox.isSelected());
           	}

			if(_control instanceof InstanceSettingControl)
			{
				loadCompositePanelComplete = (((InstanceSettingControl) _control)._controlInitialized || 
		                !_checkBox.isSelected());
			}

			if(_control instanceof permitCompositeControl){
				loadCompositePanelComplete = (((permitCompositeControl) _control)._controlInitialized || 
		                !_checkBox.isSelected());
			}

			if(_control instanceof SNFConfigControl){
				loadCompositePanelComplete = (((SNFConfigControl) _control)._controlInitialized || 
		                !_checkBox.isSelected());
			}
			if(_control instanceof InstallAuthkeyControl){
				loadCompositePanelComplete = (((InstallAuthkeyControl) _control)._controlInitialized || 
		                !_checkBox.isSelected());
			}
			if(_control instanceof ApplicationStateControl){
				loadCompositePanelComplete = (((ApplicationStateControl) _control)._controlInitialized || 
		                !_checkBox.isSelected());
			}
			if(_control instanceof IconAndFilesControl){
				loadCompositePanelComplete = (((IconAndFilesControl) _control)._controlInitialized || 
		                !_checkBox.isSelected());
			}
			if(_control instanceof DefaultCpiControl){
				loadCompositePanelComplete = (((DefaultCpiControl) _control)._controlInitialized || 
		                !_checkBox.isSelected());
			}
			if(_control instanceof BackupPasswordControl){
				loadCompositePanelComplete = (((BackupPasswordControl) _control)._controlInitialized || 
		                !_checkBox.isSelected());
		    }
			if(_control instanceof CustomTimeZoneDstControl){
                loadCompositePanelComplete = (((CustomTimeZoneDstControl) _control)._controlInitialized || 
                        !_checkBox.isSelected());
            }
			if(_control instanceof MacroCompositeControl) {
				loadCompositePanelComplete = (((MacroCompositeControl) _control)._controlInitialized ||
						!_checkBox.isSelected());
			}
			if(!(_control instanceof CompositeControl ) 
					&& !(_control instanceof CompositeControlForScheduleTable ) 
					&& !(_control instanceof InstanceSettingControl)
					&& !(_control instanceof permitCompositeControl)
					&& !(_control instanceof ApplicationStateControl)
					&& !(_control instanceof IconAndFilesControl)
					&& !(_control instanceof SNFConfigControl)
					&& !(_control instanceof InstallAuthkeyControl)
					&& !(_control instanceof DefaultCpiControl)
					&& !(_control instanceof BackupPasswordControl)
					&& !(_control instanceof CustomTimeZoneDstControl)
					&& !(_control instanceof MacroCompositeControl)) {

				loadCompositePanelComplete = !_checkBox.isSelected() || _control.isInitialized();
			}
			return loadCompositePanelComplete;
		} // end isComplete

/** Implements the default behavior: sets the current value to be the new value and resets the
	  * display and data model to reflect the new state. If _checkBox is selected then _control
	  * is set to _currentValue and the label is reformatted. If neither is selected then _control
	  * is set to null and the label is reformatted.
	 **/
	protected void onSelectionChanged() {
		// The control is detached while its value is reset. Otherwise any event it raises would
		// re-enter actionPerformed, which overwrites _currentValue and selects the checkbox.
		_control.removeListener(this);
		// Each control type is excluded by at most one of these negated tests, so every control
		// receives setCurrentValue many times in a row: a factory control 12 times and each
		// inner control 11. setCurrentValue must
		// therefore tolerate repeated identical calls; the inner controls ignore repeats through
		// _valueAlreadySet.
		if (!(_control instanceof CompositeControl ))
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		if (!(_control instanceof CompositeControlForScheduleTable ))
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		if (!(_control instanceof InstanceSettingControl))
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		if (!(_control instanceof permitCompositeControl)){
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		}
		if (!(_control instanceof InstallAuthkeyControl)){
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		}
		if (!(_control instanceof SNFConfigControl)){
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		}
		if (!(_control instanceof BackupPasswordControl)){
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		}
		if (!(_control instanceof DefaultCpiControl)){
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		}
		if (!(_control instanceof ApplicationStateControl)){
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		}
		if (!(_control instanceof IconAndFilesControl)){
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		}
		if (!(_control instanceof CustomTimeZoneDstControl)){
            _control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
        }
		if (!(_control instanceof MacroCompositeControl)) {
			_control.setCurrentValue(_checkBox.isSelected() ? _currentValue : null);
		}
        // set the icon for the label.
        // to show whether the setting is complete or not
		if(!isComplete()) {
			_label.setIcon(WARNING_ICON);
		} else {
			_label.setIcon(null);
		}
		// check to see if all the top level categories are still complete
		((Node) _model.getRoot()).isComplete();
	
		//update the model & put back the ActionListener before notifying the listener
		_control.addListener(this);
		// The listener is notified only after the control is attached again, so a reaction from
		// the listener can reach the control through the normal path.
		_listener.actionPerformed(new ActionEvent(
		this, ActionEvent.ACTION_PERFORMED, ""));
	} // end onSelectionChanged

	/** Sets the preferred and minimum size of the label. **/
		protected void setLabelPreferredSize(Dimension size) {
			// Setting both the minimum and preferred size keeps labels aligned when the caller
			// passes a common width.
			_label.setPreferredSize(size);
			_label.setMinimumSize(size);
		} // end setLabelPreferredSize

	/** Implements the default behavior: sets the current value to be the default and resets the
	  * display and model data to reflect whether or not the category is still complete. This also
	  * sets the value of the control to the default.
	 **/
		protected void setDefaults() {
		
			// Applies the default unless the policy is already selected with a current value equal
			// to the default. For example, an unselected node always gets its default.
			if(_defaultValue!=null && (!_checkBox.isSelected() || _currentValue==null || !_currentValue.equals(_defaultValue))){
				_control.setCurrentValue(_defaultValue);
				// Passing null is allowed because actionPerformed ignores its event. The call also
				// selects the checkbox and notifies the listener, so applying defaults selects the
				// policy.
				actionPerformed(null);
				_model.nodeChanged(this);
			}

		} // end setDefaults

	/** Updates the node with the value stored under the id of this policy in the given data.
	  * Any existing configuration changes are removed and replaced with that value.
	 **/
		protected void updateSettings(Element data) {
			
			// The node is selected exactly when the incoming data contains this policy id.
			boolean needToUpdate = data.hasChild(_id);

			ListElem tempArray = new ListElem();
			MapElem currentlyAdded;
			if(needToUpdate) {
				_currentValue = data.getChild(_id);

				// Lists whose children have no "value" entry are converted into
				// the form {{"value"{mapElem}}{"value"{mapElem}}...}
				if(_currentValue instanceof ListElem)
				{
				Enumeration enu;
				enu = _currentValue.getChildren();

				boolean valueChildExists = false;
				while (enu.hasMoreElements()) {
					Element tempElem = (Element) enu.nextElement();
					if (tempElem.hasChild("value"))
						valueChildExists = true;
				}
				if (!valueChildExists) { // Perform the conversions only if the
										 // "value" is not a child
										 // the general.permit has to be different from other settings
										 
					enu = _currentValue.getChildren();
					ListElem valuesList = new ListElem(); // In order to support
														  // add and edit the
														  // data in the list
														  // has to be added
														  // into one node
	
					if (_id.startsWith("general.permit")) { // we need them into one
														   // list, if it is
														   // actually a "permit"
	
						MapElem valueNode; // mapNode which will be added with
										   // Value1 as he Map for "value" node
						while (enu.hasMoreElements()) {
							// Each child is cast to MapElem, so every element of the list must be
							// a map.
							valueNode = (MapElem) enu.nextElement();
							valuesList.add(valueNode);
						}
	
						currentlyAdded = new MapElem();
						currentlyAdded.addChild("value", new ListElem()
								.add(valuesList));
						currentlyAdded.addChild("setting", new StringElem(
								_id));
						currentlyAdded.addChild("operation", new StringElem(
								"add"));
						tempArray.add(currentlyAdded);

				} else { // a plain list of MapElems: each one becomes the
						  // "value" of its own "add" record
						  
						MapElem valueNode;
						while (enu.hasMoreElements()) {
							currentlyAdded = new MapElem();
							valueNode = (MapElem) enu.nextElement();
							currentlyAdded.addChild("value", valueNode);
							currentlyAdded.addChild("setting", new StringElem(
									_id));
							currentlyAdded.addChild("operation", new StringElem(
									"add"));
							tempArray.add(currentlyAdded);
							_currentValue = tempArray;
						}
	
					}

			} // End Conversions
				
		}

		}
		 
		
		// The item listener runs (font, checkSelections), but onSelectionChanged does not, so the
		// control is loaded explicitly below.
		_checkBox.setSelected(needToUpdate);
		// The panel controls are cleared first. Their setCurrentValue ignores new data while
		// _valueAlreadySet is true, so without this step incoming data would not replace rows
		// already loaded.
		_control.removeListener(this);
		
		if (_control instanceof CompositeControl)
			((CompositeControl)_control).undoAction();
		if (_control instanceof CompositeControlForScheduleTable)
			((CompositeControlForScheduleTable)_control).undoAction();
		if (_control instanceof InstanceSettingControl)
			((InstanceSettingControl)_control).undoAction();
		if (_control instanceof permitCompositeControl)
			((permitCompositeControl)_control).undoAction();
		if (_control instanceof MacroCompositeControl)
			((MacroCompositeControl)_control).undoAction();
		if (_control instanceof BackupPasswordControl)
			((BackupPasswordControl)_control).undoAction();
		if (_control instanceof DefaultCpiControl)
			((DefaultCpiControl)_control).undoAction();
		if (_control instanceof ApplicationStateControl)
			((ApplicationStateControl)_control).undoAction();
		if (_control instanceof InstallAuthkeyControl)
			((InstallAuthkeyControl)_control).undoAction();
		if (_control instanceof SNFConfigControl)
			((SNFConfigControl)_control).undoAction();
		if (_control instanceof IconAndFilesControl)
			((IconAndFilesControl)_control).undoAction();
		if (_control instanceof CustomTimeZoneDstControl)
            ((CustomTimeZoneDstControl)_control).undoAction();

		if (  _control instanceof permitCompositeControl || _control instanceof InstanceSettingControl ) {
			try{
				// When the policy is absent the control receives null and clears. A failure is
				// logged, and the listener is attached again either way so the node keeps
				// receiving edits.
				_control.setCurrentValue(needToUpdate ? _currentValue : null);
				_control.addListener(this);
				
			} catch(Exception e) {
				log.error("updateSettings(data = " + data + ")", e);
				_control.addListener(this);
			}
		} else {
			try {
				_control.setCurrentValue(needToUpdate ? _currentValue : null);
				_control.addListener(this);
			} catch(Exception e) {
				log.error("updateSettings(data = " + data + ")", e);
				_control.addListener(this);
			}
		}
		// Repaints the row with its new selection and value.
		_model.nodeChanged(this);
	} // end updateSettings
	
	
	
// protected methods
	protected void addTable() {
		// Places the table on a new row under the controls, spanning three columns. gridy rises on
		// every call, so each time the table is shown it goes one row lower: first at row 1, after
		// hiding and showing again at row 2.
		gbc.weightx = 2;
		gbc.weighty = 1;
		gbc.gridheight = 2;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy ++;
		InnerScrollPane scrollPane = new InnerScrollPane(_tablePanel, true);
		scrollPane.setBorder(
						BorderFactory.createLineBorder(java.awt.Color.black));
		scrollPane.getViewport().setBackground(Color.white);
		_renderer.add(_tablePanel, gbc);
	}
		
	/**
	 * Revalidating lets the row lay out again without the table. The callers reload the tree node
	 * afterwards.
	 */
	protected void removeTable() {
		if(_tablePanel != null) {
			_renderer.remove(_tablePanel);
			_renderer.revalidate();
		}
	}
	
	/**
	 * Uses the id passed in, not the node's own field. Failures while detaching the control and
	 * emptying the row are ignored, so the panel unregistration below still runs.
	 */
	protected void removeListeners(String _id) {
		try{
		_control.removeListener(this);
		_control.removeAll();
		_renderer.removeAll();
		} catch(Exception e) {}
		if (_tablePanel != null)
		{
			// The panel listener is chosen from the id by prefix or exact match. Ids not listed
			// here keep their registration on the panel.
			if (_id.startsWith("general.permit."))
			((PermitSettingsTable)_tablePanel).removeCompositeSettingsListener(this); 
		else if (_id.startsWith("ipds.emulation.defaultCpi"))
			((DefaultCPIDevicePolicyPanel)_tablePanel).removeCompositeSettingsListener(this);
		else if (_id.startsWith("mfp.destinations"))
			((DestinationSettingsTable)_tablePanel).removeCompositeSettingsListener(this);
		else if (_id.equals("security.advancedSecurity.securityTemplate") ||
				_id.equals("security.advancedSecurity.buildingBlock.LDAPConfiguration") ||
				_id.equals("security.advancedSecurity.buildingBlock.LDAPGSSAPIConfiguration") ||
				_id.equals("security.advancedSecurity.buildingBlock.pin") ||
				_id.equals("security.advancedSecurity.buildingBlock.password") ||
				_id.equals("security.advancedSecurity.buildingBlockinternalAccount"))
			((SecurityTemplatePolicyTable)_tablePanel).removeCompositeSettingsListener(this);
		else if (_id.equals("security.basicSecurity.internalacc.internalaccount"))
			((DestinationSettingsTableForIAM)_tablePanel).removeCompositeSettingsListener(this);
		else if (_id.equals("fax.faxHoldingSchedule.fhs"))
			((FaxHoldingScheduleSettingsTable)_tablePanel).removeCompositeSettingsListener(this);
		else if (_id.equals("network.powerSaverSchedule.pss"))
			((PowerSaverScheduleSettingsTable)_tablePanel).removeCompositeSettingsListener(this);
		else if (_id.equals("configure258x_259x.configure258x259x.macro"))
			((DestinationSettingsMacroTable)_tablePanel).removeCompositeSettingsListener(this);
		else if (_id.equals("installAuthKeySetup.installauthkey"))
			((InstallAuthKeyPolicyPanel)_tablePanel).removeCompositeSettingsListener(this);
		}
	}
	
	protected void addCPIPanel()
	{
		// Called from the DefaultCpi control constructor while gridx is 1, so the panel lands in
		// column 2 and the control in column 3.
		gbc.gridx ++;
		_renderer.add(_tablePanel, gbc);
	}
	
	protected void addBackupPasswordPanel()
	{
		// Moves to the column after the label, so the control itself lands one column further
		// right.
		gbc.gridx ++;
		_renderer.add(_tablePanel,gbc);
	}
	
	protected void addConfigSNF(){
		_renderer.add(_tablePanel, gbc);
	}
	
	protected void addAuthKeyPanel()
	{
		// Same column step as the other side panels: the panel takes column 2 and the control
		// column 3.
		gbc.gridx ++;
		_renderer.add(_tablePanel, gbc);
	}
	
	protected void addIconAndFilesPanel()
	{
		// The panel goes just right of the label column, pushing the control one column further
		// right.
		gbc.gridx ++;		
		_renderer.add(_tablePanel, gbc);
	}
	
	protected void addApplicationState()
	{
		// Moves down to row 1 at column 1. The control is then added at column 2 of row 1, and
		// later table rows start below it.
		gbc.gridy ++;		
		_renderer.add(_tablePanel, gbc);
	}

	protected void addCustomTimeZoneDst() {
		// Sets the column to 2 regardless of earlier steps; the control then follows in column 3.
		gbc.gridx = 2;		
		_renderer.add(_tablePanel, gbc);
	}

}// end class PolicyNode

// end file PolicyNode.java
