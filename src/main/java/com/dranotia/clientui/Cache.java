package com.dranotia.clientui;

import com.dranotia.util.SoftHashMap;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Caches data.
*/
public class Cache implements DataConduit {
    private static final Log log = LogFactory.getLog(Cache.class);
	protected static NoSuchElementException NSE_EXCEPTION =
		new NoSuchElementException("Not Cached");

	protected Object _root;
	protected HashMap _dataListeners = new HashMap(20);


    public Cache() {
		// the argument specifies whether to use SoftHashMap
		this(true);
    }
	public Cache(boolean map) {
		// With a SoftHashMap root, getRoot returns null.
		_root = (map ? (Object) new SoftHashMap(10) : (Object) new MapElem());
	}
    public Cache(MapElem data){
		_root = data;
    }

	public MapElem getRoot() {
		return (_root instanceof MapElem ? (MapElem) _root : null);
	}

    public void addListener(Vector paths, DataListener listener){
		LinkedList firstDataListener = new LinkedList();

		// add listener
		Iterator iter = paths.iterator();
		while(iter.hasNext()){
			String path = (String) iter.next();
			// onFirstDataListener is told only about paths that had no listener before this call.
			if(!_dataListeners.containsKey(path)){
				_dataListeners.put(path, new LinkedList());
				// this path is uncovered... mark it as so.
				firstDataListener.add(path);
			}
			((LinkedList) _dataListeners.get(path)).add(listener);
		}
		// tell the derived class if there were any uncovered paths
		if(firstDataListener.size() > 0){
			onFirstDataListener(firstDataListener, listener);
		}
    }

    public void getData(
        Vector paths, DataListener success
    ) {
	    Hashtable data = new Hashtable(paths.size());
		Hashtable bad = new Hashtable(paths.size());

		// for each of the paths, get the Element
		Iterator iter = paths.iterator();
		while(iter.hasNext()){
			String path = (String) iter.next();
			try {
				StringTokenizer toke = new StringTokenizer(path, ".");
				Object obj = _root;
				// An empty path leaves obj at the root. A MapElem root is then returned under "",
				// and a SoftHashMap root fails.
				while(toke.hasMoreTokens() && obj != null) {
					obj = (obj instanceof SoftHashMap ?
					((SoftHashMap) obj).get(toke.nextToken()) :
					((Element) obj).getChild(toke.nextToken()));
				}

				// Only Elements are returned. A path that ends on an intermediate SoftHashMap
				// counts as not cached.
				if(obj != null && obj instanceof Element)
					data.put(path, obj);
				else
					bad.put(path, NSE_EXCEPTION);
			} catch(ObjectStoreException ex) {
				bad.put(path, NSE_EXCEPTION);
			}
		}
		// tell the listener about the Elements...
		// but only if we got some!
		if(data.size() > 0)
			success.dataUpdate(data);
		// tell listener about things that didn't work
		if(bad.size() > 0)
			success.dataRequestFailed(new GetDataException(bad));
    }

    public void removeData(Vector paths, RemoveDataListener succeed) {

	    Vector deletes = new Vector(paths.size(), 1);
	    Hashtable sets = new Hashtable(paths.size());

		Hashtable bad = new Hashtable(paths.size());

		// for each of the paths, get the Element
		Iterator iter = paths.iterator();
		while(iter.hasNext()){
			String path = (String) iter.next();
			try {
				// remember that the last token is the key in the children
				StringTokenizer toke = new StringTokenizer(path, ".");
				Object obj = _root;
				Object parent = null;
				// keep the parent so the last key can be removed from it
				String key = null;
				// An empty path throws from nextToken on the first pass. The catch below records
				// that exception for the path.
				do {
					parent = obj;
					key = toke.nextToken();
					obj = (parent instanceof SoftHashMap ?
					((SoftHashMap) parent).get(key) :
					((Element) parent).getChild(key));
				} while(toke.hasMoreTokens() && obj != null);
				// The loop ends early only when obj is null, so a non-null obj means every token
				// resolved. Then key is the last token and parent holds it.
				if(obj != null) {
					if(parent instanceof SoftHashMap) ((SoftHashMap) parent).remove(key);
					else ((Element) parent).removeChild(key);
					deletes.add(path);
				} else
					bad.put(path, NSE_EXCEPTION);
			} catch(Exception e) {
				bad.put(path, e);
			}

		}
		if(deletes.size() > 0) {
			succeed.removeDataSucceeded(deletes);

			// now update the listeners
			updateDataListeners(deletes);
		}
		if(bad.size() > 0)
			succeed.removeDataFailed(new RemoveDataException(bad));
		if(sets.size() > 0)
			// and send it away
			setData(sets, new SetDataAdapter());
    }

	public void removeListener(Vector paths, DataListener listener){
		LinkedList lastDataListener = new LinkedList();
		Iterator iter = paths.iterator();
		while(iter.hasNext()){
			String path = (String) iter.next();
			// remove the listener
		    try {
				LinkedList list = (LinkedList) _dataListeners.get(path);
				list.remove(listener);

				// if this is the last listener for this path, then
				// mark this path and remove it from _dataListeners.
				// also inform the derived class about this.
				if(list.size() == 0){
					_dataListeners.remove(path);
					lastDataListener.add(path);
				}
		    } catch(NullPointerException e){}
		}
		// if there are no more listeners for these paths...
		if(lastDataListener.size() > 0)
			onLastDataListener(lastDataListener);
    }


    public void setData(Hashtable data, SetDataListener listener){
	    Vector succeed = new Vector(data.size(), 1);
	    Hashtable retry = new Hashtable(data.size());
	    Hashtable fail = new Hashtable(data.size());

		Iterator iter = data.keySet().iterator();
		while(iter.hasNext()){
			String path = (String) iter.next();
		    try {
				StringTokenizer toke = new StringTokenizer(path, ".");
				Object obj = _root;
				String key = null;
				do {
					Object parent = obj;
					key = toke.nextToken();
					if(toke.hasMoreTokens()) {
						try {
							obj = (parent instanceof SoftHashMap ?
							((SoftHashMap) parent).get(key) :
							((Element) parent).getChild(key));
							// Under a SoftHashMap parent, a missing intermediate node becomes a
							// new SoftHashMap. Under an Element parent, it becomes a MapElem
							// through the catch below.
							if(obj == null) {
								obj = new SoftHashMap(10);
								((SoftHashMap) parent).put(key, obj);
							}
						} catch(core.NoSuchElementException e) {
							obj = new MapElem();
							((Element) parent).addChild(key, (Element) obj);
						}
					} else {
						// The last token stores the value. Under an Element parent the value must
						// be an Element, or the cast fails and the path goes to fail.
						if(parent instanceof SoftHashMap)
							((SoftHashMap) parent).put(key, data.get(path));
						else
							((Element) parent).addChild(key, (Element) data.get(path));
					}
				} while(toke.hasMoreTokens());
				succeed.add(path);
		    } catch(Exception e) {
				// XXX set the HashTable retry to fail if
				// there is code to actually retry the operation
				e.printStackTrace();
				fail.put(path, e);
		    }
		}

		// succeed first
		if(succeed.size() > 0){
			listener.setDataSucceeded(succeed);
			updateDataListeners(succeed);
		}
		// then fail
		if(fail.size() > 0){
			listener.setDataFailed(new SetDataException(fail));
		}
		// then retry
		if(retry.size() > 0){
			setData(retry, new SetDataAdapter());
		}
	}

	/**
	 * Every listened path is reported as last, but _dataListeners is left as it is.
	 */
	public void shutDown(){
		if(_dataListeners.size() > 0){
			LinkedList list = new LinkedList();
			Iterator iter = _dataListeners.keySet().iterator();
			while(iter.hasNext()){
				list.add(iter.next());
			}
			onLastDataListener(list);
		}
	}

	protected void onFirstDataListener(
		LinkedList newListeners,
		DataListener listener
	) {
		// this does nothing, but derived classes might do something...
	}

	protected void onLastDataListener(LinkedList removedListeners){
		// this does nothing, but derived classes might do something...
	}

	// walks the "path.to.node" key down from the root
	private Element getElement(String path) throws ObjectStoreException {
		StringTokenizer toke = new StringTokenizer(path, ".");
		Object obj = _root;
		// The do-while calls nextToken at least once, so an empty path throws
		// NoSuchElementException, not ObjectStoreException.
		do {
			Object parent = obj;
			obj = (parent instanceof SoftHashMap ?
			((SoftHashMap) parent).get(toke.nextToken()) :
			((Element) parent).getChild(toke.nextToken()));
		} while(toke.hasMoreTokens() && obj != null);
		if(obj != null && obj instanceof Element)
			return (Element) obj;
		else
			throw new ObjectStoreException(path);
	}
    private void updateDataListeners(Vector paths){
		LinkedList lastDataListener = new LinkedList();
		HashMap listenerMap = new HashMap(10);
		// holds datarequestfailed stuff
		// should be <DataListener, Hashtable(key, exception)>
		HashMap failMap = new HashMap(10);

		Enumeration enu = paths.elements();
		while(enu.hasMoreElements()) {
			String path = (String) enu.nextElement();
			// go through the datalisteners looking for a match
			// avoid ConcurrentModificationExceptions
			HashMap listeners = (HashMap) _dataListeners.clone();
			Iterator iter = listeners.keySet().iterator();
			while(iter.hasNext()) {
				String key = (String) iter.next();
				// check for "children" of the node
				if(key.startsWith(path)) {
					// check for data at path
					try {
						Element el = getElement(key);
						// notify
						Iterator iter2 = ((LinkedList) _dataListeners.get(key)).iterator();
						while(iter2.hasNext()){
							DataListener dl = (DataListener) iter2.next();
							// populate the HashMap
							if(!listenerMap.containsKey(dl))
								listenerMap.put(dl, new Hashtable(paths.size()));
							((Hashtable) listenerMap.get(dl)).put(key, el);
						}
						// handle possible exception
					} catch(ObjectStoreException ex) {
						// notify
						Iterator iter2 = ((LinkedList) _dataListeners.get(key)).iterator();
						while(iter2.hasNext()){
							DataListener dl = (DataListener) iter2.next();
							if(!failMap.containsKey(dl))
								failMap.put(dl, new Hashtable(paths.size()));
							((Hashtable) failMap.get(dl)).put(key, NSE_EXCEPTION);
						}
						// A listener path that no longer resolves is reported once as failed, then
						// dropped from _dataListeners and passed to onLastDataListener.
						_dataListeners.remove(key);
						lastDataListener.add(key);
					}
				} else if(path.startsWith(key)) {
					// check for data at path
						Element el = getElement(key);
						// notify
						Iterator iter2 = ((LinkedList) _dataListeners.get(key)).iterator();
						while(iter2.hasNext()){
							DataListener dl = (DataListener) iter2.next();
							// populate the HashMap
							if(!listenerMap.containsKey(dl))
								listenerMap.put(dl, new Hashtable(paths.size()));
							((Hashtable) listenerMap.get(dl)).put(key, el);
						}
				}
			}
		}
		// inform DataListeners of failures first
		Iterator iter = failMap.keySet().iterator();
		while(iter.hasNext()){
			DataListener dl = (DataListener) iter.next();
			dl.dataRequestFailed(new GetDataException(
				(Hashtable) failMap.get(dl)
			));
		}
		// inform DataListeners of success
		iter = listenerMap.keySet().iterator();
		while(iter.hasNext()){
			DataListener dl = (DataListener) iter.next();
			dl.dataUpdate((Hashtable) listenerMap.get(dl));
		}

		// if there are no more listeners for these paths...
		if(lastDataListener.size() > 0)
			onLastDataListener(lastDataListener);

    }

	/**
	 * Makes a deep copy. Unrecognised Element types yield null, which is also stored as a child
	 * inside copied lists and maps.
	 */
	public static Element copyElement(Element e) {
		Element nLe = null;
		if(e instanceof ListElem) {
			nLe = new ListElem();
			ElementIterator iter = e.iterator();
			int i = 0;
			while(iter.hasNext())
				((ListElem) nLe).addChild(i++, copyElement(iter.next()));

			return nLe;
		} else if(e instanceof MapElem) {
			nLe = new MapElem();
			Enumeration names = e.getChildNames();
			while(names.hasMoreElements()) {
				String name = (String) names.nextElement();
				((MapElem) nLe).addChild(name, copyElement(e.getChild(name)));
			}
			return nLe;
		} else if(e instanceof BooleanElem) {
			return BooleanElem.valueOf(e.booleanValue());
		} else if(e instanceof IntegerElem) {
			return new IntegerElem(e.intValue());
		} else if(e instanceof NullElem) {
			return NullElem.getInstance();
		} else if(e instanceof StringElem) {
			return new StringElem(e.stringValue());
		} else if(e instanceof NumberElem) {
			// The value is rebuilt from its string form, so it must parse as a long, or
			// NumberFormatException is thrown.
			return new NumberElem(new Long(e.stringValue()));
		} else
			return null;

	}
	public static void displayParams(Element el) {
		displayParams(el, 0);
	}
	/**
	 * Writes to System.err with one space of indent per level. Map names are indented one level
	 * in, and their values two.
	 */
	private static void displayParams(Element el, int inset) {
		String indent = "";
		for(int i = 0; i < inset; i++) indent += " ";
		if(el instanceof ListElem) {
			System.err.println(indent + "ListElem");
			ElementIterator iter = el.iterator();
			while(iter.hasNext()) displayParams(iter.next(), inset + 1);
		} else if(el instanceof MapElem) {
			System.err.println(indent + "MapElem");
			ElementIterator iter = el.iterator();
			while(iter.hasNext()) {
				String se = "";
				for(int i = 0; i < inset + 1; i++) se += " ";
				System.err.println(se + iter.nextName());
				displayParams(iter.next(), inset + 2);
			}
		} else {
			System.err.println(indent + el.stringValue());
		}
	}
}
