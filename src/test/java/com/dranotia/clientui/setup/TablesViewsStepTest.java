/*
 * Drives the setup wizard from the welcome dialog through its tables and views step, then checks
 * the result in two places. After logging in, it clicks three welcome choices, moves past the
 * first wizard step, clicks the table box, switches tabs, clicks the view box and finishes. It
 * then polls the server's global persistent data until the custom tables and custom views hold the
 * sample names. Finally it reopens the wizard and polls until both boxes show as selected.
 */
package com.dranotia.clientui.setup;

import static com.dranotia.clientui.setup.SetupWizardTest.*;
import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.util.MVPCheckBox;

import core.ListElem;
import core.ObjectStoreException;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import purple.CoreServiceFactory;
import purple.CoreSession;

/**
 * The tables and views step of the setup wizard stores a sample custom table and a sample custom
 * view, and shows them as made when the wizard is opened again.
 */
public class TablesViewsStepTest
{
  @Test
  public void stepStoresTheSampleTableAndViewAndShowsThemAgain() throws Exception
  {
    open("admin", "standin");
    Window welcome = welcome();
    click(box(welcome, "Setup.UserAccountsGroups"));
    click(box(welcome, "Setup.DeviceDiscovery"));
    click(box(welcome, "Setup.TablesViews"));
    later(welcome, "Ok");

    // step 1: the sample folders as they are; step 2: a sample table and a sample view
    final Window wizard = wizard();
    later(wizard, "Next");
    click(usable(wizard, "PageCountTable"));
    // The tabbed pane is switched on the event thread and before the view's box is looked up.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        ((JTabbedPane) find(wizard, JTabbedPane.class)).setSelectedIndex(1);
      }
    });
    click(usable(wizard, "StatusAndSuppliesView"));
    later(wizard, "Finish");

    final CoreSession server = CoreServiceFactory.getInstance().getCoreService("localhost", null).requestSession("");
    final String global = server.callRule("GetPersistentData", new ListElem().add("global")).stringValue();
    waitFor(new Callable()
    {
      public Object call() throws Exception
      {
        try
        {
          // Both names must appear in the printed data; with && the views are read only once the
          // tables already hold the table.
          return server.callMethod(global, "getData", new ListElem().add("MarkVision").add("CustomTables")).print("")
              .indexOf("Page count table") >= 0
              && server.callMethod(global, "getData", new ListElem().add("MarkVision").add("CustomViews")).print("")
              .indexOf("Status and supplies view") >= 0;
        }
        catch (ObjectStoreException e)
        {
          // Null makes waitFor poll again, so a failed read counts as not yet stored until its
          // 60-second limit runs out.
          return null;
        }
      }
    });

    Window reopened = welcome();
    click(box(reopened, "Setup.TablesViews"));
    later(reopened, "Ok");
    final Window again = wizard();
    waitFor(new Callable()
    {
      public Object call()
      {
        MVPCheckBox table = any(again, "PageCountTable");
        MVPCheckBox view = any(again, "StatusAndSuppliesView");
        // The null checks let the poll retry while the reopened wizard does not yet show either
        // box.
        return table != null && table.isSelected() && view != null && view.isSelected();
      }
    });
  }
}
