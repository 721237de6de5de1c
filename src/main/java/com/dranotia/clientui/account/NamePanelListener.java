package com.dranotia.clientui.account;

/**
 * Listener interface for NamePanel.
 *
 */
public interface NamePanelListener
{
        
  /**
   * Receives an integer event type; this interface defines no set of values for it.
   */
  void checkNamePassword(int eventType);
}
