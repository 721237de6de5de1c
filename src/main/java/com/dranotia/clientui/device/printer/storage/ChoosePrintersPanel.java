/*
 * Printer selection panel from the database package with a fixed preferred size of 650 by 350, the
 * same as FinalChoicePanel.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.database.PrinterSelectionPanel;

import java.awt.Dimension;
import java.util.HashMap;

public class ChoosePrintersPanel extends PrinterSelectionPanel
{
 
	public ChoosePrintersPanel(OutputConduit conduit, HashMap params)
    {
		super(conduit, params);
		setPreferredSize(new Dimension(650, 350));
	}
   
}
