/*
 * Builds a scheduled "CheckConformance" task from the same two proxies its parent uses. The result
 * merges the apply-policies panel's run data with the current device-selection panel's run data,
 * and adds a "reApplyPolicy" flag when the checkbox is ticked. The checkbox is preset from the
 * second child of the initial data list. It replaces the parent's BorderLayout with a
 * GridBagLayout, so that refresh can stack the checkbox under the policies panel.
 */
package com.dranotia.clientui.device.policies;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.util.MVPCheckBox;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;

import javax.swing.JComponent;

public class ScheduledCheckPoliciesPage
extends ScheduledDevicePoliciesPage
{
   
    /**
     * Read only in getRunData, where a ticked box adds reApplyPolicy and an unticked box adds
     * nothing.
     */
    MVPCheckBox _applyIfOutOfConformance;
    
    public
    ScheduledCheckPoliciesPage( OutputConduit conduit )
    {
      this( conduit, null );
    }

    public
    ScheduledCheckPoliciesPage(OutputConduit     conduit,
                                 ListElem pInitialData)
    {
        super( conduit, pInitialData );

        setLayout(new GridBagLayout());

        _applyIfOutOfConformance = new MVPCheckBox("ApplyAutomatically");

        // Initial data is expected in the shape getRunData returns; for example
        // ["CheckConformance", {reApplyPolicy: TRUE, ...}] leaves the box ticked, and a list with
        // no child 1 or no such entry leaves it unticked.
        if(pInitialData != null && pInitialData.hasChild(1) &&
           (pInitialData.getChild(1)).hasChild("reApplyPolicy"))
        {
            _applyIfOutOfConformance.setSelected((pInitialData.getChild(1)).getChild("reApplyPolicy").booleanValue());
        }
        else
            _applyIfOutOfConformance.setSelected(false);
    }

    public Element
    getRunData()
    {
        MapElem devicePolicies = new MapElem();

        // ApplyDevicePolicies data
        Element apply = ((ScheduledService)_applyPoliciesPanel).getRunData();
        Enumeration children = apply.getChildNames();
        String name;
        while(children.hasMoreElements())
        {
            name = (String)children.nextElement();
            devicePolicies.addChild(name, apply.getChild(name));
        }


        // Device Selection data
        Element deviceSelection;
        // A null _type means no device type has been selected yet, so the default selection panel
        // supplies the selection entries.
        if( _type != null )
            deviceSelection = ((ScheduledService)_deviceDependentProxies.get(_type)).getRunData();
        else
            deviceSelection = ((ScheduledService)_deviceSelectionPanel).getRunData();

        children = deviceSelection.getChildNames();
        while(children.hasMoreElements())
        {
            name = (String)children.nextElement();
            devicePolicies.addChild(name, deviceSelection.getChild(name));
        }

        // When unticked the key is left out entirely rather than stored as false, and the
        // constructor then reads it back as unticked.
        if( _applyIfOutOfConformance.isSelected() )
        {
            devicePolicies.addChild( "reApplyPolicy", BooleanElem.TRUE );
        }

        // The result is a two-element list, method name then argument map, which the constructor
        // and the parent's synchronize read back through child 1.
        ListElem methodWrapper = new ListElem();
        methodWrapper.add("CheckConformance");
        methodWrapper.add(devicePolicies);

        return methodWrapper;
    }


    public void
    refresh(Object pCategory)
    {
        removeAll();

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets  = new Insets(0,0,5,5);
        constraints.anchor  = GridBagConstraints.NORTHWEST;
        constraints.gridx   = 0;
        constraints.gridy   = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;

        // pCategory must not be null, since equals is called on it.
        if(pCategory.equals("DevicePolicies"))
        {
            add ((JComponent)_applyPoliciesPanel, constraints);
            constraints.gridy++;
            // Only the checkbox row gets vertical weight, so leftover height collects below it and
            // both rows stay at the top.
            constraints.weighty = 1.0;
            add( _applyIfOutOfConformance, constraints );
        }
        else
        {
            // The selection panel fills the whole cell in both directions, unlike the policies
            // row.
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weighty = 1.0;

            if( _type == null )
            {
                add ((JComponent)_deviceSelectionPanel, constraints);
            }
            else
            {
                add ((JComponent)_deviceDependentProxies.get(_type), constraints);
            }
        }

        revalidate();
        repaint();
    }

} // End of class ScheduledCheckPoliciesPage
