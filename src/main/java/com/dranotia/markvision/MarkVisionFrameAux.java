package com.dranotia.markvision;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

/**
 * MarkVisionFrameAux.java - A read/write auxiliary data for support Confirm on program close.
 */
public class MarkVisionFrameAux extends TrueFalseAux
{

   //------------------
   // Static Constants
   //------------------
   /** The default value for confirming program close. */
   static final boolean DEFAULT_CONFIRM_PROGRAM_CLOSE = false;


   //--------------
   // Constructors
   //--------------

   /**
    * Construct the MarkVisionFrameAux.
    * @param conduit The conduit the setting is read from and written to.
    */
     public MarkVisionFrameAux(OutputConduit conduit)
   {
      // DEFAULT_CONFIRM_PROGRAM_CLOSE is passed as this setting's default value, so changing that
      // constant changes the default of ConfirmProgramClose.
      super(conduit,"user", "ConfirmProgramClose", "PersonalSettings.ConfirmProgramClose", DEFAULT_CONFIRM_PROGRAM_CLOSE);

   }


 }
