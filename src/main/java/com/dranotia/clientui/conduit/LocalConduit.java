/*
 * Serves the client's local settings through the same ServerConduit interface a server connection
 * uses, backed by an in-memory Cache. The single instance from getInstance loads the cache from a
 * gzip-compressed serialized map in the user's home directory, hands every cache operation as a
 * Runnable to its own InternalThread, and on shutDown writes the cache back to the same file. A
 * separate static table maps model names to observers for notifyLocalEvent. Observer, method and
 * rule calls have empty bodies and never call their listeners.
 */
package com.dranotia.clientui.conduit;

import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.Cache;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.RemoveDataListener;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.ServerConduit;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.clientui.device.find.FindResults;
import com.dranotia.util.InternalThread;

import core.ListElem;
import core.MapElem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LocalConduit implements ServerConduit
{
    /**
     * Cleared by shutDown, so the next getInstance builds a new instance and reloads the settings
     * file.
     */
    static LocalConduit _instance = null;
    /**
     * Model name to Vector of observers; static, created by the constructor when absent and
     * cleared by shutDown.
     */
    static Hashtable _listenertable = null;

    InternalThread _mainThread;
    Cache _cache;
    
    private LocalConduit()
    {
        _mainThread = new InternalThread("LocalConduit");
        FileInputStream fin = null;
        try 
        {
            fin = new FileInputStream(
                    new File(
                        System.getProperty("user.home") + 
                            File.separator + 
                            "MarkVision.settings"));
            ObjectInputStream out = new ObjectInputStream(new GZIPInputStream(fin));
            // Any failure to open, decompress, deserialize or cast the stored map leaves an empty
            // cache, so a run without the file starts with no settings.
            _cache = new Cache((MapElem) out.readObject());
            out.close();
        } 
        catch (Throwable t)
        {
            try { if (fin != null) fin.close(); } catch (Throwable t2) {}
            _cache = new Cache(new MapElem());
        }
        if (_listenertable == null) 
        { 
            _listenertable = new Hashtable(); 
        }
    }
    
    /**
     * Listener registration and removal go through makeCall, while reads, writes and removals go
     * through pushCall; either way the cache call is handed to _mainThread.
     */
    public void addListener(
        final Vector params, 
        final DataListener listener)
    {
        _mainThread.makeCall(
            new Runnable()
            {
                public void run()
                {
                    _cache.addListener(params, listener);
                }
            });
    }

    public void addObserver(
        Vector whatList, 
        String recipient,
        EventListener evtListener, 
        AddObserverListener observerListener)
    {
    }
    /**
     * This function adds an objserver to the _listenertable.
     * @param observer represents a data listener object.
     * @param recipient represents a model name.
     */
    public void addLocalObserver(Object observer, String recipient)
    {
        Vector list =  new Vector();
        if (_listenertable.containsKey(recipient))
        {
            list = (Vector)_listenertable.get(recipient);
        }
        // No duplicate check: an observer added twice for the same recipient is notified twice.
        list.addElement(observer);
        _listenertable.put(recipient,list);
    }
    
    public void callMethod(
        String conduitName, 
        String methodName,
        ListElem params, 
        MethodListener meListener) 
    {    
    }
    
    public void callRule(
        String ruleName, 
        ListElem args, 
        RuleListener listener)
    {
    }
   
    public String getConduitName()
    {
        return "LocalSettings";
    }
    
    /**
     * Returns the conduit name, LocalSettings, as the host as well.
     */
    public String getConduitHost()
    {
        return getConduitName();
    }
        
    public void getData(
        final Vector params, 
        final DataListener listener)
    {
        _mainThread.pushCall(
            new Runnable()
            {
                public void run()
                {
                    _cache.getData(params, listener);
                }
            });
    }
        
    public void removeData(
        final Vector params, 
        final RemoveDataListener rmDataListener)
    {
        _mainThread.pushCall(
            new Runnable()
            {
                public void run()
                {
                    _cache.removeData(params, rmDataListener);
                }
            });
    }
        
    public void removeListener(final Vector params, final DataListener listener)
    {
        _mainThread.makeCall(
            new Runnable()
            {
                public void run()
                {
                    _cache.removeListener(params, listener);
                }
            });
    }

    public void removeObserver(
        Vector whatList, 
        String recipient,
        EventListener evtListener, 
        RemoveObserverListener observerListener) {}
        
    
    
    public void setData(
        final Hashtable params, 
        final SetDataListener setDataListener)
    {
        _mainThread.pushCall(
            new Runnable()
            {
                public void run()
                {
                    _cache.setData(params, setDataListener);
                }
            });
    }
    
    /**
     * Use this method to update the results whenever a 
     * local search settings are changed.
     */
    public void notifyLocalEvent(String ModelName)
    {
        // An unknown model name does nothing; otherwise each observer registered for it gets
        // localEvent with modifiedLocalEntry, so every entry must be a FindResults or the cast
        // throws ClassCastException.
        if (_listenertable.containsKey(ModelName))
        {
            Vector list =(Vector)_listenertable.get(ModelName);
        
            for (int count = 0; count < list.size(); count++)
            {
                FindResults findres = (FindResults) list.elementAt(count);
                findres.localEvent("modifiedLocalEntry");
            }
        }
    }
    public void shutDown() 
    {
        // This takes the same class lock as getInstance, so no new instance can be created while
        // this one is being torn down.
        synchronized (LocalConduit.class)
        {
            _instance = null;
            _listenertable= null;
            // Waiting for pending calls comes first so queued cache work can finish before the
            // thread and cache stop and the root is written.
            _mainThread.waitForPendingCalls();
            _mainThread.shutDown();
            _cache.shutDown();
            
            FileOutputStream fout = null;
            try 
            {
                fout = new FileOutputStream(
                        new File(
                            System.getProperty("user.home") + 
                                File.separator + 
                                "MarkVision.settings"));
                ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(fout));
                // Uses the same gzip and object-stream layering the constructor reads back; a
                // failure while writing is caught and only the stream is closed.
                out.writeObject(_cache.getRoot());
                out.close();
            } 
            catch (Throwable t)
            {
                try { if (fout != null) fout.close(); } catch (Throwable t2) {}
            }
        }
    }

    /**
     * Lazily creates the single instance under the class lock.
     */
    public static synchronized LocalConduit getInstance()
    {
        if (_instance == null)
        {
            _instance = new LocalConduit();
        }
        return _instance;
    }
}
