/*
 * Lets a caller exchange bookmark print parameters as a map with a panel.
 */
package com.dranotia.clientui.device.printer.bookmark;

import java.util.Map;

public interface BookmarkSettingsPanel
{
	void setUsePrinterSettings(boolean usePrinterSettings);
	Map getParamsMap();
	void setParamsMap(Map params);
}
