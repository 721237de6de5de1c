/*
 * Concrete setup panel for sample custom tables. Each definition is stored in global persistent
 * data under the "MarkVision" key "CustomTables.<index>". getSampleData builds each sample's
 * column list from configuration, and getServerData fetches the stored tables. isSameItem treats a
 * stored table as the sample when its name matches the label, allowing a " (n)" suffix, and its
 * columns are the same set; it records the stored index for removeObject. createObject allocates a
 * new index, grants the current user a privilege on it, picks a name that is not taken, and stores
 * the definition.
 */
package com.dranotia.clientui.setup;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.SynchronizationListener;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/** 
 * Setup wizard panel that creates sample custom tables.
 */
public class TableSetupPanel extends SetupPanel
{
   /**
    * Every sample table is sorted on this column, in ascending order.
    */
   static final String SORT_COLUMN = "Device.category";
   static final boolean SORT_ASCENDING = true;

   public TableSetupPanel(OutputConduit conduit, Hashtable hashInfo)
   {
      super(conduit, hashInfo);
   }

   public void setPanelName()
   {
      _panelName = "TablesViews.CustomTables";
   }

   /**
    * Creates one sample table. Every MethodException from index allocation or storage ends in an
    * error event without counting the item.
    */
   protected void createObject(Hashtable setupData,
                               SynchronizationListener synchronizationListener)
   {
      String sample = (String)setupData.get("sampleID");
      String label = _labels.getString(sample);
      String name = label;
      String preName = label;
      String client = "";

      try
      {
         // The index is taken and the counter advanced before any name check or store, so a failed
         // store still uses up an index.
         String tableIndex = getUniqueReference();

         try
         {
            // A failed privilege grant (RuleException) is ignored and creation continues.
            client = _conduit.callRule("GetCurrentUser").stringValue();
            _conduit.callMethod(client, "addPrivilege",
                                new ListElem().add(tableIndex).add(new MapElem()));
         }
         catch (RuleException e)
         {
         }

         // If a table name with the prename is found in the server data
         // we have to create a different name. The added number will
         // be increased until there is no conflict.
         int num = 2;
         // Example: with "Sales" and "Sales (2)" already stored, pass one clashes and tries "Sales
         // (2)", pass two clashes and tries "Sales (3)", and pass three finds no clash.
         boolean isNum = false;

         while (!isNum)
         {
            isNum = true;

            // Names are checked against _serverData as loaded at the start of synchronize.
            Enumeration eNames = _serverData.getChildNames();

            while (eNames.hasMoreElements() && isNum == true)
            {
               String key = (String)eNames.nextElement();
               Element tableData = _serverData.getChild(key);
               Element tableName = tableData.getChild("name");
               if (name.equals(tableName.stringValue()))
               {
                  isNum = false;
               }
            }

            if (!isNum)
            {
               name = preName + " (" + num + ")";
            }
            num++;
         }

         MapElem viewInfo = new MapElem();
         viewInfo.addChild("name", new StringElem(name));
         viewInfo.addChild("columns", (ListElem)setupData.get("columns"));
         viewInfo.addChild("sortColumn", (StringElem)setupData.get("sortColumn"));
         viewInfo.addChild("ascending", (BooleanElem)setupData.get("ascending"));

         eventOccurred(this, _labels.getString("ApplyingCustomTableChanges")
                       + ": " + name, MVEventListener.EVENT_STATUSMESSAGE);

         _conduit.callMethod(_globalData, "putData",
                             new ListElem().add("MarkVision").add("CustomTables." + tableIndex).add(viewInfo));
         _createdItems++;

         eventOccurred(this, _labels.getString("FinishedApplyingCustomTableChanges")
                       + ": " + name, MVEventListener.EVENT_STATUSMESSAGE);
      }
      catch (MethodException e)
      {
         eventOccurred(this, _labels.getString("ErrorApplyingCustomTableChanges")
                       + ": " + name, MVEventListener.EVENT_ERRORMESSAGE);
      }
   }

   /**
    * The configured "columns" value is split on ";" and each token is mapped through
    * "CustomTableColumns.<token>", e.g. "a;b" gives the two values looked up for a and b.
    */
   protected Hashtable getSampleData(String key)
   {
      Hashtable sampleData = new Hashtable(3);
      String q = _panelKey + ".choices." + key + ".columns";
      String value = _core.getValue(q);
      StringTokenizer st = new StringTokenizer(value, ";");
      ListElem columns = new ListElem();
      String token = "";
      String resKey = "";
      String sortColumn = "";
      while (st.hasMoreTokens())
      {
         token = st.nextToken();
         resKey = "CustomTableColumns." + token;
         value = _core.getValue(resKey);
         columns.add(new StringElem(value));
      }
      sortColumn = SORT_COLUMN;

      sampleData.put("sampleID", key);
      sampleData.put("columns", columns);
      sampleData.put("sortColumn", new StringElem(sortColumn));
      sampleData.put("ascending", BooleanElem.valueOf(SORT_ASCENDING));
      return sampleData;
   }

   /**
    * A failing GetPersistentData rule propagates. A missing "CustomTables" entry gives an empty
    * map, so isCreated then matches nothing.
    */
   protected Element getServerData() throws MethodException, RuleException
   {
      // _globalData is refreshed here and reused by createObject, removeObject and
      // getUniqueReference.
      _globalData = _conduit.callRule("GetPersistentData",
                                      new ListElem().add("global")).stringValue();

      Element data = null;

      try
      {
         data = _conduit.callMethod(_globalData, "getData",
                                    new ListElem().add("MarkVision").add("CustomTables"));
      }
      catch (MethodException e)
      {
         data = new MapElem();
      }
      return data;
   }

   /**
    * Compares the lists as sets of strings, so order and duplicates are ignored: [A, B, A] equals
    * [B, A].
    */
   protected boolean hasSameContents(Object list1, Object list2)
   {
      boolean equal = true;

      Enumeration enum1 = ((ListElem)list1).getChildren();
      Enumeration enum2 = ((ListElem)list2).getChildren();

      Set set1 = new TreeSet();
      Set set2 = new TreeSet();

      while (enum1.hasMoreElements())
      {
         set1.add(((StringElem)enum1.nextElement()).stringValue());
      }

      while (enum2.hasMoreElements())
      {
         set2.add(((StringElem)enum2.nextElement()).stringValue());
      }

      equal = set1.containsAll(set2);

      if (equal)
      {
         equal = set2.containsAll(set1);
      }

      return equal;
   }

   /**
    * A match stores the element's name (its index key) as "createdTable" and its display name as
    * "createdTableName", for removeObject.
    */
   protected boolean isSameItem(Hashtable setupData, Element data)
   {
      boolean match = false;

      String key = (String)setupData.get("sampleID");
      String myName = _labels.getString(key);
      ListElem myColumns = (ListElem)setupData.get("columns");

      String name = data.getChild("name").stringValue();
      ListElem columnList = (ListElem)data.getChild("columns");

      if (isSameName(myName, name))
      {
         match = hasSameContents(myColumns, columnList);
      }

      if (match)
      {
         setupData.put("createdTable", data.getName());
         setupData.put("createdTableName", name);
      }
      return match;
   }

   /**
    * Relies on the keys isSameItem stored in setupData during the same synchronize pass.
    */
   protected void removeObject(Hashtable setupData, SynchronizationListener synchronizationListener)
   {
      String tableName = "";
      tableName = (String)setupData.get("createdTableName");
      eventOccurred(this, _labels.getString("RemovingCustomTable")
                    + ": " + tableName, MVEventListener.EVENT_STATUSMESSAGE);
      try
      {
         String tableIndex = "CustomTables." + (String)setupData.get("createdTable");
         _conduit.callMethod(_globalData, "deleteData",
                             new ListElem().add("MarkVision").add(tableIndex));
         _removedItems++;
         eventOccurred(this, _labels.getString("FinishedRemovingCustomTable")
                       + ": " + tableName, MVEventListener.EVENT_STATUSMESSAGE);
      }
      catch (MethodException e)
      {
         eventOccurred(this, _labels.getString("ErrorRemovingCustomTable")
                       + ": " + tableName, MVEventListener.EVENT_ERRORMESSAGE);
      }
   }

   /**
    * Reads the stored counter, or starts at 1 when reading fails, and stores the counter plus one.
    * A counter of 4 returns "CustomTable4" and leaves 5. A failing store propagates to
    * createObject.
    */
   private String getUniqueReference() throws MethodException
   {
      int tableIndex = 1;
      try
      {
         tableIndex = _conduit.callMethod(_globalData, "getData",
                                          new ListElem().add("MarkVision").add("NextCustomTableIndex")).intValue();
      }
      catch (MethodException e)
      {
      }
      _conduit.callMethod(_globalData, "putData",
                          new ListElem().add("MarkVision").add("NextCustomTableIndex").add(tableIndex + 1));
      return ("CustomTable" + tableIndex);
   }

}
