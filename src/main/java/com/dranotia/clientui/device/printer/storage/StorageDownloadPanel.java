/*
 * Builds a panel that asks the storage downloader service for its storage types and embeds a
 * resource table panel obtained through the conduit. The table receives the target resource name,
 * that service data, the send-to-printer flag and any initial data. The table's complete and
 * incomplete events come back to this panel. A failure in the service call or in the proxy request
 * is only printed, and the panel is then left without the table.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class StorageDownloadPanel 
extends MVPanel
{
	String _resourceName;
	Element _extensionData;
		
	public StorageDownloadPanel(OutputConduit conduit, Hashtable oParams) 
	{
		super(conduit);

		// "Target" must be present, because calling toString on a missing key's null result throws
		// before the try block is reached.
		_resourceName = oParams.get("Target").toString();
		Boolean sendToPrinter = (Boolean) oParams.get("SendToPrinter");
		
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		try
		{
			_extensionData = _conduit.callMethod("storageDownloaderService", "Configure",
					new ListElem()
							.add("ListStorageDownloaderTypes"));

			JPanel outer = new JPanel(new BorderLayout(0,5));
						
			Hashtable oRequestParams = new Hashtable();
			oRequestParams.put("Resource", _resourceName);
			oRequestParams.put("ExtensionData", _extensionData);
			oRequestParams.put("SendToPrinter", sendToPrinter);
			// InitialData is copied only when it is present, because a Hashtable rejects null
			// values.
			if (oParams.containsKey("InitialData"))
			{
				oRequestParams.put("InitialData", oParams.get("InitialData"));
			}
			VisualProxy table = _conduit.requestVisualProxy("clientui.device.printer.storage.ResourceTablePanel", oRequestParams);
			// This panel is registered for both states, so it hears when the table's selection
			// becomes complete or incomplete.
			table.registerForEvent(MVEventListener.EVENT_COMPLETE, this);
			table.registerForEvent(MVEventListener.EVENT_INCOMPLETE, this);
			outer.add((JComponent) table, BorderLayout.CENTER);
			add(outer);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
