/*
 * Builds a settings table for one target device. Initialization fetches the data set named by the
 * first settings parameter. On the Swing thread it then adds one row renderer per child of that
 * data set, or a single disabled placeholder row when there are no children. Each row renderer
 * fills its null cells lazily: it marks them with UNKNOWN_COMPONENT, posts the creation work to
 * the conduit, and writes the results back on the Swing thread before asking the model to update
 * that row. incrementCalls and decrementCalls bracket each posted job, and _shutDown stops UI
 * updates that finish after shutdown.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.SortedTableModel;

import core.Element;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class SingleDeviceSettingsTable extends SettingsTable {

  public SingleDeviceSettingsTable(OutputConduit conduit, Hashtable params) {
    // "Target" and "Settings" come straight from params; "ConfigResource" falls back to _core when
    // the key is absent.
    this(conduit, (String) params.get("Target"), (String) params.get("Settings"), params
        .containsKey("ConfigResource") ? (ConfigResource) params.get("ConfigResource") : _core);
  }

  protected SingleDeviceSettingsTable(OutputConduit conduit, String target, String settings,
      ConfigResource resource) {
    super(new CachedOutputConduitAdapter(conduit), target, settings, resource);
  }

  protected void onInitialize() throws OutputConduitException {
    // The device name is appended only when a print title exists; for example, title "Settings"
    // and name "Lab1" become "Settings: Lab1".
    String title = _table.getPrintTitle();

    if (title != null) {
      _table.setPrintTitle(title + ": " + _conduit.callMethod(_target, "getName").stringValue());
    }

    final String setting = _params.get(0);
    // The path segment is the text between the first "." and ".*" of the first setting:
    // "x.network.*" gives substring(2, 9) = "network", so target + ".network" is fetched; a
    // setting without ".*" after its first dot makes substring throw.
    Element params = _conduit.getData(_target
        + "."
        + setting.substring(setting.indexOf(".") + 1, setting.indexOf(".*")));

    if (params.getNumChildren() > 0) {
      // The enumeration is taken here, off the Swing thread, and consumed later inside the
      // Runnable.
      final Enumeration e = params.getChildNames();
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          SortedTableModel model = (SortedTableModel) _table.getModel();

          while (e.hasMoreElements()) {
            SingleTableRowRenderer renderer = new SingleTableRowRenderer((String) e.nextElement());
            renderer.setActive();
            model.addRenderer(renderer);
          }
        }
      });
    } else {
      // toString returns the label text so any string-based use of the cell value, such as
      // sorting, sees "None" rather than the component description.
      final JLabel firstLabel = new JLabel(_labels.getString("None")) {
        public String toString() {
          return getText();
        }
      };

      final JLabel otherLabel = new JLabel(" ") {
        public String toString() {
          return getText();
        }
      };

      // Placeholder row: column 0 shows the "None" label and every other column a blank label;
      // nothing is editable, setValue ignores input, and activating the row disables the whole
      // table.
      final AbstractTableRowRenderer renderer = new AbstractTableRowRenderer() {
        protected void onSortColumnChanged() {
        }

        protected void onSetActive() {
          _table.setEnabled(false);
        }

        public Class getColumnClass(int column) {
          return JLabel.class;
        }

        public Object getValue(int column) {
          return column == 0 ? (Object) firstLabel : (Object) otherLabel;
        }

        public void setValue(int column, Object value) {
        }

        public boolean isEditable(int column) {
          return false;
        }
      };

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          renderer.setActive();
          ((SortedTableModel) _table.getModel()).addRenderer(renderer);
        }
      });
    }

    super.onInitialize();
  }

  /**
   * Row renderer for one child data set of the target, identified by its name in _dataSet.
   */
  class SingleTableRowRenderer extends AbstractTableRowRenderer {

    String _dataSet;

    protected SingleTableRowRenderer(String dataSet) {
      _dataSet = dataSet;
    }

    protected void onSetActive() {
      final LinkedList params = new LinkedList();

      // Each still-null cell is marked UNKNOWN_COMPONENT before its parameter is queued, so a
      // later activation does not request it a second time.
      for (int i = 0; i < _components.length; i++) {
        if (_components[i] == null) {
          _components[i] = UNKNOWN_COMPONENT;
          params.add(_params.get(i));
        }
      }

      if (params.size() > 0) {
        // One count per posted job; the matching decrementCalls runs at the end of the job whether
        // or not any components came back.
        incrementCalls();

        _conduit.post(new Runnable() {
          public void run() {
            final HashMap components = createComponents(_target, _dataSet, params, SingleTableRowRenderer.this);

            if (components.size() > 0 && !_shutDown) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  for (Object str : components.keySet()) {
                    // Result keys are parameter names, and their position in _params gives the
                    // column to fill.
                    _components[_params.indexOf(str)] = (JComponent) components.get(str);
                  }

                  ((SortedTableModel) _table.getModel()).update(SingleTableRowRenderer.this);
                }
              });
            }

            decrementCalls();
          }
        });
      }
    }

    protected void onSortColumnChanged() {
      // Only the sort column is loaded here, so the sorter has a real component to compare for
      // this row.
      if (_components[_sortedColumn] == null) {
        // The column is copied so that a later change of _sortedColumn cannot redirect the posted
        // job.
        final int sortedColumn = _sortedColumn;
        _components[sortedColumn] = UNKNOWN_COMPONENT;
        incrementCalls();

        _conduit.post(new Runnable() {
          public void run() {
            final JComponent component = createComponent(_target, _dataSet, _params
                .get(sortedColumn), SingleTableRowRenderer.this);

            if (component != null && !_shutDown) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  _components[sortedColumn] = component;
                  ((SortedTableModel) _table.getModel()).update(SingleTableRowRenderer.this);
                }
              });
            }

            decrementCalls();
          }
        });
      }
    }
  }
}
