/*
 * Turns printer selection strings into EVENT_OPEN reports for the wizard. eventOccurred accepts
 * three kinds of data: "refresh" resends the last list, and "all" fetches every device under the
 * root folder whose familyId is above 0. Any other non-empty string is read as a
 * semicolon-separated list of chosen printers. _prevList holds the last list, and _changedState
 * records whether it differs from the previous one; the flag goes out with each report and is then
 * reset.
 */
package com.dranotia.clientui.device.printerqueue;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.device.DeviceSelectionPanel;

import core.ElementIterator;
import core.ListElem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class PrinterSelectionPanel extends DeviceSelectionPanel{
    
    private ArrayList _prevList;
    private String _selectedPrinters;
    private String _rootFolder = "rootFolder._folders.folders:0";
    private boolean _changedState;
    
    public PrinterSelectionPanel(OutputConduit conduit, HashMap map){
        super(conduit, map);  
    }
    
    public boolean eventOccurred(Object source, Object data, int id){
        boolean rValue = false;
        
        HashMap rData = new HashMap();
        // Every report from this step enables only Next.
        rData.put("buttonState", getButtonState(true,false,false));
        rData.put("panel", new Integer(0));
        
        // data must be a String or the cast fails.
        String name = (String)data;
        if (name.equals("refresh")){
            rData.put("printers",_prevList);
            rData.put("changedState",new Boolean(false));
            // Resends the stored list with the pending change flag, which is cleared after
            // sending.
            rData.put("changedState",new Boolean(_changedState));
            rValue = super.eventOccurred(this, rData, MVEventListener.EVENT_OPEN);  
            _changedState = false; 
        }else if(name.equals("all")){
            try{
                ElementIterator iter = _conduit.callMethod(_rootFolder,"getDevices",new ListElem()).iterator();
                int port = 0;
                ArrayList list = new ArrayList();
                while(iter.hasNext()){
                    String temp = iter.next().stringValue();
                    // A device whose familyId query fails counts as 0 and is left out.
                    try{
                        port = _conduit.callMethod(temp,"familyId").intValue();
                    }catch(MethodException me){
                        System.out.println(" MethodException caught while querying Family Id ");
                        port = 0;
                    }
                    
                    if (port > 0){
                        list.add(temp);                   
                    }
                }
                _prevList = list;
                rData.put("printers", list);
                _changedState = true;                
            }catch(MethodException me){
                System.out.println(" Method failed while querying devices " + me.getMethod() + " " + me.getDetail());
            }
            
            rData.put("changedState", new Boolean(_changedState));
            rValue = super.eventOccurred(this,rData,MVEventListener.EVENT_OPEN);     
            _changedState = false; 
            
        }else if (name.length() > 0){
            
            _selectedPrinters = name;            
            ArrayList list = new ArrayList();   
            // Empty tokens are skipped, so "P1;;P2" gives [P1, P2].
            StringTokenizer st = new StringTokenizer(_selectedPrinters, ";");
            while (st.hasMoreTokens()){
                list.add(st.nextToken());  
            }            

            if (_prevList == null){
            	_prevList = list;
                _changedState = true;
            }else if (_prevList.size() == list.size()){
                for(int i=0; i < list.size(); i++){
                    if (!list.get(i).equals(_prevList.get(i))){
                        _changedState = true;
                        _prevList = list;
                        break;
                    }
                }              
            }else{                
                _changedState = true;                
                _prevList = list;
            }
           
            rData.put("printers", list);
            rData.put("changedState", new Boolean(_changedState));
            rValue = super.eventOccurred(this, rData, MVEventListener.EVENT_OPEN); 
            _changedState = false;
        }     
        
        // Empty data matches no branch, so nothing is sent and false is returned.
        return rValue;

    }

    public void refresh(){
        eventOccurred(this,new String("refresh"),MVEventListener.EVENT_OPEN);
    }
    
    /**
     * Same Next/Back/Finish map layout that CreateManagePrinterQueue reads.
     */
    private HashMap getButtonState(boolean next,boolean back,boolean finish){
        
        HashMap r = new HashMap();
        r.put("Next",new Boolean(next));
        r.put("Back",new Boolean(back));
        r.put("Finish",new Boolean(finish));   
        return r;
    }
}
