/*
 * Asks the device policy service whether NTP sets the time for one policy, keeping only a true
 * reply.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;

import core.ListElem;
import core.StringElem;

public class RetrieveNTPPrinterSetDateTime implements Runnable{
	
	private OutputConduit _conduit;
	private String policyId;
	private boolean success;
	
	public void run(){
		try{
			if(_conduit.callMethod("devicePolicyService", "_areWeSettingNtpTime", new ListElem().add(new StringElem(policyId))).booleanValue()){
				success = true;
			}
		}catch(MethodException e){
			// A failed call leaves success false.
			e.printStackTrace();
		}
	}
	
	public RetrieveNTPPrinterSetDateTime(OutputConduit c, String polId){
		_conduit = c;
		policyId = polId;
	}
	
	/**
	 * Returns false until run has received a true reply.
	 */
	public boolean getSuccessValue(){return success;}
}
