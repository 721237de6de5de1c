package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.AddObserverAdapter;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.util.ConfigResource;
import com.dranotia.util.MVPLinkLabel;
import com.dranotia.util.PopupMenuManager;
import com.dranotia.util.PopupMenuProvider;
import com.dranotia.util.SortedTableModel;

import core.Element;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Multiple-device settings table.
 */
public class MultipleDeviceSettingsTable extends SettingsTable implements PopupMenuProvider
{
   /* ------------------------------ VARIABLES ------------------------------ */
   
   // the key used to gen popup menu contributions
   static final String POPUP_MENU_PROVIDER_KEY = "multipleDeviceSettingsTable";
   Hashtable _hashParam;
   HashMap _components;
   private Object _arrayList;
   private int _arrIndx;
   /* -------------------------- MULTIPLE DEVICE SETTINGS TABLE PUBLIC METHODS -------------------------- */

   /**
    * Construct new MultipleDeviceSettingsTable from the "Target", "Settings" and
    * optional "ConfigResource" entries of the given parameters.
    */
   public MultipleDeviceSettingsTable(OutputConduit conduit, Hashtable hashParam)
   {
	  // Falls back to _core when no "ConfigResource" entry is given.
	  this(conduit,(String)hashParam.get("Target"), (String)hashParam.get("Settings"),
           hashParam.containsKey("ConfigResource") ? (ConfigResource)hashParam.get("ConfigResource") : _core);
      _hashParam = hashParam;
   }


   /* -------------------- MULTIPLE DEVICE SETTINGS TABLE PROTECTED METHODS -------------- */

   /**
    * Construct new MultipleDeviceSettingsTable for the given devices and table settings.
    */
   protected MultipleDeviceSettingsTable(OutputConduit conduit, final String target, String settings, ConfigResource reso)
   {
      super(conduit, target, settings, reso);
      // Any set of rows can be selected, and all of them are reported.
      _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      final SortedTableModel model = (SortedTableModel)_table.getModel();

      // add a listener to this table to return selected devices
      model.addListSelectionListener(new ListSelectionListener()
      {
         public void valueChanged(ListSelectionEvent e)
         {
            // Skips interim events, so one event is sent per finished selection change.
            if(!e.getValueIsAdjusting())
            {
               int[] selectedRows = _table.getSelectedRows();
               String bidiDevices = "";
               for(int i=0;i<selectedRows.length;i++)
               {
                  // Joins the selected devices with ";" in selected-row order, e.g. rows for "a"
                  // and "b" give "a;b". An empty selection gives "".
                  bidiDevices += (bidiDevices.length()>0 ? ";" : "") + ((MultipleTableRowRenderer)model.getRenderer(selectedRows[i])).getDevice();
               }
               eventOccurred(this, bidiDevices, MVEventListener.EVENT_SELECTION);
            }
         }
       });
    }

   public void getPopupMenu(String menuKey, JPopupMenu popupMenu)
   {
    //first add the devices submenu
    JPopupMenu devices = PopupMenuManager.getPopupMenu("deviceFactory");
    JPopupMenu sortedTable = PopupMenuManager.getPopupMenu("convSortedTable");

    // Adding an item to this menu takes it out of its source menu. The array is taken before the
    // loop, so the loop still sees every item.
    MenuElement[] smenu = devices.getSubElements();
    for(int i=0;i<smenu.length;i++)
      popupMenu.add((JMenuItem)smenu[i]);

    // Adds a separator only if the menu already holds something, including items that were there
    // before this call.
    if(popupMenu.getComponentCount() > 0)
      popupMenu.addSeparator();

    MenuElement[] vmenu = sortedTable.getSubElements();
    for(int i=0;i<vmenu.length;i++)
      popupMenu.add((JMenuItem)vmenu[i]);
   }

   /* --------------- MULTIPLE DEVICE SETTINGS TABLE CALL-BACK METHODS ---------------- */

   protected void onInitialize() throws OutputConduitException
   {
	   if (_hashParam.containsKey("Data"))
	   {
	   String serviceName = (String)_hashParam.get("Data");
	   String fieldName = (String)_hashParam.get("Title");
	   Method methodsList[], getList = null;
	   Object callObject = null, value = null;

	   try {
		    // The class is "com.dranotia." plus the "Data" value. Only its own declared methods are
		    // searched: a static getInstance(conduit, target) supplies the object, and "get" + the
		    // "Title" value supplies the list.
		    methodsList = Class.forName("com.dranotia."+serviceName).getDeclaredMethods();

	        for(int i = 0; i < methodsList.length; i++)
	        {
	        	String methodName = methodsList[i].getName();
	          	if (methodName.equals("getInstance"))
	        	{
	        		Object [] paramHashTable = {_conduit, _target};
	          		callObject = methodsList[i].invoke(null,
	        			paramHashTable);
	        	}
	          	else if (methodName.substring(3).equals(fieldName) &&methodName.startsWith("get"))
	        		getList=methodsList[i];
	        }
	        // Passing null as the arguments calls the getter with no arguments.
	        if (getList != null)
	        {
	        	value=getList.invoke(callObject, null);
	        	_arrayList = value;
	        }
	      }
	      //handle exception
	      catch (ClassNotFoundException e) {
	         // Failures are only printed, and initialization carries on with _arrayList left as it
	         // was.
	         System.out.println ("Calls Not Found Exception :: "+ e.getMessage());
	      }
	      catch(IllegalAccessException e){
	    	  System.out.println ("Illegal Method Exception "+e.getMessage());
	      }
	     catch(InvocationTargetException e)
	    		 {
	    		 System.out.println("Invocation target exception "+e.getCause());
	    		 }
	    }

      // Each ";"-separated device becomes one row, in order. Empty tokens are skipped, so "a;;b"
      // gives two rows.
      final StringTokenizer tokens = new StringTokenizer(_target, ";");
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            SortedTableModel model = (SortedTableModel)_table.getModel();
            while(tokens.hasMoreTokens())
            {
               MultipleTableRowRenderer renderer = new MultipleTableRowRenderer(tokens.nextToken());
               renderer.setActive();
               model.addRenderer(renderer);
            }
         }
      });

      // The rows are only queued on the GUI thread, so they may not exist yet when this runs.
      super.onInitialize();
   }

   /**
    * Returns the next row's components from the object store list.
    */
   protected HashMap createObjStrComponents()
   {
	   // Each call hands out the next entry of the list and advances the index, so rows take
	   // entries in the order they ask for them. The list must be an ArrayList of HashMaps, and a
	   // call past its last entry throws.
	   HashMap comp = (HashMap)((ArrayList)_arrayList).get(_arrIndx);
	   _arrIndx++;
	   return comp;
   }

   /**
    * Scoped editior component for inactive devices
    */
   class InactiveDeviceEditorComponent extends InactiveDeviceRendererComponent
   {
      /**
       * Construct InactiveDeviceEditorComponent
       */
      protected InactiveDeviceEditorComponent(String device, MultipleTableRowRenderer renderer)
      {
         super(device, renderer);

         // handle the refresh link directly
         _refreshLinkLabel.addActionListener(new ActionListener(){
            // Only the editor panel reacts to the link; the renderer panel just paints it.
            public void actionPerformed(ActionEvent ae){onRefresh();}
         });
      }

      /**
       * Now execute the refresh logic
       */
      protected void onRefresh()
      {
         // The refresh runs as a posted task on the conduit rather than in the click handler.
         _conduit.post(new Runnable(){
            public void run()
            {
            try
            {
               // The name is fetched first. If that fails, the outer catch drops the call and no
               // refresh message is posted.
               final String deviceName = _conduit.callMethod(_device, "getName").stringValue();

               try
               {
                  // first post a message that we're refreshing this device
                  eventOccurred(MultipleDeviceSettingsTable.this,
                     MessageFormat.format(VisualProxy._labels.getString("RefreshingX"),deviceName),
                     MVEventListener.EVENT_STATUSMESSAGE);

                  // now execute the method
                  _conduit.callMethod(_device, "refresh");

                  // now post a message that we're finished refreshing
                  eventOccurred(MultipleDeviceSettingsTable.this,
                     MessageFormat.format(VisualProxy._labels.getString("FinishedRefreshingX"),deviceName),
                     MVEventListener.EVENT_STATUSMESSAGE);
               }
               catch(MethodException mex)
               {
                  // post a message indicating we've had an error refreshing this device
                  eventOccurred(MultipleDeviceSettingsTable.this,
                     MessageFormat.format(VisualProxy._labels.getString("ErrorRefreshingX"), deviceName),
                     MVEventListener.EVENT_ERRORMESSAGE);
               }
            }
            catch(MethodException innerMex){}
            }
         });
      }
   }

   /**
    * Scoped rendering component for inactive devices
    */
   class InactiveDeviceRendererComponent extends JPanel
   {
      /* ------------------------------ VARIABLES ------------------------------ */

      String _device;
      MultipleTableRowRenderer _renderer;
      VisualProxy _categoryIconPanel;
      MVPLinkLabel _refreshLinkLabel;
      int _offset;

      /* -------------------------- INACTIVE DEVICE RENDERER COMPONENT PROTECTED METHODS -------------------------- */

      protected InactiveDeviceRendererComponent(String device, MultipleTableRowRenderer renderer)
      {
         _device = device;
         _renderer = renderer;

         // use a multiple component center box that has no right or left spacing
         setLayout(new LayoutManager(){
            public Dimension minimumLayoutSize(Container parent)
            {
               // The reported width is only 1 because the table cell sets the width. The height is
               // that of the tallest child.
               Dimension ret = new Dimension(1,0);
               for(int i=0; i<parent.getComponentCount();i++)
                  ret.height = Math.max(ret.height, parent.getComponent(i).getMinimumSize().height);
               return ret;
            }
            public Dimension preferredLayoutSize(Container parent)
            {
               Dimension ret = new Dimension(1,0);
               for(int i=0; i<parent.getComponentCount();i++)
                  ret.height = Math.max(ret.height, parent.getComponent(i).getPreferredSize().height);
               return ret;
            }
            public void addLayoutComponent(String name, Component comp){}
            public void layoutContainer(Container parent)
            {
               // Children sit left to right at their preferred widths, starting at _offset, all as
               // tall as the tallest child.
               int height = preferredLayoutSize(parent).height;
               int loc=_offset;
               for(int i=0; i<parent.getComponentCount();i++)
               {
                  Component comp = parent.getComponent(i);
                  int width = comp.getPreferredSize().width;
                  comp.setBounds(loc,0,width,height);
                  loc+=width;
               }
            }
            public void removeLayoutComponent(Component comp){}
         });

         setBackground(Color.white);

         Hashtable hashParam = new Hashtable(1);
         hashParam.put("Target", _device);
         _categoryIconPanel = _conduit.requestVisualProxy("clientui.device.settings.CategoryIconPanel", hashParam);

         _categoryIconPanel.registerForEvent(MVEventListener.EVENT_COMPLETE, _renderer);
         add((JComponent)_categoryIconPanel);

         // add the rest of the contents
         JLabel label = new JLabel(" - " + VisualProxy._labels.getString("DeviceNotResponding") + " - ");
         add(label);
         _refreshLinkLabel = new MVPLinkLabel("Refresh");
         _refreshLinkLabel.setFocusPainted(false);
         add(_refreshLinkLabel);

         // mark this component as editable through a client property
         putClientProperty("Editable", new Boolean(true));
      }

      public void paint(Graphics g)
      {
         Rectangle oldClip = (Rectangle)g.getClip();
         // Widens the clip one pixel to the right before painting the children.
         g.setClip(oldClip.x, oldClip.y, oldClip.width+1, oldClip.height);
         super.paint(g);
      }

      public void setForeground(Color fg)
      {
         super.setForeground(fg);
         for(int i=0;i<getComponentCount();i++)
            getComponent(i).setForeground(fg);
      }

      public String toString()
      {
         // Relies on the icon panel and the label being the first two children, which the
         // constructor always adds.
         return getComponent(0).toString() + getComponent(1).toString();
      }

      protected void prepareForDisplay(int column)
      {
         // The offset is minus this cell's x position, so the children start left of the cell and
         // only the slice under this column shows. With the cell at x=120, children start at -120
         // and panel pixel 120 lands at the cell's left edge, so one strip runs across the whole
         // row.
         _offset = -_table.getCellRect(((SortedTableModel)_table.getModel()).getRow(_renderer),column,true).x;
         doLayout();
         setForeground(Color.gray);
      }

      protected void shutDown()
      {
         _categoryIconPanel.shutDown();
      }
   }

   /**
    * Scoped cell editor for inactive devices
    */
   class InactiveDeviceCellEditor extends SettingsTable.SettingsTableSettingsCellEditor implements CellEditorListener
   {
      /* ------------------------------ VARIABLES ------------------------------ */

      InactiveDeviceEditorComponent _editorComponent;
      boolean _editing = false;
      
      /* -------------------------- INACTIVE DEVICE CELL EDITOR PROTECTED METHODS -------------------------- */

      protected InactiveDeviceCellEditor(String device, MultipleTableRowRenderer renderer)
      {
         // our renderer thing
         add(new InactiveDeviceRendererComponent(device, renderer), BorderLayout.CENTER);
         // The editor keeps two panels: its own child is used when the row is rendered, and this
         // separate one is returned for editing with a working refresh link. Each owns an icon
         // panel, so shutDown() must close both.
         _editorComponent = new InactiveDeviceEditorComponent(device, renderer);
      }

      /* -------------------------- INACTIVE DEVICE CELL EDITOR CALL-BACK METHODS -------------------------- */

      // cell editor listener events
      public void editingCanceled(ChangeEvent e){_editing=false;}
      public void editingStopped(ChangeEvent e){editingCanceled(e);}

      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
      {
         _editorComponent.prepareForDisplay(column);
         // Set here so shutDown() knows an edit is in progress.
         _editing = true;
         return _editorComponent;
      }

      /* -------------------------- INACTIVE DEVICE CELL EDITOR PROTECTED METHODS -------------------------- */

      protected void prepareForDisplay(int column)
      {
         ((InactiveDeviceRendererComponent)getComponent(0)).prepareForDisplay(column);
      }

      protected void shutDown()
      {
         ((InactiveDeviceRendererComponent)getComponent(0)).shutDown();
         _editorComponent.shutDown();
         // Stops editing only if the table still has this editor open. editingStopped and
         // editingCanceled both just clear the flag.
         if(_editing)
            stopCellEditing();
      }
   }

   /**
    * Scoped TableRowRenderer used in model to get updates for a
    * particular device.  This is an inner class so that certain
    * state can be shared between instances of this renderer.
    */
   class MultipleTableRowRenderer extends AbstractTableRowRenderer implements EventListener
   {
      String _device;
      
      // cell editor if device is inactive
      InactiveDeviceCellEditor _inactiveEditor = null;
   
      /* -------------------------- MULTIPLE TABLE ROW RENDERER PROTECTED METHODS -------------------------- */
   
      /**
       * Constructor.
       */
      protected MultipleTableRowRenderer(String device)
      {
         _device = device;
      }

      /**
       * Define an EventListener interface; update the model
       */
      public void event(final String device, final String propertyName, final Element data)
      {
         // execute this from the GUI thread
         SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
               // if we have inactive device data, now do something about it
               if(data.stringValue().equals("bidiInactive"))
               {
                  // Repeated inactive events keep the existing editor rather than building a new
                  // one.
                  if(_inactiveEditor == null)
                     _inactiveEditor = new InactiveDeviceCellEditor(_device, MultipleTableRowRenderer.this);
               }
               else if(_inactiveEditor != null)
               {
                  // get rid of the inactive editor; we have active now
                  _inactiveEditor.shutDown();
                  // Any other status closes the editor and returns the row to normal rendering.
                  _inactiveEditor = null;
               }

               // update the model with the new values
               ((SortedTableModel)_table.getModel()).update(MultipleTableRowRenderer.this);
            }
         });
      }
      
      /**
       * Gets the value for the specified table column.
       */
      public Object getValue(int column)
      {
         // While inactive, every column returns the same editor, shifted to that column's
         // position.
         if(_inactiveEditor != null)
         {
            _inactiveEditor.prepareForDisplay(column);
            return _inactiveEditor;
         }
         else // active rendering
         {
            try
            {
               // default to an unknown component if we haven't retrieved our component yet
               JComponent comp = _components[column]==null ? UNKNOWN_COMPONENT : _components[column];

               // determine if we're selected or not
               boolean selected = _table.isRowSelected(((SortedTableModel)_table.getModel()).getRow(this));
               // Colours are reset on every call because the component is reused whether or not
               // the row is selected.
               comp.setBackground(UIManager.getColor(selected ? "Table.selectionBackground" : "Table.background"));
               comp.setForeground(UIManager.getColor(selected ? "Table.selectionForeground" : "Table.foreground"));
               return comp;
            }
            catch (Exception ex){return UNKNOWN_COMPONENT;}
         }
      }

      protected String getDevice(){return _device;}
      
      protected void onSetActive()
      {
         // now add ourself as an observer for the appropriate objects
         _conduit.addObserver(_device, "bidiStatus", this, new AddObserverAdapter());

         // finally do the actual component creation off of the GUI thread
         final List params = new LinkedList();
         for(int i=0;i<_components.length;i++)
         {
            // Missing columns are marked unknown right away, so a later call does not request them
            // again; params holds only their names.
            if(_components[i]==null)
            {
               _components[i] = UNKNOWN_COMPONENT;
               params.add(_params.get(i));
            }
         }

         // only fire off the request if we have something to gen...
         if(params.size()>0)
         {
            // Balanced by decrementCalls() at the end of the posted task.
            incrementCalls();
            _conduit.post(new Runnable(){
               public void run()
               {
                  // at the minimum get the bidi status data
                  try
                  {
                     // The bidi status is fetched first. If it cannot be read, the device is
                     // treated as inactive.
                     event(_device, "bidiStatus", _conduit.getData(_device+".bidiStatus"));
                  }
                  catch (GetDataException gex)
                  {
                     // assume the device is inactive
                     event(_device, "bidiStatus", new StringElem("bidiInactive"));
                  }
                  
                  // The object store path ignores params and takes the next list entry.
                  final HashMap components = _isObjectStore ? createObjStrComponents() : createComponents(_device, params, MultipleTableRowRenderer.this);
                  
                  // if we're not shutting down, assign the components back and update the model
                  if(components.size()>0 && !_shutDown)
                  {
                     // assign components and update model on the GUI thread
                     SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                           for(Object key :components.keySet())
                              {
                                 try{
                                    // Each key maps to its column by name. A key not found in
                                    // _params gives -1, the exception is swallowed, and that key
                                    // is skipped.
                                    _components[_params.indexOf(key.toString())] = (JComponent)components.get(key);
                                   }
                                 catch (Exception ex){}
                              }
                           ((SortedTableModel)_table.getModel()).update(MultipleTableRowRenderer.this);
                         }
                     });
                  }
                  decrementCalls();
               }
            });
         }
      }

      protected void onSortColumnChanged()
      {
         // create the sorted column's component if we don't have it yet
         if(_components[_sortedColumn] == null)
         {
            // make sure not to post more than we have to...
            final int sortedColumn = _sortedColumn;
            _components[sortedColumn] = UNKNOWN_COMPONENT;
            incrementCalls();
            _conduit.post(new Runnable(){
               public void run(){
                  // while this should in theory always return a component, it may not
                  final JComponent comp = createComponent(_device, _params.get(sortedColumn), MultipleTableRowRenderer.this);

                  // if we're not shutting down, assign the components
                  if(comp!=null && !_shutDown)
                  {
                     // assign components and update model on the GUI thread
                     SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                           _components[sortedColumn] = comp;
                           ((SortedTableModel)_table.getModel()).update(MultipleTableRowRenderer.this);
                        }
                     });
                  }
                  decrementCalls();
               }
            });
         }
      }

      protected void shutDown()
      {
         // Only active rows added the observer, so only they remove it.
         if(_active)
         {
            // remove ourself as an observer for the appropriate objects
            _conduit.removeObserver(_device, "bidiStatus", this, new RemoveObserverAdapter());

            if(_inactiveEditor != null)
               _inactiveEditor.shutDown();
         }
      }
   }
}
