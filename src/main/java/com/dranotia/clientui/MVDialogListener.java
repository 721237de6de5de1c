package com.dranotia.clientui;

import java.util.Vector;

/**
 *This is an interface  for Important 
 *Events that the caller of dialog should
 *know about.
 **/


public interface MVDialogListener  {

    /**
     * shut down event
     */
    public void dialogClosing(MVDialog dlg,String param);
    
     /**
    *Use this to check for conditions before shutDown
    *Return null if error handling routines not needed.
    */
    public Vector  dialogAboutToClose(MVDialog dlg,String  param);
    
    
    
    /**
     * Invoked just before the dialog is displayed.
     */
    public void dialogOpening(MVDialog dlg);
}
