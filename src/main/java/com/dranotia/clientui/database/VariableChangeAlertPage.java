/*
 * Configuration page for the VariableChange service. It reads which printers the service is active
 * for, and on synchronize it tests and then sets the database writer settings, followed by the
 * printer selection. onInitialize turns the service's "Is Active" reply into the _selectedPrinters
 * string, either "all" or a ";"-joined list of device names, and passes it to the inherited
 * printer panel. synchronizeSelected reads that same string back, so the two share the field. Each
 * call handed to the SynchronizationMonitor is first counted with incrementCalls.
 */
package com.dranotia.clientui.database;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationMonitor;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.StringElem;

import java.awt.Color;
import java.awt.GridLayout;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class VariableChangeAlertPage extends DatabasePanelWithPS {
  //**************************************************************************
  // Public Constructors
  //**************************************************************************
  public VariableChangeAlertPage(OutputConduit conduit) {
    super(conduit, "VariableChange",
          "capabilities.variableChange\nTRUE\nEQUAL\n");

    JPanel panel = new JPanel();
    panel.setLayout(new GridLayout(2, 1));
    panel.setBackground(Color.white);
    panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
  }

  //**************************************************************************
  // Public Methods
  //**************************************************************************
  public String getTitle() {
    // The same label is used as the page name inside the error message built in onSynchronize.
    return _labels.getString("VariableChangeAlert");
  }

  public void setEnabled(boolean val) {
    super.setEnabled(val);
  }

  //**************************************************************************
  // Protected Methods
  //**************************************************************************
  protected void onInitialize() throws OutputConduitException {
    // The Is Active query names allDevices with a null data element; the reply is read as a map
    // from child names to values.
    MapElem allDevices = new MapElem();
    allDevices.addChild("name", new StringElem("allDevices"));
    allDevices.addChild("data", NullElem.getInstance());

    ListElem req = new ListElem();
    req.add("VariableChange");
    req.add("Configure");
    req.add(new ListElem().add("Is Active").add(allDevices));

    Element all = _conduit.callRule("CallService", req);

    // An "all" child that is true wins over any per-device entries, so the device loop is skipped
    // entirely.
    if (all.hasChild("all") && all.getChild("all").booleanValue()) {
      _selectedPrinters = "all";
    } else {
      _selectedPrinters = "";

      Enumeration e = all.getChildNames();
      String name = null;
      while (e.hasMoreElements()) {
        name = (String)e.nextElement();
        if (!name.equals("all") && all.getChild(name).stringValue().equals("true")) {
          // Only children whose string value is "true" are kept, joined with ";". For example,
          // all=false, p1="true", p2="false", p3="true" gives "p1;p3".
          _selectedPrinters += (_selectedPrinters.length() > 0 ? ";" : "") + name;
        }
      }
    }

    // invokeLater queues the panel refresh on the Swing event dispatch thread, because Swing
    // components are only touched there.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        _printerPanel.refresh(_selectedPrinters);
      }
    });
  }

  protected void onSynchronize(SynchronizationMonitor calls) {
    // When a database is chosen, its writer settings are tested and set. Otherwise an empty
    // writerData map and a "none" printer selection are sent.
    if (!_databaseName.equals(DISPLAY_NONE)) {
      try {
        calls.incrementCalls();
        ListElem testArgs = new ListElem();
        testArgs.add("Test");
        MapElem partialDataMap = new MapElem();
        partialDataMap.addChild("name", new StringElem("writerData"));
        MapElem fullDataMap = new MapElem();
        // The driver of the chosen database decides which writer parameters go out: URL, user,
        // driver class and password for a URL driver, a directory for a directory driver, and
        // neither otherwise.
        DatabaseDriver dd = (DatabaseDriver)_databaseDrivers.get(_databaseName);
        fullDataMap.addChild("writerName", new StringElem(dd.getWriter()));
        MapElem writerParamsMap = new MapElem();
        writerParamsMap.addChild("type", new StringElem(_databaseType));
        if (dd.hasUrl()) {
          writerParamsMap.addChild("url", new StringElem(_url.getText()));
          writerParamsMap.addChild("userId", new StringElem(_userId.getText()));
          writerParamsMap.addChild("dbDriverClassName", new StringElem(dd.getDriverClass()));
          String userPassword = String.valueOf(_password.getPassword());
          // While the password field still shows the placeholder text, the stored _initialPassword
          // is sent instead of the placeholder.
          writerParamsMap.addChild("userPassword", new StringElem(userPassword.equals(PASSWORD_PLACEHOLDER) ? _initialPassword : userPassword));
        }
        else if (dd.hasDirectory()) {
          writerParamsMap.addChild("directory", new StringElem(_directory.getText()));
        }
        fullDataMap.addChild("writerParams", writerParamsMap);
        partialDataMap.addChild("data", fullDataMap);
        testArgs.add(partialDataMap);

        ListElem req = new ListElem();
        req.add("VariableChange");
        req.add("Configure");
        req.add(testArgs);

        // The Test call is not tracked by the monitor. A reply whose state is ERROR is turned into
        // a RuleException, so the Set call is skipped.
        Element retVal = _conduit.callRule("CallService", req);
        if(retVal.getChild("state").stringValue().equals("ERROR")) {
          throw new RuleException("Configure", testArgs, new Exception());
        }

        // Test passed; send the same arguments again as a "Set" request
        testArgs.setChild(0, new StringElem("Set"));
        _conduit.callRule("CallService", req, calls);
      }
      catch (RuleException e) {
        // A failed test is recorded on the monitor and reported to the user as an error message
        // naming this page and the database.
        calls.ruleFailed(e);
        eventOccurred(this, 
                      MessageFormat.format(_labels.getString("DatabaseNotFound"), getTitle(), _databaseName), 
                      MVEventListener.EVENT_ERRORMESSAGE);
      }

      // This sits outside the try, so the printer selection is still sent even when the database
      // test failed.
      synchronizeSelected(calls, "VariableChange");
    }
    else {
      MapElem partialDataMap = new MapElem();
      partialDataMap.addChild("name", new StringElem("writerData"));
      partialDataMap.addChild("data", new MapElem());

      calls.incrementCalls();
      _conduit.callRule("CallService",
               new ListElem().add("VariableChange")
                             .add("Configure")
                             .add(new ListElem().add("Set")
                                                .add(partialDataMap)),
               calls);
      synchronizeUnselected(calls, "VariableChange");
    }
  }

  private void synchronizeSelected(SynchronizationMonitor calls, String rule) {
    MapElem printerSelectionOuter = new MapElem();
    MapElem printerSelectionInner = new MapElem();

    // The literal "all" maps to typeName all with null data. Any other value is treated as a
    // device id list.
    if (_selectedPrinters.equals("all")) {
      printerSelectionInner.addChild("typeName", new StringElem("all"));
      printerSelectionInner.addChild("typeData", NullElem.getInstance());
    }
    else {
      printerSelectionInner.addChild("typeName", new StringElem("absoluteDeviceIdList"));
      // "p1;p3" becomes the list [p1, p3]. An empty string yields no tokens and so an empty list.
      StringTokenizer tokens = new StringTokenizer(_selectedPrinters, ";");
      
      ListElem list = new ListElem();
      while (tokens.hasMoreTokens()) {
        list.add(tokens.nextToken());
      }
      printerSelectionInner.addChild("typeData", list);
    }

    printerSelectionOuter.addChild("name", new StringElem("printerSelection"));
    printerSelectionOuter.addChild("data", printerSelectionInner);

    calls.incrementCalls();
    _conduit.callRule("CallService",
             new ListElem().add(rule)
                           .add("Configure")
                           .add(new ListElem().add("Set")
                                              .add(printerSelectionOuter)),
             calls);
  }

  /**
   * Sends typeName none, clearing the printer selection when no database is chosen.
   */
  private void synchronizeUnselected(SynchronizationMonitor calls, String rule) {
    MapElem printerSelectionOuter = new MapElem();
    MapElem printerSelectionInner = new MapElem();

    printerSelectionInner.addChild("typeName", new StringElem("none"));
    printerSelectionInner.addChild("typeData", NullElem.getInstance());

    printerSelectionOuter.addChild("name", new StringElem("printerSelection"));
    printerSelectionOuter.addChild("data", printerSelectionInner);

    calls.incrementCalls();
    _conduit.callRule("CallService",
             new ListElem().add(rule)
                           .add("Configure")
                           .add(new ListElem().add("Set")
                                              .add(printerSelectionOuter)),
             calls);
  }
}
