/*
 * Overrides the frame's close so that a bookmark management task can save its edits before the
 * window goes away. If the panel asks for a prompt, a Yes/No/Cancel warning decides what happens.
 * No closes the window through the parent's dispose. Cancel, or closing the prompt, leaves the
 * window open. Yes finds the panel's save button and runs its action. The method relies on _proxy,
 * inherited from ProxyTaskProvider, being a BookmarkManagementPanel.
 */
package com.dranotia.markvision.taskprovision;

import com.dranotia.clientui.device.printer.bookmark.BookmarkManagementPanel;
import com.dranotia.util.LabelResourceManager;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class BookmarkProxyTaskProvider extends ProxyTaskProvider
{

   
   //******************************************************************************
   // DISPOSE
   //******************************************************************************
   /**
    * Closes the task window, first asking whether to save when the bookmark
    * panel requests it.  Choosing to save triggers the panel's save action
    * instead of closing.
    **/
    public void dispose()
    {
        // Starting at NO_OPTION means the window closes when no prompt is needed.
        int result = JOptionPane.NO_OPTION;
        if( ((BookmarkManagementPanel)_proxy).shouldPromptBeforeExit())
        {
            result = JOptionPane.showConfirmDialog( this, 
                LabelResourceManager.getLabelResource( "Label").getString( "BMConfirmExit"),
                LabelResourceManager.getLabelResource( "Label").getString( "Save"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE );
        }
        // CANCEL_OPTION and CLOSED_OPTION match neither branch, so the window stays open.
        if (JOptionPane.NO_OPTION == result)
        {
            super.dispose();
        }
        else if(JOptionPane.YES_OPTION == result)
        {    
            
            // Only the panel's direct children are searched, for one named "buttonPanel".
            Component[] comps = ((JPanel)_proxy).getComponents();
            JPanel buttonPanel = null;
            for(int i=0; i<comps.length; i++)
            {
                Component comp = comps[i];
                if("buttonPanel".equals(comp.getName()))
                {
                    buttonPanel = (JPanel)comp;
                    break;
                }
            }
            comps = buttonPanel.getComponents();
            JButton saveButton = null;
            // Each child of the button panel is cast to JButton, and the button is matched by its
            // "saveAction" command.
            for(int i=0; i<comps.length; i++)
            {
                JButton button = (JButton)comps[i];
                if("saveAction".equals(button.getActionCommand()))
                {
                    saveButton = button;
                    break;
                }
            }
            // The action is run directly with a null event, not through a button click.
            saveButton.getAction().actionPerformed(null);
            return;
        }
    }
    
   
}
