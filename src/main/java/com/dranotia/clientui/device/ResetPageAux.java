package com.dranotia.clientui.device;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

/** This class represents the ConfirmDeviceReset setting in the user settings */
public class ResetPageAux extends TrueFalseAux
{

  public static final boolean DEFAULT_CONFIRM_DEVICE_RESET = true;

  /**
   * Registers the user setting ConfirmDeviceReset, passing true to TrueFalseAux as its default
   * value.
   */
  public ResetPageAux(OutputConduit output)
  {
    super(output, "user", "ConfirmDeviceReset", "PersonalSettings.ConfirmDeviceReset",
          DEFAULT_CONFIRM_DEVICE_RESET);
  }

}
