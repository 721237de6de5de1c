/*
 * Contract for a printable, pageable UI component that fires events, can be initialized,
 * refreshed, synchronized and shut down, and notifies VisualProxyListener objects. Its constants
 * load the shared Core, Characteristic/Products config and Label resources once, when the
 * interface is initialized.
 */
package com.dranotia.clientui;

import com.dranotia.util.ConfigResource;
import com.dranotia.util.ConfigResourceManager;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import java.awt.print.Pageable;
import java.awt.print.Printable;

public interface VisualProxy extends MVEventSource, Pageable, Printable {
    public ConfigResource _core = ConfigResourceManager.getConfigResource("Core");
    public ConfigResource _charac = ConfigResourceManager.getConfigResource(new String[] { "Characteristic", "Products" });
    public LabelResource _labels = LabelResourceManager.getLabelResource("Label");

    public void addListener(VisualProxyListener listener);

    public String getTitle();

    public void initialize();

    public void refresh();

    public void refresh(Object obj);

    public void removeListener(VisualProxyListener listener);

    public void shutDown();

    public void synchronize();

    public void synchronize(SynchronizationListener listener);
}
