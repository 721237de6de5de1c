package com.dranotia.clientui.device.settings;

import com.dranotia.util.IndicatorLight;
import com.dranotia.util.InnerScrollPane;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * This class will helps in checking and returning this condition 
 * -> Whether all the IndicatorLights are Green or not. 
 */
public class IndicatorLightStatusCheck
{
    public static final int SETTINGS_PAGE = 1;
    public static final int FAX_SETTINGS_PAGE = 2;

    /**
     * This returns true if all the IndicatorLights are Green else false
     * @param component   	Instance of the component
     * @param compNum     	Page type, SETTINGS_PAGE or FAX_SETTINGS_PAGE
     * @return boolean 		Depending on whether all the indicator lights are green or not
     */
    public static boolean areAllIndicatorLightsGreen(Component component, int compNum)
    {

        //Store the value
        boolean allIndicatorLightsGreen = true;

        //Initialise the input component
        JScrollPane scrollbar = null;
        try
        {
            // Any other compNum leaves scrollbar null, and the resulting NullPointerException is
            // not caught here.
            switch (compNum)
            {
                case SETTINGS_PAGE:
                    scrollbar = (InnerScrollPane) component;
                    break;

                case FAX_SETTINGS_PAGE:
                    scrollbar = (FaxSettingsPanel.MyScrollPane) component;
                    break;

                default:
                    break;
            }

            // Expects the viewport as child 0 of the scroll pane and the content panel as child 0
            // of the viewport.
            JViewport view = (JViewport) scrollbar.getComponent(0);
            JPanel panel = (JPanel) view.getComponent(0);

            SettingsRowPanel srpanel;
            int panelCount, innerLevel ,insideL1 =0,sectionCount = 0;
            panelCount = panel.getComponentCount();
            // Only two levels are searched: controls directly in a SettingsRowPanel, and controls
            // inside a JPanel that sits directly within it.
            OUTER:for (int m = 0; m < panelCount; m++)
            {
                if (panel.getComponent(m) instanceof SettingsRowPanel)
                {
                    srpanel = (SettingsRowPanel) panel.getComponent(m);
                    innerLevel = srpanel.getComponentCount();
                    int in=0;
                    for (in=0;(in<innerLevel); in++ )
                    {
                        if(srpanel.getComponent(in) instanceof javax.swing.JPanel)
                        {
                            sectionCount = 0;
                            JPanel section = (JPanel) srpanel.getComponent(in);
                            insideL1 = section.getComponentCount();
                            for (sectionCount=0;sectionCount<insideL1;sectionCount++)
                            {
                                if (section.getComponent(sectionCount) instanceof ControlFactory.VMTextFieldControl)
                                {
                                    if (true == isIndicatorLightRedInVMTextFieldControl(section.getComponent(sectionCount)))
                                    {
                                        allIndicatorLightsGreen = false;
                                        // The first red light ends the whole scan.
                                        break OUTER;
                                    }
                                }
                            }
                        }
                        if (srpanel.getComponent(in) instanceof ControlFactory.VMTextFieldControl)
                        {
                            if (true == isIndicatorLightRedInVMTextFieldControl(srpanel.getComponent(in)))
                            {
                                allIndicatorLightsGreen = false;
                                break OUTER;
                            }
                        }
                    }
                }
            }


        }
        catch (ClassCastException e)
        {
            e.getMessage();
        }
        return allIndicatorLightsGreen;
    }

    /**
     * Checks for IndicatorLight in the control(VMTextFieldControl) and whether a RED colored light is present
     * @param component   	Instance of the component
     * @return boolean 		True if a red indicator light is found in the control
     */
    private static boolean isIndicatorLightRedInVMTextFieldControl(Component component)
    {
        boolean isRed = false;

        ControlFactory.VMTextFieldControl textFieldControl = (ControlFactory.VMTextFieldControl) component;
        int count = textFieldControl.getComponentCount();
        //Check for the IndicatorLight
        for (int cnt = 0; cnt < count; cnt++)
        {
            // This is a reference comparison, so only the Color.red instance itself counts. Only
            // direct children of the control are checked.
            if (textFieldControl.getComponent(cnt) instanceof IndicatorLight && ((IndicatorLight) textFieldControl.getComponent(cnt)).getColor() == Color.red)
            {
                //set value
                isRed = true;
                break;
            }
        }

        return isRed;
    }
}
