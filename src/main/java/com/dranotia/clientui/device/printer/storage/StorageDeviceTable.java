/*
 * A storage device settings table that shows values ending in " *" in gray, and keeps a leading
 * "None" row with an empty third column in plain table colors. It reports the selected
 * first-column values, minus those two kinds of rows, to listeners as one semicolon-joined string.
 * Its minimum and preferred heights are capped at 150 pixels.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.SingleDeviceSettingsTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class StorageDeviceTable extends SingleDeviceSettingsTable
{
   /**
    * One static renderer shared by every instance and column; each cell value must be a
    * JComponent, which is restyled and returned itself, while null gives an empty JLabel.
    */
   static TableCellRenderer _cellRenderer = new TableCellRenderer()
      {
         public Component getTableCellRendererComponent(JTable table,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean hasFocus,
                                                        int row,
                                                        int column)
         {
            if (value != null)
            {
               JComponent c = (JComponent) value;
               
               c.setFont(table.getFont());

               // Values marked " *" are drawn gray, light gray when selected, so they look
               // inactive.
               if (c.toString().endsWith(" *"))
               {
                  c.setForeground(isSelected ? Color.lightGray : Color.gray);
                  c.setBackground(isSelected ? UIManager.getColor("Table.selectionBackground") 
                                 : UIManager.getColor("Table.background"));
               }
               else if (row == 0 && table.getValueAt(row, 0).toString().equals(VisualProxy._labels.getString("None")) && table.getValueAt(row, 2).toString().length() == 0)
               {
                  // Row 0 holding the "None" label with an empty third column keeps the plain
                  // table colors even when selected.
                  c.setForeground(UIManager.getColor("Table.foreground"));
                  c.setBackground(UIManager.getColor("Table.background"));
               } else
               {
                  c.setForeground(isSelected ? UIManager.getColor("Table.selectionForeground") 
                                 : UIManager.getColor("Table.foreground"));
                  c.setBackground(isSelected ? UIManager.getColor("Table.selectionBackground") 
                                 : UIManager.getColor("Table.background"));
               }
                              
               // The component is enabled or disabled to match the table.
               c.setEnabled(table.isEnabled());

               // The component is also enabled or disabled to match the table.
               return c;
            } else
            {
               return new JLabel();
            }
         }
      };

   public StorageDeviceTable(OutputConduit conduit, String description)
   {
      super(conduit,description,"StorageDeviceTable",_core);

      // Unlike ResourceTablePanel.valueChanged, this listener does not skip adjusting events, so
      // it also fires for intermediate selection changes.
      _table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged( ListSelectionEvent event)
         {
            String selections = "";
            int[] selectedRowIndexes = _table.getSelectedRows();

            for (int i = 0; i < selectedRowIndexes.length; i++)
            {
               String v = _table.getValueAt(selectedRowIndexes[i], 0).toString();

               // Skip items marked with " *" and the empty "None" row.
               if (!v.endsWith(" *") && !(_table.getValueAt(selectedRowIndexes[i], 0).toString().equals(VisualProxy._labels.getString("None")) && _table.getValueAt(selectedRowIndexes[i], 2).toString().length() == 0))
               {
                  // Joins the kept values with ";", e.g. selected rows "A", "B *" and "C" give
                  // "A;C".
                  selections += (selections.length() > 0) ? ";" + v : v;
               }
            }

            // Fire event with the selected names.
            eventOccurred(StorageDeviceTable.this, selections, MVEventListener.EVENT_SELECTION);
         }
      });

      TableColumnModel cmodel = _table.getColumnModel();

      // Every column uses the shared renderer, so the marking applies to whole rows.
      for (int i = 0; i < cmodel.getColumnCount(); i++)
      {
         cmodel.getColumn(i).setCellRenderer(_cellRenderer);
      }
   }
   
   public Dimension getMinimumSize()
   {
      Dimension dimension = super.getMinimumSize();
      // Caps the height at 150, e.g. 220 becomes 150 and 90 stays 90; the width is unchanged.
      dimension.height = dimension.height > 150 ? 150 : dimension.height;
      return dimension;
   }
   
   public Dimension getPreferredSize()
   {
      Dimension dimension = super.getPreferredSize();
      dimension.height = dimension.height > 150 ? 150 : dimension.height;
      return dimension;
   }
}
