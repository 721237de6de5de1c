/*
 * Keeps the list of computers chosen for printer queue work and reports it to the enclosing
 * wizard. A computer is added through a password dialog. dialogAboutToClose takes the typed name
 * or the list selection and skips names already listed. It then authenticates against the remote
 * winPrintQueueMgmt class and checks the major OS version. Only then does it move the name from
 * the server model into the computer model and store the login details in _loginHash. Removal
 * moves names back the other way, and after each add, remove or refresh eventOccurred sends an
 * EVENT_OPEN map upward with the computers, logins and Next/Back/Finish states.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.MVDialogListener;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.HiddenStringElem;
import core.ListElem;
import core.ObjectElem;
import core.ObjectStoreException;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ComputerPanel extends AbstractServerPanel implements MVDialogListener{
      
    /**
     * Password dialog opened by onAdd; this panel is its listener, so the decision on whether it
     * may close comes back through dialogAboutToClose.
     */
    private MVDialog _dialog;
   
   	public ComputerPanel(OutputConduit conduit, HashMap params){
        super(conduit, params);
        setPreferredSize(new Dimension(550, 375));
    }
    
    /**
     * Any String starting with "computer" (the plain refresh, "computerAdd" and "computerRemoved")
     * rebuilds the report; other strings return false and send nothing, and data must be a String
     * or the cast fails.
     */
    public boolean eventOccurred(Object source,Object data,int id){ 
        
        HashMap rData = new HashMap();
        rData.put("panel",new Integer(0));
        String event = (String)data;
             
        if (event.startsWith("computer")){
            // Next is enabled only while at least one computer is listed; with an empty model the
            // map carries null computers and logins and all three buttons off.
            if (_computerModel.getSize() > 0){
              // The model entries are copied into a new list, so later additions or removals in
              // the model don't change the list already sent.
              ArrayList computers = new ArrayList();
               for (int i=0; i< _computerModel.getSize(); i++)
                   computers.add(_computerModel.getElementAt(i));
                   
               rData.put("computers", computers);
               rData.put("login", _loginHash);
               rData.put("buttonState", getButtonState(true,false,false));                              
               return super.eventOccurred(this,rData,MVEventListener.EVENT_OPEN);
            }else{
                rData.put("computers",null);
                rData.put("login", null);
                rData.put("buttonState", getButtonState(false,false,false));
                return super.eventOccurred(this,rData,MVEventListener.EVENT_OPEN);
            }
        }
        return false;
    }
    
    public void initialize(){
    	 super.initialize();         
         // initialize and refresh both just resend the current list under the plain "computer"
         // event.
         eventOccurred(this,new String("computer"),MVEventListener.EVENT_OPEN);
    }
    
    public void refresh(){
        eventOccurred(this,new String("computer"),MVEventListener.EVENT_OPEN);
    }
    
    
    public void dialogClosing(MVDialog dialog, String label){}
    
    /**
     * Returns null after the computer has been authenticated and added, an empty Vector when the
     * name is already listed, a Vector starting with "ERROR" on a refused login or remote failure,
     * and one holding "osVersionMessage" when the major version is below 5.
     */
    public Vector dialogAboutToClose(MVDialog dialog, String actionLabel){
        
        String computerName = "";
        // Two backslash characters, prefixed to the name and later cut off with substring(2); for
        // example "srv1" becomes "\\SRV1", and remote calls and _loginHash keys get "SRV1".
        String unkownComputer = "\\\\";
        String name = _oneServer.getText().trim();
        
        // Text typed in _oneServer takes precedence over the list selection.
        if (name.length() > 0){                          
            for (int i=0; i< _computerModel.getSize(); i++){
                // The duplicate check ignores case; on a match the entry is cleared and an empty
                // Vector is returned, so nothing is added twice.
                if (((String)_computerModel.getElementAt(i)).equalsIgnoreCase(name)){
                    _oneServer.setText("");
                    return new Vector();
                }
            }
            computerName = unkownComputer + name;
                
        }else{
            name = _listServer.getSelectedValue().toString();
            for(int i=0; i< _computerModel.getSize(); i++){
               if (((String)_computerModel.getElementAt(i)).equalsIgnoreCase(name)){
                   _listServer.clearSelection();
                   return new Vector();
               }
            }
            computerName = unkownComputer + name;
        }    
            
        computerName = computerName.toUpperCase();
        Boolean authenticated = null;
        // Credentials come from the password panel shown in the dialog; _passwordProxy is set by
        // onAdd, which therefore has to run first.
        HashMap pwMap = ((ServerPasswordPanel)_passwordProxy).getLoginInfo();
        final String methodName = "authenticateUser";
        final String clazz = "winPrintQueueMgmt";
        
        try{                
             // authenticateUser receives the bare upper-cased name, the user ID and the password
             // wrapped in a HiddenStringElem.
             authenticated = (Boolean)((ObjectElem)_conduit.callMethod(clazz, methodName,new ListElem().add(computerName.substring(2)).add(((String)pwMap.get("userID"))).add(new HiddenStringElem(((String)pwMap.get("password")))))).objectValue();                  
             if (authenticated.booleanValue()){
             	
            	 final String method = "computerInfo";
            	 final String className = "winPrintQueueMgmt";
            	 // computerInfo is queried only after a successful login; versionMajor must be a
            	 // numeric string or new Integer throws.
            	 HashMap infoMap = (HashMap)((ObjectElem)_conduit.callMethod(className,method,new ListElem().add(computerName.substring(2)))).objectValue();                  
            	 
            	 String ver = (String)infoMap.get(new String("versionMajor"));
            	 Integer vermaj = new Integer(ver);
            	 
            	 // Below major version 5 the remote connection is ended and the dialog gets
            	 // "osVersionMessage" instead of the computer being added.
            	 if (vermaj.intValue() < 5){
            		 _conduit.callMethod("winPrintQueueMgmt","terminateConnection",new ListElem().add(computerName.substring(2))); 
            		 Vector nv = new Vector();
                     nv.addElement("osVersionMessage"); 
                     return nv;
            	 }                 	    	                 
             }                  	         
        }catch(ObjectStoreException e){
            // Store and method failures both report AuthenticationFailure, the same answer as a
            // refused login.
            Vector nv = new Vector();
            nv.addElement("ERROR");
            nv.addElement("AuthenticationFailure");
            return nv;
        }catch(MethodException e){
            Vector nv = new Vector();
            nv.addElement("ERROR");
            nv.addElement("AuthenticationFailure");
            return nv;
        }
        
        // Reached after a refused login or after a successful one with a supported version; the
        // add button follows the result.
        if (authenticated != null){
            _addButton.setEnabled(authenticated.booleanValue());
            if (!authenticated.booleanValue()){
                Vector nv = new Vector();
                nv.addElement("ERROR");
                nv.addElement("AuthenticationFailure");
                return nv;
            }
            
            String customScreenEntry = _oneServer.getText().trim();
            if (customScreenEntry.length() == 0){
            	// This panel is taken off the list's selection listeners while the selection is
            	// read and cleared, so the clearing doesn't trigger its own selection handling.
            	_listServer.removeListSelectionListener(this);	           
            	customScreenEntry = (String)_listServer.getSelectedValue();
                _listServer.clearSelection();
            	_listServer.addListSelectionListener(this);	          
            }else{
                _oneServer.setText("");
            }
            
            //Remove the entry added to the allServers Model from the gui         
            try{
              // The chosen name leaves the available-server model; a NullPointerException from the
              // removal is caught and ignored.
              _serverModel.removeItem(customScreenEntry.toUpperCase());
            }catch(NullPointerException npe){ }
             
            _computerModel.addItem(customScreenEntry.toUpperCase()); 
            // Logins are keyed by the bare name, and this map is what each report sends as
            // "login".
            _loginHash.put(computerName.substring(2),pwMap);
            _addButton.setEnabled(false);
        }
        
        return null;
    }
    
    public void dialogOpening(MVDialog dialog){}
                
    /**
     * Builds the OK/Cancel password dialog with this panel as listener, registers for its dirty,
     * complete and incomplete events, shows it, then resends the current list.
     */
    protected void onAdd(){
    	   
        _passwordProxy = _conduit.requestVisualProxy("clientui.device.printerqueue.ServerPasswordPanel");  
      
        _dialog = new MVDialog(this,
                               _conduit, 
                               _passwordProxy, 
                               MVDialog.TYPE_OKCANCEL,
                               false,
                               null,
                               null);
                                                         
        Hashtable caller = new Hashtable();
        caller.put("Object", this);
        caller.put("param", " ");
        _dialog.addMVDialogListener(caller);
        _dialog.registerForEvent(MVEventListener.EVENT_DIRTY, this);
        _dialog.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
        _dialog.registerForEvent(MVEventListener.EVENT_INCOMPLETE,   this);														               
        _dialog.show();
      
    	eventOccurred(this,new String("computerAdd"),MVEventListener.EVENT_OPEN);  	
    }
        
    protected void onRemove(){
    
    	// Each selected computer goes back to the server model; the remove buttons are turned off
    	// once no computer is left.
    	Object data[] = _listSelectedComputer.getSelectedValues();
        for (int i = 0; i < data.length; ++i){
          _computerModel.removeItem(data[i]);
          _serverModel.addItem(data[i]);
        }
        
        if (_computerModel.getSize() < 1){
          
          _removeButton.setEnabled(false);
    
          _removeAllButton.setEnabled(false);
        }
            
        eventOccurred(this,new String("computerRemoved"),MVEventListener.EVENT_OPEN);
    }
    
    protected void onRemoveAll(){
     
    	// Every computer is copied back to the server model before this model is cleared, so none
    	// drops out of the available list.
    	for (int i = 0; i < _computerModel.getSize(); ++i)
    		_serverModel.addItem(_computerModel.getElementAt(i));
      
    	_computerModel.removeAllItems();
    
    	_removeButton.setEnabled(false);
    
    	_removeAllButton.setEnabled(false);
    	      
    	eventOccurred(this,new String("computerRemoved"),MVEventListener.EVENT_OPEN);
    }
    
    /**
     * Builds the Next/Back/Finish map that CreateManagePrinterQueue.eventOccurred reads into its
     * step buttons.
     */
    private HashMap getButtonState(boolean next,boolean back,boolean finish){
   	 
        HashMap r = new HashMap();
        r.put("Next",new Boolean(next));
        r.put("Back",new Boolean(back));
        r.put("Finish",new Boolean(finish));   
        return r;
   }   
}
