/*
 * Hosts the resource download flow in a CustomMVSDIContainer whose parent and child proxies are
 * the storage download classes, passes SendToPrinter true to each child and sizes the container
 * from the screen.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Hashtable;

public class ResourceManagementPanel extends MVPanel
{

	public ResourceManagementPanel(OutputConduit conduit)
	{
		super(conduit);
		Hashtable params = new Hashtable();
		params.put("SendToPrinter", Boolean.TRUE);
		
		Hashtable sdiParams = new Hashtable();
		sdiParams.put("Parent", "clientui.device.printer.storage.StorageDownloadParent");
		sdiParams.put("Child", "clientui.device.printer.storage.StorageDownloadPanel");
		sdiParams.put("ChildParams", params);
		
		// The localized Resources label becomes the first child's type, so that child is created
		// at once.
		CustomMVSDIContainer cont = new CustomMVSDIContainer(conduit, sdiParams, _labels.getString("Resources"));
        
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension scrnSize = toolkit.getScreenSize();
        // Uses 79 percent of screen width and 46 percent of screen height; a 1920 by 1080 screen
        // gives 1516 by 496.
        int width = (int)(scrnSize.getWidth() * .79);
        int height = (int)(scrnSize.getHeight() * .46);
        cont.setPreferredSize(new Dimension(width, height));
		
		this.setLayout(new BorderLayout());
		this.add(cont);
	}
}
