/*
 * Builds a settings dialog for one embedded solution id on one or more target devices, then writes
 * the edited values back through the conduit. The constructor calls createData, which parses the
 * selected solution entry, probes the targets' framework version and fetches either the fixed URL
 * and site-code settings of the "ldas" solution or a descriptor list for any other solution.
 * buildPanel then lays out one row per descriptor. Edits set change flags on LesfComponent,
 * LesfFilePanel and InstanceSettingsTable rows, and applyAction gathers the changed values (or,
 * for "ldas", the URL, site code and icons), calls setSettings and setInstanceSettings on the
 * "leap" service and reports each target's result through showMessage before closing. The
 * _isValidated flag, shared with the file rows, keeps the dialog open when a chosen file cannot be
 * read.
 */
package com.dranotia.clientui.device.printserver.embedded;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.CommandRefactoringFactory;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.IndicatorLight;
import com.dranotia.util.LabelResource;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ElementIterator;
import core.HiddenStringElem;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.StringElem;
import core.TerminalElem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Instances cast their owning panel to SolutionsManagementSettings to read _target,
 * _singleSelection and the _conf control, so the panel passed in must be of that type.
 */
public class ConfigureEmbeddedSolutions extends AbstractDialog
{
    private static final long serialVersionUID = 25193461719242093L;
    /**
     * True when the solution id is "ldas". createData sets it, and buildPanel, addDocListener and
     * applyAction read it to choose between the fixed URL and password form and the
     * descriptor-driven rows.
     */
    private boolean _nativeSolution = false;
    /**
     * Green while both password fields hold equal text and red otherwise; it is only placed on the
     * panel in the "ldas" layout.
     */
    private IndicatorLight _light = new IndicatorLight (Color.green);
    MVPLabel _label;
    CommandRefactoringFactory _refactoringFactory = new CommandRefactoringFactory();
    private JTextField _pharosURL = new JTextField (25);
    LabelResource _labels;
    private JPasswordField _pharosPwd1 = new JPasswordField (25);
    /**
     * Cleared when a file row cannot read its file during applyAction; while false, applyAction
     * sends nothing and leaves the dialog open. A successful read or emptying a file field sets it
     * back to true.
     */
    private boolean _isValidated = true;
    private JPasswordField _pharosPwd2 = new JPasswordField (25);
    private Element _ldasElem;
    /**
     * Icon and text objects are copied from the factoryDefault of the "ldas" settings and sent
     * back unchanged. Each stays null, and is left out of the request, when the device does not
     * report it.
     */
    private Object _downIcon;
    private Object _upIcon;
    private Object _rlsIcTxt; 

    /**
     * Shown in both password fields when the device reports a saved site code, so the two fields
     * match and the stored value is not displayed.
     */
    private static String PASSWORD_PLACEHOLDER = "!@#$%!@#$%";
    
    /**
     * Entries of the form id&&version; createData keeps the id and version of the last entry.
     */
    private ListElem selectedSolns;
    /**
     * Request map for the "ldas" solution, filled by applyAction with url, sitecode and whichever
     * icons were loaded.
     */
    private MapElem _nativeSolutionSettingsMap = new MapElem();
    /**
     * Set by getInstanceSettingList when a table row reports changes. applyAction tests it
     * afterwards to decide whether to call setInstanceSettings, so the instance list must be
     * gathered first.
     */
    private boolean isTableModified = false;

	/**
	 * Labels for the chosen language, keyed by setting name; showMessage uses it to name a setting
	 * the device rejected.
	 */
	MapElem _labelMap = new MapElem();
    
    /**
     * Setting descriptors produced by createData, one per dialog row; its size is passed to
     * buildGUI and buildPanel iterates it.
     */
    ListElem _settingsList = new ListElem();

    /**
     * Holds every row component; getSettingList, getInstanceSettingList and removeDocListener scan
     * its direct children by type.
     */
    private JPanel _lesfPanel;
    private String _version;
    private String _solutionId;
    private String _applicationName = "";
    ControlFactory _factory;
    /**
     * Target device ids joined by semicolons, copied from the panel. It is split into a list for
     * setSettings but sent whole to getSettings.
     */
    String _target;
    
    /**
     * Language and country from the JVM's user.language and user.country properties; they are sent
     * to version 2 or later frameworks and pick the label language.
     */
    private String _sysLang = System.getProperty("user.language");
    private String _sysContry = System.getProperty("user.country");
    
    /**
     * First framework version reported as 2 or above, otherwise whatever the last successful probe
     * returned; null until createData probes.
     */
    private Element _frameworkVersion;

    /**
     * Uses a new ControlFactory; the second constructor accepts another factory for the setting
     * controls.
     */
    public ConfigureEmbeddedSolutions (OutputConduit aConduit, MVPanel aMPanel, Dimension aDimension, ListElem solns)
    {
        this(aConduit, aMPanel, aDimension, solns, new ControlFactory());
    }

    public ConfigureEmbeddedSolutions (OutputConduit aConduit, MVPanel aMPanel, Dimension aDimension, ListElem settingData, ControlFactory factory)
    {
        super (aConduit, aMPanel, aDimension);
        
        _factory = factory;
        selectedSolns = settingData;
        _target = ((SolutionsManagementSettings)_panel)._target;
        _labels = VisualProxy._labels;
       
        // createData must run before buildGUI and addDocListener because it sets _nativeSolution,
        // _version, _applicationName and _settingsList, which buildPanel and addDocListener read.
        _settingsList = createData();
  
        buildGUI(_settingsList.getNumChildren());
        
        // The dialog closes on a successful apply, so the apply button is relabelled "Ok"; a
        // mnemonic index of -1 shows no underlined letter on either button.
        _applyButton.setLabel( "Ok" );
        _applyButton.setDisplayedMnemonicIndex(-1);
        _cancelButton.setDisplayedMnemonicIndex(-1);
        addDocListener( );
    }
    
    @Override
    public void setDialogTitle() {
        setTitle( _labels.getString( "ConfigureDranotiaEmbeddedSolutions" ) );
    }

    /**
     * Re-enables the panel's _conf control; applyAction does the same after a successful apply.
     */
    @Override
    public void onDialogClose() {
        ((SolutionsManagementSettings)_panel)._conf.setEnabled (true);
    }

    /**
     * Runs on every edit of the URL or either password field once addDocListener has registered
     * them. Equal passwords, including two empty fields, turn the light green and enable apply;
     * "abc" against "ab" turns it red and disables apply.
     */
    public void changedUpdate( DocumentEvent aDocEvent )
    {
        boolean isMatch = new String( _pharosPwd1.getPassword( ) ).equals( new String (_pharosPwd2.getPassword( ) ) );
        _light.setColor( isMatch ? Color.green : Color.red );
        _applyButton.setEnabled( isMatch );
    }

    /**
     * Insertions and removals are handled like changes, so the match is checked again on each
     * keystroke.
     */
    public void insertUpdate( DocumentEvent aDocEvent )
    {
        changedUpdate( aDocEvent );
    }

    public void removeUpdate( DocumentEvent aDocEvent )
    {
        changedUpdate( aDocEvent );
    }
    
    /**
     * Lets code without a dialog instance enable the apply button.
     */
    public static void eventFromAnotherClass()
    {        
        _applyButton.setEnabled(true);        
    }
    
    /**
     * Maps row id to new value for each LesfComponent and LesfFilePanel whose isModified is true.
     * Unchanged rows are left out, so an untouched form yields an empty map and applyAction skips
     * setSettings. Reading a file row can clear _isValidated as a side effect. Any exception while
     * collecting discards the map and returns NullElem.
     */
    private Element getSettingList()
    {
        MapElem settingList = new MapElem();
        
        Component[] c = _lesfPanel.getComponents();
        LesfComponent ll = null;        
        for(int i = 0;i < c.length;i++){
            Component comp = c[i]; 
            try {        
                if(comp instanceof LesfComponent){
                    if(((LesfComponent) comp).isModified()){
                        ll = (LesfComponent) comp;  
                        settingList.addChild(ll.getId(), ll.getCurrentValue());             
                    }
                }
                else if(comp instanceof LesfFilePanel){
                    if(((LesfFilePanel) comp).isModified()){
                        LesfFilePanel fp = (LesfFilePanel) comp; 
                        settingList.addChild(fp.getId(), fp.getCurrentValue());
                    }
                }
            } catch (Exception e) {
                return NullElem.getInstance();
            }
        }      
        return settingList;
    }

    /**
     * Turns the modified InstanceSettingsTable into one list of row maps: added rows first, then
     * edited rows, then existing rows, each with its "index" entry removed before sending. If
     * several tables were modified, only the last one's list is returned; with none, the result is
     * an empty list. Any exception returns NullElem.
     */
    private Element getInstanceSettingList() {
        ListElem settingList = new ListElem();
        Component[] c = _lesfPanel.getComponents();
        InstanceSettingsTable ll = null;

        for (int i = 0; i < c.length; i++) {
            Component comp = c[i];
            try {
                if (comp instanceof InstanceSettingsTable) {
                    if (((InstanceSettingsTable) comp).isModified()) {
                        // Recorded here because applyAction runs this method before testing the
                        // flag to decide on setInstanceSettings.
                        isTableModified = true;
                        ll = (InstanceSettingsTable) comp;
                        ListElem currentValue = new ListElem();
                        Vector addedList = ll.getAddedData();
                        Vector modifiedList = ll.getEditedData();
                        Vector existingList = ll.getExistingData();
                        if (!addedList.isEmpty()) {
                            for (java.util.Iterator i2 = addedList.iterator(); i2.hasNext();) {
                               	MapElem ae = (MapElem)i2.next();
                               	// The index key is removed from the map object the table returned,
                               	// not from a copy made here.
                               	if(ae.hasChild("index")){
                               		ae.removeChild("index");
                               	}
                                currentValue.add(ae);
                            }
                        }
                        if (!modifiedList.isEmpty()) {
                            for (java.util.Iterator i2 = modifiedList.iterator(); i2.hasNext();) {
                                MapElem me = (MapElem)i2.next();
                                if(me.hasChild("index")){
                                	me.removeChild("index");
                           	}
                                currentValue.add(me);
                            }
                        }
                        if (!existingList.isEmpty()) {
                            for (java.util.Iterator i2 = existingList.iterator(); i2.hasNext();) {
                                MapElem ee = (MapElem)i2.next();
                                if(ee.hasChild("index")){
                                	ee.removeChild("index");
                           	}
                                currentValue.add(ee);
                            }
                        }
                        settingList = currentValue;
                    }
                }
            } catch (Exception e) {
                return NullElem.getInstance();
            }
        }

        return settingList;
    }

    /**
     * Builds a two-item request of the form [solution id, values] and sends it only if
     * _isValidated still holds after the values were gathered. The native form always sends its
     * URL and site code; other solutions send only changed rows, plus a separate instance request
     * when a table changed. The dialog is disposed only on the full path; an unreadable file or
     * the size-limit answer leaves it open.
     */
    protected void applyAction()
    {    	
         ListElem settings = new ListElem();
         ListElem instansSettings = new ListElem();         
         if( _nativeSolution )
         {
        	 _nativeSolutionSettingsMap.add( "url", new StringElem( _pharosURL.getText( ) ));
	         // The first password field is sent; changedUpdate disables apply whenever the two
	         // fields differ.
	         _nativeSolutionSettingsMap.add( "sitecode", new HiddenStringElem( _pharosPwd1.getText( ) ) );
	         if(_downIcon != null)
	         {		        
	           _nativeSolutionSettingsMap.add("downIcon", new ObjectElem( _downIcon ));
	         }
	         if(_upIcon != null)
	         {		        
	           _nativeSolutionSettingsMap.add("upIcon", new ObjectElem( _upIcon ));
	         }
	         if(_rlsIcTxt != null)
	         {		        
	           _nativeSolutionSettingsMap.add("rlsIcTxt", new ObjectElem( _rlsIcTxt ));
	         }
	         settings.add(new StringElem( _solutionId));
	         settings.add( _nativeSolutionSettingsMap );
         }
         else{
        	 settings.add(new StringElem( _solutionId)); 
        	 // Gathering here can clear _isValidated through a file row, and the check below
        	 // depends on that.
        	 settings.add(getSettingList());
        	 instansSettings.add(new StringElem( _solutionId)); 
        	 instansSettings.add(getInstanceSettingList());
         }
         
         if(_isValidated){      	 
         ListElem list = new ListElem();
         // A target string such as "dev1;dev2" becomes the list ["dev1", "dev2"], used in both
         // requests and by showMessage to report per target.
         StringTokenizer st = new StringTokenizer(((SolutionsManagementSettings)_panel)._target,";");
         while (st.hasMoreTokens()) {
              list.add(new StringElem(st.nextToken()));
         }
         // Child 1 is the values map. An empty map means nothing changed, so setSettings, the size
         // check and their messages are all skipped.
         if(settings.getChild(1).getNumChildren() > 0){
        	 Element response = new MapElem ();
         
         try {
        	// On failure an error event is posted and response stays an empty MapElem, so
        	// showMessage then reports nothing for any target.
        	response =	 _conduit.callMethod( "leap","setSettings",new ListElem( ).add(list).add(settings) );
         } catch (Exception ex) {
             ((SolutionsManagementSettings)_panel).eventOccurred ((SolutionsManagementSettings)_panel, new String (_labels.getString( "ErrorApplyingSettings") ), MVEventListener.EVENT_ERRORMESSAGE);
         }
         try {
             
        	 ListElem resp = null;
        	 // A non-empty answer from GetYesNo is treated as exceeding the size limit. SetYesNo
        	 // is called and the method returns before instance settings are sent or the dialog
        	 // closes. Exceptions from either rule call are ignored.
        	 resp = (ListElem) _conduit.callRule ("GetYesNo", new ListElem( ));
        	 if (( resp != null) && (resp.getNumChildren() > 0)){ 
			     
				_conduit.callRule ("SetYesNo", new ListElem( ));
				((SolutionsManagementSettings)_panel).eventOccurred ((SolutionsManagementSettings)_panel, new String ( _labels.getString( "ExceedSizeLimit") ), MVEventListener.EVENT_ERRORMESSAGE);
				return;
             }
         } catch( Exception ex ) {

         }

         showMessage(response, list);
         }
         
         // Only reached for non-native solutions, since only getInstanceSettingList sets the flag.
         if(isTableModified){
        	 Element response = new MapElem ();
                 
             try {
            	response =	 _conduit.callMethod( "leap","setInstanceSettings",new ListElem( ).add(list).add(instansSettings) );
             } catch (Exception ex) {
                 ((SolutionsManagementSettings)_panel).eventOccurred ((SolutionsManagementSettings)_panel, new String (_labels.getString( "ErrorApplyingSettings") ), MVEventListener.EVENT_ERRORMESSAGE);
             }
             showMessage(response, list); 
         }
         // Disposing and re-enabling _conf happen only when _isValidated held and no size-limit
         // answer came back.
         this.dispose();
         ((SolutionsManagementSettings)_panel)._conf.setEnabled (true);
         }         
    }

    /**
     * Posts a status or error event per target in list. Each target id is also used as the conduit
     * object for getName, and the display name it returns is appended after a colon; if that call
     * fails the name is empty. A target missing from a MapElem response gets no message, while a
     * NullElem response counts as success for every target.
     */
    private void showMessage(Element response,ListElem list) {
        Enumeration e = list.getChildren();
        while(e.hasMoreElements()){
           Element er = (Element)e.nextElement();
           String solutionName = er.stringValue();
           String name = "";
           try {
           Element element1 =	 _conduit.callMethod( solutionName,"getName",new ListElem( ) );
             name = element1.stringValue();
           } catch (Exception ex) {
           }
           if(response.hasChild(solutionName)){
        	   // The data node may be a plain value, a map whose entry "0" holds the real result,
        	   // or the result itself; temp selects the one to inspect.
        	   Element child = response.getChild(solutionName).getChild("data");
        	   Element temp;
        	   if(child instanceof TerminalElem){
        		   temp = child;
        		}
        	   else if(child.hasChild("0")){
                   temp = child.getChild("0");
               }else {
                   temp = child;
               }
        	   // Only the first entry of a map result is checked. For data {"0": {"timeout":
        	   // "Invalid Setting"}}, temp is {"timeout": ...}, the label for "timeout" is looked
        	   // up in _labelMap and the formatted invalid-setting error is posted. The
        	   // completed-status message is posted after it either way.
        	   if(temp instanceof MapElem){
        		   ElementIterator itr = temp.iterator();
        		   if(itr.hasNext()){
        			   String tempNodeName = itr.nextName();
        			   String key = "";
        			   if(_labelMap.hasChild(tempNodeName)){
        				   key = _labelMap.getChild(tempNodeName).stringValue();
        			   }
        			   if(temp.hasChild(tempNodeName)){
        				   if(temp.getChild(tempNodeName) instanceof StringElem){
        					   if(temp.getChild(tempNodeName).stringValue().equals("Invalid Setting")){
                    		   ((SolutionsManagementSettings)_panel).eventOccurred ((SolutionsManagementSettings)_panel, new String (getMessage("ErrorInvalidXData",key)+":"+name), MVEventListener.EVENT_ERRORMESSAGE);
        				   }
        			   }
        		   }
        		   }
        		   ((SolutionsManagementSettings)_panel).eventOccurred ((SolutionsManagementSettings)_panel, new String ( _labels.getString( "CompletedApplyingSettingsChanges") +":"+name), MVEventListener.EVENT_STATUSMESSAGE);
        	   }
        	   else if(temp instanceof StringElem){
        		   // String results are matched by substring; a string with none of the three
        		   // markers produces no message for that target.
        		   if(temp.stringValue().contains("SOLUTION_NOT_FOUND")){
           		   ((SolutionsManagementSettings)_panel).eventOccurred ((SolutionsManagementSettings)_panel, new String (_labels.getString( "ErrorSolutionNotInstalled")+":"+name), MVEventListener.EVENT_ERRORMESSAGE);
        	   }else if(temp.stringValue().contains("ValueConversionException")){
        		   ((SolutionsManagementSettings)_panel).eventOccurred ((SolutionsManagementSettings)_panel, new String (_labels.getString( "ErrorSettingsNotProper")+":"+name), MVEventListener.EVENT_ERRORMESSAGE);
        	   }else if(temp.stringValue().contains("NotSupportedException")){
        		   ((SolutionsManagementSettings)_panel).eventOccurred ((SolutionsManagementSettings)_panel, new String (_labels.getString( "ErrorSettingsNotProper")+":"+name), MVEventListener.EVENT_ERRORMESSAGE);
        	   }
        	   }   
        	   
           }
           else if(response instanceof NullElem){
               ((SolutionsManagementSettings)_panel).eventOccurred ((SolutionsManagementSettings)_panel, new String ( _labels.getString( "CompletedApplyingSettingsChanges") +":"+name), MVEventListener.EVENT_STATUSMESSAGE);
           }
        	   
        }
    }
    
    /**
     * Listeners are attached only in the "ldas" layout, where the three fields are on screen; the
     * constructor calls this after createData has set _nativeSolution.
     */
    protected void addDocListener( )
    {
        if( _nativeSolution )
        {
	    _pharosURL.getDocument( ).addDocumentListener( this );
	    _pharosPwd1.getDocument( ).addDocumentListener( this );
	    _pharosPwd2.getDocument( ).addDocumentListener( this );
        }
    }

    /**
     * Detaches from the three fields whether or not they were attached, and from any JTextField
     * that is a direct child of _lesfPanel; text fields nested inside row panels are not scanned.
     */
    protected void removeDocListener( )
    {
        _pharosURL.getDocument( ).removeDocumentListener( this );
	_pharosPwd1.getDocument( ).removeDocumentListener( this );
        _pharosPwd2.getDocument( ).removeDocumentListener( this );
        
        Component[] c = _lesfPanel.getComponents();    
        for(int i = 0;i < c.length;i++){
            Component comp = c[i]; 
            if(comp instanceof JTextField){
            	((JTextField) comp).getDocument().removeDocumentListener( this );
            }                
        }  
    }
    
    /**
     * Reads the solution id and version, probes the framework version, then either fetches the
     * "ldas" form values or builds one descriptor per row for other solutions. Any exception is
     * printed and the list built so far is returned, so the dialog then shows fewer rows or the
     * no-settings label.
     */
    private ListElem createData() {
        ListElem inputList = new ListElem();
        try {
        ElementIterator parent = selectedSolns.iterator();
        while(parent.hasNext()){
           Element slid = parent.next();
           String str = slid.stringValue();
           // An entry "abc&&1.2" gives id "abc" and version "1.2"; an entry without "&&" throws on
           // placeHolder[1] and ends createData through the outer catch.
           String[] placeHolder = str.split("&&");
           _solutionId = placeHolder[0];
           _version = placeHolder[1];
        }
        ListElem target = new ListElem();
        StringTokenizer st = new StringTokenizer(((SolutionsManagementSettings)_panel)._target,";");
        while (st.hasMoreTokens()) {
             target.add(new StringElem(st.nextToken()));
        }

        // Targets are probed in order until one reports version 2 or above; a failed probe is
        // printed and the loop moves on to the next target.
        if(_frameworkVersion == null){
	        for(int i = 0; i<target.getNumChildren();i++){
	        	try{
	        		_frameworkVersion = ESFUtil.getESFFrameworkVersion(_conduit, target.getChild(i).stringValue());
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        	if(ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion))
	        		break;
	        }
        }
        // Version 2 or later frameworks also receive the language and country before the solution
        // id; both forms pass _target as one unsplit string.
        if(_solutionId.equalsIgnoreCase("ldas")){
             _nativeSolution = true;
             if(_frameworkVersion != null && ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion)){
            	 _ldasElem =	 _conduit.callMethod( "leap","getSettings",
            			 new ListElem().add( new StringElem(_target) ).add(new ListElem().add(new StringElem (_sysLang)).add(new StringElem (_sysContry)).add( new StringElem(  _solutionId  )) ) );
             }else{
                _ldasElem =	 _conduit.callMethod( "leap","getSettings",new ListElem( ).add( new StringElem( _target ) ).add(new ListElem().add( new StringElem(  _solutionId  ))) );
             }
             
             // A non-empty factoryDefault URL wins over userDefault; with neither, the URL field
             // stays empty.
             if(_ldasElem.getChild("data").hasChild("url")){
                 if(_ldasElem.getChild("data").getChild("url").hasChild("factoryDefault") 
                   && !_ldasElem.getChild("data").getChild("url").getChild("factoryDefault").stringValue().equals(""))
                 {
                     _pharosURL.setText( _ldasElem.getChild("data").getChild("url").getChild("factoryDefault").stringValue());		
                 }
                 else if(_ldasElem.getChild("data").getChild("url").hasChild("userDefault")){
                     _pharosURL.setText( _ldasElem.getChild("data").getChild("url").getChild("userDefault").stringValue());	        			
                 }
             }
             // Each icon entry, when present, is expected to carry a factoryDefault child.
             if(_ldasElem.getChild("data").hasChild("downIcon"))
            	 _downIcon = _ldasElem.getChild("data").getChild("downIcon").getChild("factoryDefault").objectValue();
             if(_ldasElem.getChild("data").hasChild("upIcon"))
            	 _upIcon = _ldasElem.getChild("data").getChild("upIcon").getChild("factoryDefault").objectValue();
             if(_ldasElem.getChild("data").hasChild("rlsIcTxt"))
            	 _rlsIcTxt = _ldasElem.getChild("data").getChild("rlsIcTxt").getChild("factoryDefault").objectValue();

             if(_ldasElem.getChild("data").hasChild("sitecode"))
             {
            	 // Only whether a saved site code exists is used here; its text never reaches the
            	 // password fields.
            	 boolean isPwdSavedDone = _ldasElem.getChild("data").getChild("sitecode").getChild("factoryDefault").stringValue().length() > 0;
            	 _pharosPwd1.setText ( isPwdSavedDone ? PASSWORD_PLACEHOLDER : "" );  //masked password
	    	     _pharosPwd2.setText ( isPwdSavedDone ? PASSWORD_PLACEHOLDER : "" );  //masked password
             }
       }
       else{
    	   _nativeSolution = false;
       // The descriptor list and labels come from the solution package for the selected id and
       // version, not from the target devices.
       Element _responseElem = _conduit.callMethod( "embeddedSolutions", "getSolutionSpecificSettings", new ListElem().add(new StringElem(  _solutionId  )).add(new StringElem(  _version )));
       // Labels for the user's language are used when present, otherwise the "en" set;
       // application.name becomes the panel title.
       _labelMap =  (MapElem)(_responseElem.getChild("labels").hasChild(_sysLang) ?  _responseElem.getChild("labels").getChild(_sysLang) :_responseElem.getChild("labels").getChild("en"));
       _applicationName = _labelMap.getChild("application.name").stringValue();
    	   
       ListElem settings = (ListElem) _responseElem.getChild("settings") ;
       // With one selected device, a descriptor is shown only if the device reports that setting,
       // and its userDefault becomes the row's current value. With several devices every
       // descriptor is shown without device values.
       if(((SolutionsManagementSettings)_panel)._singleSelection){
    	   /*
    	    * Start the series of calls to get solution settings and related information. 
    	    */
    	    Element deviceSettings = null;
    	    MapElem deviceSettingsMapElem = null;
    	    MapElem instanceSettings = new MapElem ();  
           try{            	   
        	   Element instanceResponse;
        	   if(_frameworkVersion != null && ESFUtil.isESFFrameworkVersion2OrAbove(_frameworkVersion)){ 
        	   deviceSettings = _conduit.callMethod("leap","getSettings",new ListElem().add( new StringElem(_target) ).add(new ListElem().add(new StringElem (_sysLang)).add(new StringElem (_sysContry)).add( new StringElem(  _solutionId  ))));
        	   deviceSettingsMapElem = (MapElem)deviceSettings.getChild("data");
        	   instanceResponse =	_conduit.callMethod( "leap","getInstanceSettings",new ListElem().add( new StringElem( _target )).add(new ListElem().add(new StringElem (_sysLang)).add(new StringElem (_sysContry)).add( new StringElem( _solutionId )) ) );  
        	   }else{
           		   deviceSettings = _conduit.callMethod("leap","getSettings",new ListElem().add( new StringElem(_target) ).add(new ListElem().add( new StringElem(  _solutionId  ))));
           		   deviceSettingsMapElem = (MapElem)deviceSettings.getChild("data");
           		   instanceResponse =	_conduit.callMethod( "leap","getInstanceSettings",new ListElem().add( new StringElem( _target ) ).add(new ListElem().add( new StringElem( _solutionId )) ) );  
        		   }
        	   instanceSettings = (MapElem)instanceResponse.getChild("data");
           }
            catch(Exception ee){
                // When any call here fails, instanceSettings stays an empty map, so the factory
                // row below gets no current value.
                System.out.println("instance settings not supported :: "+ee);
            }
            /*
             * End of the series of calls returning solution related information. 
             */
            
       if(settings.getNumChildren() > 0){
          for(int i = 0; i < settings.getNumChildren();i++){
               MapElem setting = (MapElem)settings.getChild(i);
               String settingId = ((StringElem) setting.getChild("name")).stringValue();
               if(deviceSettingsMapElem.hasChild(settingId))
               {                  
                   MapElem newSetting = (MapElem)_refactoringFactory.getSettings(setting, _labelMap).getElement();
                   Element deviceSetting = deviceSettingsMapElem.getChild(settingId);
                   
                   if(deviceSetting.hasChild("userDefault")){
                       Element curr = deviceSetting.getChild("userDefault");
                       
                       // Boolean values arrive as text and become 0 or 1, matched without regard
                       // to case: "TRUE" gives 1, "false" gives 0, and any other text passes
                       // through unchanged.
                       if(setting.getChild("type").stringValue().equals("Boolean"))
                       {
                    	   if("False".equalsIgnoreCase(curr.stringValue()))
                    		   curr = new IntegerElem(0);
                    	   else if("True".equalsIgnoreCase(curr.stringValue()))
                    		   curr = new IntegerElem(1);
                       }
                       newSetting.addChild("current", curr);
                   }
                   inputList.add(newSetting);
                   
               }
          }
          // The optional factory entry becomes one extra row describing instances; the device's
          // instancesValues, when reported, become its current value.
          if(_responseElem.hasChild("factory")){
              ListElem factorySettings = (ListElem)_responseElem.getChild("factory").getChild("factorySettings");
              StringElem factoryName = (StringElem)((MapElem)_responseElem.getChild("factory")).getChild("Name");
              MapElem newSetting = (MapElem)_refactoringFactory.getInstanceSettings(factorySettings, _labelMap, factoryName);
              if(instanceSettings.hasChild("instancesValues")){
            	  newSetting.addChild("current", instanceSettings.getChild("instancesValues"));
              }
              inputList.add(newSetting);
          }           
       }            
       } else if( !((SolutionsManagementSettings)_panel)._singleSelection && settings.getNumChildren() > 0){
           for(int i = 0; i < settings.getNumChildren();i++){
               MapElem setting = (MapElem)settings.getChild(i);                   
               MapElem newSetting = (MapElem)_refactoringFactory.getSettings(setting, _labelMap).getElement();
               // With several devices, String settings start from an empty current value and other
               // types get none.
               if(setting.getChild("type").stringValue().equals("String") ){ 
            	   newSetting.addChild("current", new StringElem(""));
               }
               inputList.add(newSetting);
           }
           if(_responseElem.hasChild("factory")){
               ListElem factorySettings = (ListElem)_responseElem.getChild("factory").getChild("factorySettings");
               StringElem factoryName = (StringElem)((MapElem)_responseElem.getChild("factory")).getChild("Name");
               MapElem newSetting = (MapElem)_refactoringFactory.getInstanceSettings(factorySettings, _labelMap, factoryName);
               inputList.add(newSetting);
           }
       }
       }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return inputList;
    }

    /*
     * Formats the label for the given key with the given argument.
     */
    private String getMessage( String key, String addString ) {
        // The label text is used as a MessageFormat pattern, so a {0} placeholder in it receives
        // addString.
        return MessageFormat.format( _labels.getString( key ), addString );
    }

    @Override
    protected JPanel buildPanel()
    {
        _lesfPanel = new JPanel( );
        _lesfPanel.setLayout( new GridBagLayout( ) );
        _lesfPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 0, 0 ) );
        _lesfPanel.setBackground( Color.white);        
        
        GridBagConstraints gbc = new GridBagConstraints( );
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;
        gbc.weighty = 1;
        
        // The "ldas" form has three rows (URL, password, confirmation), with the indicator light
        // in column 2 of the last row taking the spare width.
        if (_nativeSolution) {
            _lesfPanel.setBorder( BorderFactory.createTitledBorder( _labels.getString( "DranotiaDocumentAccountingSolution" ) + " " + _version) );
            MVPLabel pharosURLLabel = new MVPLabel( "PharosEDIServerURLLabel" );
            gbc.gridx = 0;
            _lesfPanel.add( pharosURLLabel, gbc );

            gbc.gridx++;
            _pharosURL.setPreferredSize( new Dimension( 135, 23 ) );
            _pharosURL.setMinimumSize( new Dimension( 135, 23 ) );
            _lesfPanel.add( _pharosURL, gbc );

            gbc.gridx = 0;
            gbc.gridy++;

            MVPLabel pharosPwdLabel = new MVPLabel( "PharosEDIServerPwdLabel" );
            _lesfPanel.add( pharosPwdLabel, gbc );
            gbc.gridx++;

            _pharosPwd1.setPreferredSize( new Dimension( 135, 23 ) );
            _pharosPwd1.setMinimumSize( new Dimension( 135, 23 ) );
            _lesfPanel.add( _pharosPwd1, gbc );
            gbc.gridx = 0;
            gbc.gridy++;

            MVPLabel confirmPwdLabel = new MVPLabel("ConfirmPasswordLabelLDAS" );
            _lesfPanel.add( confirmPwdLabel, gbc );
            gbc.gridx++;
            _pharosPwd2.setPreferredSize( new Dimension( 135, 23 ) );
             _pharosPwd2.setMinimumSize( new Dimension( 135, 23 ) );
            _lesfPanel.add( _pharosPwd2, gbc );

            gbc.gridx++;
            gbc.weightx = 1;
            gbc.weighty = 0;
            _lesfPanel.add( _light, gbc );
            }
            else{
        	_lesfPanel.setBorder( BorderFactory.createTitledBorder( _applicationName + " " + _version) );
        	if(_settingsList.getNumChildren() > 0)
 	        {
 	        	int i = 0;
           
 	        	for(; i < _settingsList.getNumChildren(); ++i)
 	        	{	            	
	            Element setting = _settingsList.getChild(i);

 	        	String labelKey = setting.getChild("name").stringValue();
                    String label = setting.getChild("label").stringValue();
                    // A CompositeEmbedded setting becomes an InstanceSettingsTable spanning both
                    // columns, with no separate label.
                    if("CompositeEmbedded".equals(setting.getChild("variableInformation").getChild("commandType").stringValue())){ 
                    	InstanceSettingsTable instanceTable = new InstanceSettingsTable( _conduit, setting,labelKey,true);
                        gbc.weightx = 0;
                        gbc.weighty = 0;
                        gbc.gridx = 0;
                        gbc.gridwidth = 2;
                        gbc.insets = new Insets( 2, 2, 2, 2  );
                        _lesfPanel.add(instanceTable, gbc);
                    }
                    else{    

	                	 _label = LESFLabel(label);
	                    // first the label
	                    gbc.anchor = GridBagConstraints.WEST;
	                    gbc.gridx = 0;
	                    gbc.gridwidth = 1;
	                    gbc.weightx = 0;
	                    gbc.weighty = 0;
	                    gbc.insets = new Insets( 2, 2, 2, 2  );
	                    _lesfPanel.add(_label, gbc);
	                    //then the associated components
	                    if("SpecialEmbeddedString".equals(setting.getChild("variableInformation").getChild("commandType").stringValue())) 	            	
	                    {
	                    	LesfFilePanel filePanel = new LesfFilePanel(label,labelKey);	                        
	                        gbc.gridx++;
	                        gbc.gridwidth = 1;
	                        gbc.insets = new Insets( 2, 2, 2, 2  );
	                        _lesfPanel.add(filePanel, gbc);
	                        
	                    }	                   
	                    else{	                    
	                    
	                    LesfComponent component = new LesfComponent(label,labelKey,setting,_factory,_target);
	                    gbc.anchor = GridBagConstraints.WEST;	                    
                        gbc.gridx++;
	                    gbc.weightx = 1;
	                    gbc.gridwidth = 1;
	                    gbc.insets = new Insets( 2, 2, 2, 2  );
	                    _lesfPanel.add(component, gbc);
	                    }
                   }

                 gbc.weightx = 1;
 	        	 gbc.gridy++;
 	        	}
 	        }
 	        else
 	        {
 	        	// no settings
 	        	gbc.gridx = 0;
 	        	// first the description
 	        	gbc.anchor = GridBagConstraints.WEST;
                    gbc.weightx = 0;
                    gbc.weighty = 0;
 	        	// Shown instead of rows when createData produced no descriptors, including when it
 	        	// stopped on an exception.
 	        	MVPLabel descriptionLabel = new MVPLabel( "ConfigurableSettingsUnavailable" );
 	        	_lesfPanel.add( descriptionLabel, gbc );
 	        	gbc.weightx = 1;
            gbc.gridx = 0;
 	        	gbc.gridy++;
 	        }
     } 	       
   
        return _lesfPanel;
    }

    /**
     * Builds a label whose text is the given string, set through superSetText on an empty
     * MVPLabel.
     */
    private MVPLabel LESFLabel(String label) 
    { 
    	MVPLabel reference = new MVPLabel();
    	reference.superSetText( label );
    	return reference;
    }

    /**
     * Wraps one Control from the ControlFactory. The value is captured only when the control fires
     * an action; until then isModified is false and getSettingList leaves the row out. Once set,
     * the changed flag is never cleared.
     */
    class LesfComponent extends JPanel implements ActionListener  
    {
        private static final long serialVersionUID = 3474288836885407159L;
        Element _currentValue;
        private Control _control;
        String id;
        boolean isChanged=false;
        
        public LesfComponent(String label, String id,Element setting,ControlFactory factory, String target)
        {
            super (new FlowLayout());
            this.id = id;
            setBackground(Color.white); 
            // The last argument is true when several devices are selected.
            _control = factory.createVariableManagerControl( id, target, setting, !((SolutionsManagementSettings)_panel)._singleSelection	);
            _control.addListener( this );
            add (_control);
        }
        public void actionPerformed( ActionEvent e)
        {              
            _currentValue = _control.getCurrentValue( );
            isChanged =true;
            _applyButton.setEnabled(true);
        }
        protected Element getCurrentValue( ){
            return _currentValue;           
        }       
        
        protected boolean isModified(){
            return isChanged;           
        }  
        protected String getId(){
            return id;           
        }
        
    }

    /**
     * Holds a path field and a Browse button. A non-empty path marks the row changed, but the file
     * itself is read only when applyAction calls getCurrentValue.
     */
    class LesfFilePanel extends JPanel implements DocumentListener, ActionListener
    {
        private static final long serialVersionUID = 3474288836885407159L;
        Element _currentValue;
        private JTextField _fileText = new JTextField( 20 );
        String id;
        boolean isChanged = false;
        String _filePath = "";
        public LesfFilePanel( String label, String aId )
        {
            super( new GridBagLayout( ) );
            id = aId;
            setBackground(Color.white);
            
            GridBagConstraints gbc = new GridBagConstraints( );          
            
            _fileText.setEditable( true );
            _fileText.setBackground(Color.white);
            _fileText.getDocument().addDocumentListener(this);
	     gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets( 2, 2, 2, 2  );
            add( _fileText, gbc );
            
            
            gbc.gridx++;           
            MVPButton button = new MVPButton( "Browse" );
            button.addActionListener(this);
            add(button,gbc);            
        }

        public void actionPerformed( ActionEvent e )
        {
            JFileChooser chooser = new JFileChooser( );
            chooser.setDialogTitle( _labels.getString( "ChooseFile" ) );
            chooser.setApproveButtonText(_labels.getString("Add"));
            chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
            chooser.setMultiSelectionEnabled( false );

            // A chosen file of 0 bytes or of more than 131072 bytes is refused with a warning and
            // the field keeps its text. Otherwise the full path is written into the field, which
            // fires the document listener and marks the row changed.
            int value = chooser.showDialog( this, _labels.getString( "Add" ) );
            if( value == JFileChooser.APPROVE_OPTION )
            {
                File tmp = chooser.getSelectedFile( );
                if( tmp.length( ) > 0 )
                {       
                    if(tmp.length( ) > 131072L){
                    JOptionPane.showMessageDialog( this,
                    		_labels.getString( "InvalidFileLength" ),                                
                    		_labels.getString( "Error" ), JOptionPane.WARNING_MESSAGE );
                    }else{
                       String dir = chooser.getCurrentDirectory( ).getAbsolutePath( );
                       String file = chooser.getSelectedFile( ).getName( );
                       // The path is rebuilt from the chooser's current directory and the selected
                       // file's name.
                       String filePath = dir + File.separator + file;
                       _fileText.setText(filePath);                     
                    }                   
                }
                else
                {
                    JOptionPane.showMessageDialog( this,
                    		_labels.getString( "InvalidFileSize" ),                                
                    		_labels.getString( "Error" ), JOptionPane.WARNING_MESSAGE );
                }
            }
        }
        
        public void insertUpdate( DocumentEvent aDocEvent )
        {
            changedUpdate( aDocEvent );
        }

        /**
         * Emptying the field unmarks the row and resets _isValidated, so an earlier failed read no
         * longer blocks apply; apply is not disabled here.
         */
        public void changedUpdate( DocumentEvent aDocEvent )
        {
            if(_fileText.getText( ).length() > 0){
            _filePath = _fileText.getText( );           
                isChanged = true;            
                _applyButton.setEnabled(true);           
            }else{
                _isValidated = true;
                isChanged = false;
            }
        }

        public void removeUpdate( DocumentEvent aDocEvent )
        {
            changedUpdate( aDocEvent );
        }
        
        /**
         * Reads the whole file into a compressed ObjectElem and sets _isValidated. A path that is
         * not a regular file, or a file that cannot be read, clears _isValidated and shows a
         * warning, which makes applyAction keep the dialog open. A read error returns _currentValue.
         */
        protected Element getCurrentValue( ){
            // The path is whatever the field holds at apply time, whether typed or chosen through
            // Browse.
            File file = new File(_fileText.getText());
            if(file.isFile())
            {            	
	        	InputStream is = null;
				try {
					is = new FileInputStream(file);
					byte[] bytes = new byte[new Long(file.length()).intValue()];
					is.read(bytes);
					
					Element data = new ObjectElem(bytes);
					((ObjectElem) data).setCompression(true);
					_isValidated = true;
					return data;
				} catch (Exception e) {
					_isValidated = false;
					JOptionPane.showMessageDialog( this,
						_labels.getString( "InvalidFileSize" ),
						_labels.getString( "Error" ), JOptionPane.WARNING_MESSAGE );
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception ce) {
						}
					}
				}
            }
           else{
                _isValidated = false;
        		JOptionPane.showMessageDialog( this,
            		_labels.getString( "InvalidFileSize" ),                                
            		_labels.getString( "Error" ), JOptionPane.WARNING_MESSAGE );
            }
            return _currentValue;
            
        }
        
        protected boolean isModified(){
            return isChanged;           
        }  
        protected String getId(){
            return id;           
        }
    }
}
