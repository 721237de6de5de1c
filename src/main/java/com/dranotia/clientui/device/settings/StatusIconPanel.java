/*
 * Shows a device's status as a coloured icon plus text, and exposes a sort key through toString. A
 * static block loads five icons and five severity numbers, keyed by the same names. initialize
 * registers for "deviceStatus" events and reads the current status both synchronously and
 * asynchronously, passing every result to event. Targets containing ";" get a "not configurable"
 * text instead. event walks each status entry, takes the icon and severity from it, accumulates
 * the status texts, and posts an EVENT_COMPLETE notice on the Swing thread.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVLabel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.printer.StatusPanel;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;

import java.awt.Font;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class StatusIconPanel extends MVLabel implements EventListener {

  /**
   * The sort string starts with this single digit, so Ready (0) sorts first and Unknown (4) sorts
   * last.
   */
  static final int SEVERITY_LEVEL_READY   = 0;
  static final int SEVERITY_LEVEL_WARNING = 1;
  static final int SEVERITY_LEVEL_ERROR   = 2;
  static final int SEVERITY_LEVEL_OTHER   = 3;
  static final int SEVERITY_LEVEL_UNKNOWN = 4;
  
  /**
   * Both tables are shared by all instances and keyed by the same five severity names.
   */
  static Hashtable _severityTable = new Hashtable(5);
  static Hashtable _icons         = new Hashtable(5);
    
  String _target;
  String _category;
  int    _severity = SEVERITY_LEVEL_UNKNOWN;
  String _status   = "";
  String _sortString = "";
  
  static {
    // One try covers all five loads, so an IOException stops the remaining icons from loading and
    // only prints a message; the severity table below is filled regardless.
    try {
      _icons.put("Unknown", new ImageIcon(ImageLoader.getImage("/graphics/blue.gif")));        
      _icons.put("Ready", new ImageIcon(ImageLoader.getImage("/graphics/green.gif")));
      _icons.put("Other", new ImageIcon(ImageLoader.getImage("/graphics/magenta.gif")));
      _icons.put("Warning", new ImageIcon(ImageLoader.getImage("/graphics/yellow.gif")));
      _icons.put("Error", new ImageIcon(ImageLoader.getImage("/graphics/red.gif")));
    }
    catch(IOException e) { System.err.println("Error loading StatusIconPanel icons: " + e.getMessage()); }
    
    _severityTable.put("Unknown", new Integer(SEVERITY_LEVEL_UNKNOWN));
    _severityTable.put("Ready",   new Integer(SEVERITY_LEVEL_READY));
    _severityTable.put("Other",   new Integer(SEVERITY_LEVEL_OTHER));
    _severityTable.put("Warning", new Integer(SEVERITY_LEVEL_WARNING));
    _severityTable.put("Error",   new Integer(SEVERITY_LEVEL_ERROR));
  }

  public StatusIconPanel(OutputConduit conduit, Hashtable params) {
    super(conduit);
    _target = (String) params.get("Target");
    setVerticalAlignment(TOP);
  }

  public void event(String target, String category, Element data) {
    ElementIterator itr = data.iterator();   
    
    // Empty data returns at once, leaving the text, icon and sort string unchanged and firing no
    // completion event.
    if(!itr.hasNext()) return;
    
    while(itr.hasNext()) { 
      Element el = itr.next();

      try {
        // A severity name missing from the table keeps level UNKNOWN, and the icon lookup below
        // then returns null.
        int    severityLevel = SEVERITY_LEVEL_UNKNOWN;
        String severityName  = el.getChild("severity").stringValue();
        
        Object severityValue = _severityTable.get(severityName);
        if (severityValue != null)
        {
          severityLevel = ((Integer)severityValue).intValue();
        }

        setIcon((ImageIcon)_icons.get(severityName));
       
        _status = StatusPanel.getStatus(el);
        
        // Texts accumulate across entries and calls: "Paper Low" followed by "Tray Open" gives
        // "Paper Low ; Tray Open"; any status already contained in the text, even as a substring,
        // is dropped.
        if (!this.getText().contains(_status))
        {
          // Do not allow the same text to reappear.
          if (this.getText().equals(""))
          {
            setText(_status);
          }
          else
          {
            setText(this.getText() + " ; " + _status);
          }
        }

        // With several entries, the icon and severity of the last entry processed win.
        _severity = severityLevel;
         
      } catch(ObjectStoreException e) {
        // When reading the severity child throws, the accumulated text is replaced by "Unknown"
        // and the icon and level are reset to match.
        _status = "Unknown";
        setText(_status);
        setIcon((ImageIcon)_icons.get(_status));
        _severity = SEVERITY_LEVEL_UNKNOWN;
        
      }
       
      // For example, severity 2 with status "Paper Jam" gives "2 Paper Jam".
      _sortString = Integer.toString(_severity) + " " + _status;                 
            
      // One completion notice is queued per entry, not once per call.
      SwingUtilities.invokeLater( new Runnable() {
        public void run() {
          eventOccurred(StatusIconPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
          revalidate();
          repaint();
        }   
      });
    }
  }

  public String getTitle() {
    return getText();
  }

  public void initialize() {
    // Only targets without ";" are observed and queried.
    if(_target.indexOf(";") == -1) {
      try {
        _conduit.addObserver(_target, "deviceStatus", this);
        event(_target, "deviceStatus", _conduit.getData(_target + ".status.deviceStatus"));
      } catch(OutputConduitException e) {
        // If the synchronous path fails, a one-entry list holding an empty map is fed to event so
        // that it goes through the same per-entry handling.
        event(_target, "deviceStatus", new ListElem().add(new MapElem()));
      } 

    // A second, asynchronous read; if it fails, an empty list is passed, which event ignores.
    _conduit.getData(_target + ".status.deviceStatus", new DataListener() {
      public void dataRequestFailed(GetDataException e) {
        event(_target, "deviceStatus", new ListElem());
      }

      public void dataUpdate(Hashtable data) {
         event(_target, "deviceStatus", ((Element)data.get(_target + ".status.deviceStatus")));
       }
     });
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          setText(VisualProxy._labels.getString("NotConfigurable"));
          setFont(ControlFactory.INDETERMINATE_FONT);
          eventOccurred(StatusIconPanel.this, new String(), MVEventListener.EVENT_COMPLETE);
        }
      });
    }
  }

  public void setFont(Font font) {
    // The first font is applied as given; once the current font is italic, every new font is
    // derived in italic.
    super.setFont(getFont() == null || !getFont().isItalic() ? 
                  font : FontFactory.getInstance().deriveFont(font, Font.ITALIC));
  }

  public String toString() {
    return _sortString;
  }

  public void shutDown() {
    _conduit.removeObserver(_target, "deviceStatus", this, new RemoveObserverAdapter());
  }
}
