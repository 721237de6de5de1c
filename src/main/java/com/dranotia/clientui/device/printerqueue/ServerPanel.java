/*
 * Drives the server-selection page of a print-queue wizard: the user picks servers from a list or
 * types a name, logs in to each through a password dialog, and chooses a print object type. Each
 * add goes through dialogAboutToClose, which authenticates the login, checks the server's OS major
 * version and then moves the name from _serverModel to _computerModel. Every user change sets
 * _changedState and then calls eventOccurred with a "server..." string. eventOccurred packs the
 * selected servers, the print type and the Next/Back/Finish states into a map and sends it to the
 * parent, then clears _changedState.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ServerPanel extends AbstractServerPanel implements MVDialogListener {
     /**
      * Password dialog built anew on each onAdd; this panel listens to its close and its dirty,
      * complete and incomplete events.
      */
     protected MVDialog       _dialog;
     /**
      * True after any add, remove or print-type change; it is sent with the next eventOccurred map
      * and then reset to false, so the flag covers only changes since the last notification.
      */
     private boolean       _changedState;
     /**
      * "PSPCL", "PS", "PCL", or "" when no type is selected; it stays null until a print-type
      * checkbox fires an action.
      */
     private String        _printObjectType;                      

     public ServerPanel(OutputConduit inConduit, HashMap inData) {
          super(inConduit, inData);
          // Runs after the superclass constructor, which must already have created the three
          // print-type checkboxes, because the listeners attach to them.
          addListeners();
     }


 	    /**
      * Receives visual events either from the ButtonPanel or the local
      * panel.
      */
     public boolean eventOccurred(Object source, Object event, int message) {
		    boolean ans = false;

		    
          // Every notification carries "panel" = 1 so the receiver can tell which page sent it.
          HashMap hm = new HashMap();
     	     hm.put("panel", new Integer(1));   
          
          // Callers must pass a String; "server", "serverAdd" and "serverRemoved" all start with
          // "server" and take the same path, so the suffix does not change the result, and any
          // other string leaves ans false.
          String msg = (String) event;
          
          if (msg.startsWith("server")) {
               // check whether we have to enable or disable the next and finish buttons
               // and send them to the ButtonPanel
               boolean enableNext = (_computerModel.getSize() > 0) & ((_pclpsObject.isSelected() || _psObject.isSelected() || _pclObject.isSelected()));
               if (enableNext) {
                    // let's collect the computer list values
                    ArrayList computerList = new ArrayList();
     

                    // Copies the model into a plain list so the parent gets the names in display
                    // order without needing the list model.
                    for (int i = 0; i < _computerModel.getSize(); i++) {
                         computerList.add(_computerModel.getElementAt(i));
               }
               hm.put("servers", computerList);
               hm.put("buttonState", getButtonState(true, true, false));
               hm.put("changedState", new Boolean(_changedState));	
               hm.put("printObject", _printObjectType);
               ans = super.eventOccurred(this, hm, MVEventListener.EVENT_OPEN);
               // Reset only after the parent has received the flag, so each change is reported
               // exactly once.
               _changedState = false;
               } else {
                    // With Next disabled, "servers" is null and no "printObject" key is sent, but
                    // Back stays enabled.
                    hm.put("servers", null);
                    hm.put("changedState", new Boolean(_changedState));                                              
                    hm.put("buttonState", getButtonState(false, true, false));

	               ans = super.eventOccurred(this, hm, MVEventListener.EVENT_OPEN);	
                    _changedState = false;
               }
          }
          return ans;
     }

     /**
      * Forces a refresh of the state and data for this panel. 
      */
     public void refresh() {

     	     // Goes through the same path as a user change, so the parent gets the current servers
     	     // and button states.
     	     eventOccurred(this, new String("server"), MVEventListener.EVENT_OPEN);	

     }
     
//   ************************************************************************************
//   ************************** METHODS IMPLEMENTED FROM MVDIALOGLISTENER *******************
//   ************************************************************************************

     public void dialogClosing(MVDialog dialog, String result) {

     }

     /**
      * Validates the server chosen for the password dialog and adds it. It returns an empty Vector
      * for a duplicate, a Vector of message keys for a failure or an OS that is too old, and null
      * once the server has been added.
      */
     public Vector dialogAboutToClose(MVDialog dialog, String result) {
         
          // The Java literal is two backslashes, so "prt01" becomes "\\prt01"; substring(2) strips
          // them again before each remote call.
          String info = "\\\\";
          String server = _oneServer.getText().trim();
          Vector message = null;
          String computerName = null;
          // A typed name takes precedence over a list selection. The duplicate check ignores case
          // because _computerModel holds upper-case names.
          if (server.length() > 0) {
               // let's check that this computer name is not in the list already
               for (int i = 0; i < _computerModel.getSize(); i++) {
                    String alreadyHere = (String)_computerModel.getElementAt(i);
                    if (alreadyHere.equalsIgnoreCase(server)) {
                         // no need to do anything!
                         _oneServer.setText("");
                         return new Vector();
                    }
               }

               computerName = info + server;

          } else {
                  // Nothing was typed, so a list entry must be selected here.
                  Object serverObj = _listServer.getSelectedValue();
                  String temp = serverObj.toString();
     
               for (int i = 0; i < _computerModel.getSize(); i++) {
                    String alreadyHere = (String)_computerModel.getElementAt(i);
                    if (alreadyHere.equalsIgnoreCase(temp)) {
                         // no need to do anything!
                         // there should not be any selected values!
                         _listServer.clearSelection();
                         return new Vector();
                    }
               }

               computerName = info + temp;
          }
          Boolean enable = null;
          String upperComputer = computerName.toUpperCase();
          HashMap info1 = ((ServerPasswordPanel) _passwordProxy).getLoginInfo();
          ObjectElem auth = null;
          Object response = null;
          boolean error = false;
          int major = 0; 
          try {
          
                // The user id and password come from the dialog's panel; the password is wrapped
                // in HiddenStringElem. For "\\PRT01" the call receives "PRT01".
                auth = (ObjectElem)_conduit.callMethod("winPrintQueueMgmt", "authenticateUser",
                                   new ListElem().add(upperComputer.substring(2)).add((String)info1.get("userID")).add(new HiddenStringElem(info1.get("password").toString())));
               enable = (Boolean) auth.objectValue();
               
               if (enable.booleanValue()) {
               ObjectElem objectElem = 
                    (ObjectElem) _conduit.callMethod("winPrintQueueMgmt", "computerInfo",
                              new ListElem().add(upperComputer.substring(2)));
               HashMap systemInfo =(HashMap) objectElem.objectValue();

                   // The value under "versionMajor" is a numeric string; for example "4" gives
                   // major 4.
                   String version = (String) systemInfo.get(new String("versionMajor"));
                   Integer major_version = new Integer(version);
                   major = major_version.intValue();

               // Below major version 5 the connection opened by authentication is closed and only
               // "osVersionMessage" is returned, so the server is not added.
               if (major < 5) {
                    Object test = _conduit.callMethod("winPrintQueueMgmt", "terminateConnection",
                                   new ListElem().add(upperComputer.substring(2)));
                    // the operating system of this server is too old
                    message = new Vector();
                    message.addElement("osVersionMessage");
                    
                    return message;
            }

               
               }
          } catch (MethodException me) {
               // Either remote failure is reported as an authentication failure, so the caller
               // sees the same two keys as for a wrong password.
               message = new Vector();
               message.addElement("ERROR");
               message.addElement("AuthenticationFailure");
               return message;
          } catch (ObjectStoreException e) {
               message = new Vector();
               message.addElement("ERROR");
               message.addElement("AuthenticationFailure");
               return message;
          }
          // enable is null only if the remote call returned no Boolean; then nothing is changed
          // and null is returned.
          if (enable != null) {
               _addButton.setEnabled(enable.booleanValue());

               if (!enable.booleanValue()) {
                    // The password was wrong!
                    message = new Vector();
                    message.addElement("ERROR");
                    message.addElement("AuthenticationFailure");
                    return message;
               }
                              
               String selectedValue = _oneServer.getText().trim();
               if (selectedValue.length() == 0) {
                    // The selection listener is removed while the chosen entry is taken out of the
                    // list and the selection cleared, so those model changes do not trigger this
                    // panel's selection handling; it is restored afterwards.
                    _listServer.removeListSelectionListener(this);
                    selectedValue = (String)_listServer.getSelectedValue();
                    _serverModel.removeItem(selectedValue);
                    _listServer.clearSelection();
                    _listServer.addListSelectionListener(this);
               } else {
                    // we need to clean up the text field
                    _oneServer.setText("");
               }
               try {
                    // Also removes the upper-case form in case the list held a different case; a
                    // NullPointerException from this removal is ignored.
                    _serverModel.removeItem(selectedValue.toUpperCase());
               }
               catch (NullPointerException e) {}
               
               // Stored upper-case and without the backslash prefix, which is the form the
               // duplicate checks above compare against.
               _computerModel.addItem(selectedValue.toUpperCase());
               // Login details are keyed by the prefixed upper-case name, for example "\\PRT01",
               // not by the bare name kept in _computerModel.
               _loginHash.put(upperComputer, info1);
               
               // now, as this server was just added let's not allow the user to add it
               // again unless they make some changes to the login info
               _addButton.setEnabled(false);
          }
          return null;
  }

    

     public void dialogOpening(MVDialog dialog) {
          
     }

     /**
      * Opens the login dialog for the server that is typed or selected; authentication and the
      * move into _computerModel happen later, in dialogAboutToClose.
      */
     protected void onAdd() {
          // show the dialog with the text fields login/password
          _passwordProxy = _conduit.requestVisualProxy("clientui.device.printerqueue.ServerPasswordPanel");
          _dialog = new MVDialog(this, _conduit,
               _passwordProxy, MVDialog.TYPE_OKCANCEL,
               false, null, 
               null);
          Hashtable params = new Hashtable();
          params.put("Object", this);
          params.put("param", " ");
          
          // The params map names this panel as the dialog listener; dialogAboutToClose then
          // receives the result.
          _dialog.addMVDialogListener(params);
          // The password panel's dirty, complete and incomplete events reach this panel through
          // these registrations.
          _dialog.registerForEvent(MVEventListener.EVENT_DIRTY, this);
          _dialog.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
          _dialog.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
     
          _dialog.show();
          
               
          // If a print type is already checked, the parent is told at once so it can update Next.
          // Otherwise the checkboxes are enabled so the user can pick one.
          _changedState = true;
          if (_pclpsObject.isSelected() || _psObject.isSelected() || _pclObject.isSelected()) {
               eventOccurred(this, new String("serverAdd"), MVEventListener.EVENT_OPEN);
          } else {
               _pclpsObject.setEnabled(true);
               _psObject.setEnabled(true);
               _pclObject.setEnabled(true);
          }
          
     }

     /**
      * Moves every selected server back to the available list.
      */
     protected void onRemove() {
          // we need to move the selected items from the _computerModel to the _serverModel
          Object[] selectedComputers = _listSelectedComputer.getSelectedValues();
          for (int i = 0; i < selectedComputers.length; i++) {
               _computerModel.removeItem(selectedComputers[i]);
               _serverModel.addItem(selectedComputers[i]);
          }
          
          // With no servers left, the print-type boxes are cleared and disabled, so Next stays off
          // until a server is added again.
          if (_computerModel.getSize() < 1) {
               _removeButton.setEnabled(false);
               _removeAllButton.setEnabled(false);
	            _pclpsObject.setEnabled(false);
	            _psObject.setEnabled(false);
	            _pclObject.setEnabled(false);
               _pclpsObject.setSelected(false);
               _psObject.setSelected(false);
	            _pclObject.setSelected(false);
               
          }
          _changedState = true;
	      // computerModel may now be empty, in which case the parent receives Next disabled and
	      // "servers" null.
	      eventOccurred(this, new String("serverRemoved"), MVEventListener.EVENT_OPEN);
     }

     /**
      * The names are copied back before the model is emptied, because removeAllItems would leave
      * nothing to copy.
      */
     protected void onRemoveAll() {
          for (int i = 0; i < _computerModel.getSize(); i++) {
               _serverModel.addItem(_computerModel.getElementAt(i));
          }
          _computerModel.removeAllItems();
          _removeButton.setEnabled(false);
          _removeAllButton.setEnabled(false);
	       _pclpsObject.setEnabled(false);
	       _psObject.setEnabled(false);
	       _pclObject.setEnabled(false);
          _pclpsObject.setSelected(false);
          _psObject.setSelected(false);
	       _pclObject.setSelected(false);
          _changedState = true;
	      eventOccurred(this, new String("serverRemoved"), MVEventListener.EVENT_OPEN);
     }
     
     private void addListeners() {

		   // All three print-type boxes share one handler, so any click recomputes the type from
		   // every box's state.
		   _pclpsObject.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                         checkSelectedState();
                    }});
		   _psObject.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                         checkSelectedState();
                     }});
		   _pclObject.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                         checkSelectedState();
                        }});
        
	}

     
	/**
	 * When several boxes are checked, the first match wins in the order PCL/PS combined, PS, PCL.
	 * For example, PS and PCL both checked gives "PS".
	 */
	private void checkSelectedState() {
	    
	    _changedState = true;
		 if (_pclpsObject.isSelected()) {
              _printObjectType = "PSPCL";
			  eventOccurred(this, new String("serverAdd"), MVEventListener.EVENT_OPEN);
         
		 } else if (_psObject.isSelected()) {
               _printObjectType = "PS";
               eventOccurred(this, new String("serverAdd"), MVEventListener.EVENT_OPEN);
               
          } else if (_pclObject.isSelected()) {
               _printObjectType = "PCL";
               eventOccurred(this, new String("serverAdd"), MVEventListener.EVENT_OPEN);
              
          } else {
			  // no print object type is selected
              _printObjectType = "";
	          eventOccurred(this, new String("serverRemoved"), MVEventListener.EVENT_OPEN);
          }
    }
    

   /**
    * Booleans are autoboxed; the keys "Next", "Back" and "Finish" are the ones the parent reads.
    */
   private HashMap getButtonState(boolean next, boolean back, boolean finish) {
        HashMap hm = new HashMap();
        hm.put("Next", next);
        hm.put("Back", back);
        hm.put("Finish", finish);
        return hm;
   }
}
