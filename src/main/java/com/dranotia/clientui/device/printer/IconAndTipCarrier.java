package com.dranotia.clientui.device.printer;

import javax.swing.Icon;

/**
 * Interface for objects which can provide both icon and tooltip.
 * Used for JTree renderer cells which show both icon and tip.
 */
interface IconAndTipCarrier {
	/** Get the icon */
	Icon getIcon();
      
	/** Get the tip */
	String getToolTipText();
}
