/*
 * Conduit wrapper that localizes device names coming from "deviceFactory" objects and shares
 * nameChange subscriptions among listeners. getName and getDefaultName results, both from
 * callMethod and from getData, pass through translateName before reaching the caller. For
 * nameChange observers, _listeners maps each event description to a list of listeners, and this
 * adapter registers itself with the underlying conduit once per description. event then translates
 * the data once and fans it out to every listener on that list. addObserver and removeObserver
 * keep that map and the underlying registration in step, both under a lock on _listeners.
 */
package com.dranotia.clientui.device;

import com.dranotia.clientui.AddObserverListener;
import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RemoveObserverListener;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

public class DeviceNameConduitAdapter extends OutputConduitAdapter
                                      implements EventListener {
  
  //**************************************************************************
  // Data Members
  //**************************************************************************
  HashMap _listeners;

  //**************************************************************************
  // Static Data Members
  //**************************************************************************
  public static LabelResource _labels = LabelResourceManager.getLabelResource("Label");
  //**************************************************************************
  // Public Constructors
  //**************************************************************************
  public DeviceNameConduitAdapter(OutputConduit conduit) {
    super(conduit);
    
    // Keys are event descriptions; values are LinkedLists of the EventListeners subscribed to
    // each.
    _listeners = new HashMap(100);
  }
  
  //**************************************************************************
  // Public Methods
  //**************************************************************************
  public void addObserver(final Vector eventDescriptions, final String eventType, final EventListener listener, AddObserverListener callback) {
    /* The marker used so that we can check for the first element and decide if the name will be translated */
    final String factoryMarker = "deviceFactory";
    // Only the first description is checked for the deviceFactory prefix, and that decides the
    // handling of the whole vector.
    if (eventType.equals("nameChange") && ((String) eventDescriptions.firstElement()).startsWith(factoryMarker)) {
      synchronized(_listeners) {
        Vector newEventDescs = new Vector(eventDescriptions.size(), 1);
        Vector oldEventDescs = new Vector(eventDescriptions.size(), 1);
        
        Enumeration e = eventDescriptions.elements();
        while (e.hasMoreElements()) {
          final String eventDesc = (String)e.nextElement();
          
          // A description seen for the first time gets a new listener list and must also be
          // registered with the underlying conduit. Known descriptions already are.
          if (!_listeners.containsKey(eventDesc)) {
            _listeners.put(eventDesc, new LinkedList());
            newEventDescs.addElement(eventDesc);
          }
          else {
            oldEventDescs.addElement(eventDesc);
          }
          
          
          ((LinkedList)_listeners.get(eventDesc)).add(listener);
        }
        
        if (newEventDescs.size() > 0) {
          // The underlying conduit is given this adapter, not the caller's listener, so its events
          // arrive in event and are translated before delivery.
          super.addObserver(newEventDescs, eventType, this, callback);
        }
        
        if (oldEventDescs.size() > 0) {
          // Descriptions that were already registered need no conduit round trip; the callback is
          // told of success at once, with the caller's listener.
          callback.addObserverSucceeded(oldEventDescs, eventType, listener);
        }
      }
    }
    else {
      super.addObserver(eventDescriptions, eventType, listener, callback);
    }
  }
  
  public void callMethod(final String objectName, final String methodName, ListElem methodArgs, final MethodListener listener) {
    /* The marker used so that we can check for the first element and decide if the name will be translated */
      final String factoryMarker = "deviceFactory";
      // Only name-returning methods on deviceFactory objects get a wrapping listener; everything
      // else is forwarded unchanged.
      if ((methodName.equals("getName") || methodName.equals("getDefaultName")) && objectName.startsWith(factoryMarker)) {
      super.callMethod(objectName, methodName, methodArgs, new MethodListener() {
        public void methodFailed(MethodException e) {
          listener.methodFailed(e);
        }
                                                                  
        public void methodSucceeded(String objectName, String methodName, ListElem args, Element returnValue) {
          // Failures pass straight through, while a successful return value is replaced by its
          // translated form.
          listener.methodSucceeded(objectName, methodName, args, translateName(returnValue));
        }
      });
    }
    else {
      super.callMethod(objectName, methodName, methodArgs, listener);
    }
  }
  
  public void event(final String eventDescription, final String eventType, final Element data) {
    // Translation happens once per event, before the lock is taken, and all listeners receive the
    // same translated element.
    final Element translatedData = translateName(data);
    synchronized(_listeners) {
      LinkedList listeners = (LinkedList)_listeners.get(eventDescription);
      // An event for a description with no list left, for example after the last listener was
      // removed, is dropped.
      if (listeners == null) {
        return;
      }
      
      Iterator i = listeners.iterator();
      EventListener listener;
      
      while (i.hasNext()) {
        listener = (EventListener)i.next();
        // Listeners are called while the lock on _listeners is held, so add and remove calls from
        // other threads wait until delivery ends.
        listener.event(eventDescription, eventType, translatedData);
      }
    }
  }
  
  public void getData(Vector dataFields, final DataListener listener) {
    /* The marker used so that we can check for the first element and decide if the name will be translated */
    final String factoryMarker = "deviceFactory";
    
    // Separate the deviceFactory name requests from the other fields.
    Vector printJobVector = null;
    Vector otherVector = null;
    
    Enumeration e = dataFields.elements();
      while (e.hasMoreElements()) {
      String mapName = (String)e.nextElement();
      // A field is a name request only if it starts with deviceFactory and ends with getName or
      // getDefaultName; it is sent in a separate request from all other fields.
      if ((mapName.endsWith("getName") || mapName.endsWith("getDefaultName")) && mapName.startsWith(factoryMarker)) {
        if (printJobVector == null) {
          printJobVector = new Vector(dataFields.size(), 1);
        }
        
        printJobVector.addElement(mapName);
      }
      else {
        if (otherVector == null) {
          otherVector = new Vector(dataFields.size(), 1);
        }
        
        otherVector.addElement(mapName);
      }
    }
      
    if (printJobVector != null) {
      // Because there can be two separate requests, the caller's listener may receive two
      // dataUpdate calls, one per group, or a failure from each.
      super.getData(printJobVector, new DataListener() {
        public void dataRequestFailed(GetDataException e) {
          listener.dataRequestFailed(e);
        }

        public void dataUpdate(Hashtable returnValues) {
          Enumeration i = returnValues.keys();
          String key;

          while (i.hasMoreElements()) {
            key = (String)i.nextElement();
            // Each value is replaced under its own key, and the same table is passed on to the
            // caller.
            returnValues.put(key, translateName((Element)returnValues.get(key)));
          }

          listener.dataUpdate(returnValues);
        }
      });
    }
    
    if (otherVector != null) {
      super.getData(otherVector, listener);
    }
  }
  
  public void removeObserver(Vector eventDescriptions, String eventType, EventListener listener, RemoveObserverListener callback) {
    /* The marker used so that we can check for the first element and decide if the name will be translated */
    final String factoryMarker = "deviceFactory";
    
    if (eventType.equals("nameChange") && ((String) eventDescriptions.firstElement()).startsWith(factoryMarker)) {
      synchronized(_listeners) {
        Vector oldEventDescs = new Vector(eventDescriptions.size(), 1);
        Vector newEventDescs = new Vector(eventDescriptions.size(), 1);
        
        Enumeration e = eventDescriptions.elements();
        while (e.hasMoreElements()) {
          String eventDesc = (String)e.nextElement();
          
          if (_listeners.containsKey(eventDesc)) {
            LinkedList list = (LinkedList)_listeners.get(eventDesc);
            // LinkedList.remove drops only the first matching entry, so a listener added twice for
            // a description stays subscribed once.
            list.remove(listener);
            
            // When the last listener goes, the description is dropped from the map and this
            // adapter is unregistered from the underlying conduit.
            if (list.size() == 0) {
              oldEventDescs.addElement(eventDesc);
              _listeners.remove(eventDesc);
            }
            else {
              newEventDescs.addElement(eventDesc);
            }
          }
          else {
            // Descriptions still in use, or never tracked, are reported as removed without
            // contacting the conduit.
            newEventDescs.addElement(eventDesc);
          }
        }
        
        if (oldEventDescs.size() > 0) {
          super.removeObserver(oldEventDescs, eventType, this, callback);
        }
        
        if (newEventDescs.size() > 0) {
          callback.removeObserverSucceeded(newEventDescs, eventType, listener);
        }
      }
    }
    else {
      super.removeObserver(eventDescriptions, eventType, listener, callback);
    }
  }
  
  //**************************************************************************
  // Protected Methods
  //**************************************************************************
  protected Element translateName(Element element) {
    String name = element.stringValue();
    
    // Names without a colon are returned as the same element, untouched.
    if (name.indexOf(":") != -1) {
      // Returning the delimiters makes each ":" a token of its own, so prevToken, curToken and
      // nextToken form a sliding window of three.
      StringTokenizer tokens = new StringTokenizer(name, ":", true);
      String prevToken = "";
      String curToken = tokens.nextToken();
      String nextToken;
      String localizedName = "";
      
      // A token enclosed by "::" pairs is replaced by its localized label, if one exists
      while (tokens.hasMoreTokens()) {
        nextToken = tokens.nextToken();
        
        // A token between two colons is a lookup key. In "Lab :Color: 1", if DeviceName.Color
        // exists, its label L replaces ":Color:" and both colons are dropped, giving "Lab L 1". If
        // it is missing, the text stays "Lab :Color: 1".
        if (prevToken.equals(":") && nextToken.equals(":")) {
          try {
            localizedName += _labels.getStringWithException("DeviceName." + curToken.trim());
            // Clearing curToken and nextToken stops the key and the closing colon from being
            // appended later as the window slides.
            curToken = "";
            nextToken = "";
          }
          catch (MissingResourceException e) {
            localizedName += prevToken;
          }
        }
        else {
          localizedName += prevToken;
        }
        
        prevToken = curToken;
        curToken = nextToken;
      }
      
      // The last two tokens of the window are still pending when the loop ends and are appended
      // here.
      localizedName += prevToken;
      localizedName += curToken;
      
      return new StringElem(localizedName);
      }
      
    return element;
  }
}
