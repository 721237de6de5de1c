/*
 * Personal settings page that adds a browser selection section below the content built by the
 * AuxSettingsPage constructor. It does so on operating systems whose name starts with neither
 * "Windows" nor "Mac". The section is a server-supplied visual proxy that forwards dirty, message,
 * busy and not-busy events to this page and is kept in the inherited proxy list.
 */
package com.dranotia.markvision.tasks;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public class PersonalSettingsPage extends AuxSettingsPage {
	public PersonalSettingsPage(OutputConduit conduit)
	{
		super(conduit, "PersonalSettingsPage", 
		        "ApplyingPersonalSettingsChanges",
		        "FinishedApplyingPersonalSettingsChanges",
		        "ErrorApplyingPersonalSettingsChanges");

		// For example "Linux" gets the panel, while "Mac OS X" skips it entirely.
		String osName = System.getProperty("os.name");
		if(!(osName.startsWith("Windows") ||
				osName.startsWith("Mac"))) {
			JPanel browserPanel = new JPanel();
			
			TitledBorder border = BorderFactory.createTitledBorder(
					BorderFactory.createEmptyBorder(), _labels.getString("BrowserInformation"));
			border.setTitleFont(
					FontFactory.getInstance().deriveFont(border.getTitleFont(), Font.BOLD));
			browserPanel.setBorder(BorderFactory.createCompoundBorder(
					border, BorderFactory.createLineBorder(Color.darkGray)));
			browserPanel.setLayout(new GridBagLayout());
			browserPanel.setBackground(Color.white);
	
			VisualProxy browserProxy = _conduit.requestVisualProxy(
					"clientui.conduit.BrowserSelectionPanel");
			browserProxy.registerForEvent(MVEventListener.EVENT_DIRTY, this);
			// Registers every event code from FIRST_MESSAGE through LAST_MESSAGE inclusive.
			for(int i = MVEventListener.FIRST_MESSAGE; i <= MVEventListener.LAST_MESSAGE; i++) {
				browserProxy.registerForEvent(i, this);
			}
			browserProxy.registerForEvent(MVEventListener.EVENT_BUSY, this);
			browserProxy.registerForEvent(MVEventListener.EVENT_NOTBUSY, this);
			_proxies.addElement(browserProxy);
			
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			browserPanel.add((JComponent)browserProxy, c);
	
			// Relies on the superclass having placed a JScrollPane as component 0 whose view is a
			// JPanel; otherwise these casts throw ClassCastException.
			JPanel center = (JPanel)((JScrollPane)getComponent(0)).getViewport().getView();
			c = new GridBagConstraints();
			c.anchor = GridBagConstraints.NORTH;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 0;
			// Using the current component count as the row puts the browser panel below every
			// existing row.
			c.gridy = center.getComponentCount();
			c.weightx = 1.0;
			c.weighty = 1.0;
			center.add(browserPanel, c);
		}
	}
}
