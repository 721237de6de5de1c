package com.dranotia.clientui;

import com.dranotia.util.ConfigResource;
import com.dranotia.util.SoftHashMap;

import core.Element;
import core.ListElem;
import core.StringElem;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CachedOutputConduitAdapter extends OutputConduitAdapter {

  private static final Log log = LogFactory.getLog(CachedOutputConduitAdapter.class);

  class ClearMethodEventHandler extends CallMethodEventHandler {

    /** The data value the data parameter must match to clear the cache */
    Element _data;

    /**
     * Creates a new ClearMethodEventHandler object. If <code>data</code> is null then any value of <code>data</code>
     * in the event will clear the cache. If <code>method</code> is null all cached method results of the object
     * receiving the event are cleared. If <code>params</code> is null all cached calls of <code>method</code> are
     * cleared.
     * 
     * @param instancePattern
     * @param method
     * @param params
     * @param event
     * @param data
     */
    protected ClearMethodEventHandler(String instancePattern, String method, ListElem params, String event, Element data) {
      super(instancePattern, method, params, event);
      this._data = data;
    }

    /**
     * @see com.dranotia.clientui.EventListener
     */
    public void event(String objectName, String event, Element data) {
      if (_data == null || _data.isDataEqual(data)) {
        if (_method != null) {
          try {
            // The key is object name plus method, and the value maps parameter lists to results. A
            // null _params drops every cached call of the method.
            if (_cachedMethodResults.containsKey(objectName + "." + _method)) {
              if (_params != null)
                ((HashMap) _cachedMethodResults.get(objectName + "." + _method)).remove(_params);
              else
                ((HashMap) _cachedMethodResults.get(objectName + "." + _method)).clear();
            }
          } catch (NullPointerException ex) {
          }
        } else {
          // Iterates over a copy because entries are removed from _cachedMethodResults inside the
          // loop. Iterating the live key set while removing would fail.
          HashMap keys = new HashMap(_cachedMethodResults);
          for (Iterator keyit = keys.keySet().iterator(); keyit.hasNext();) {
            String key = (String) keyit.next();
            // The trailing "." keeps object "a" from clearing the results of object "ab".
            if (key.startsWith(objectName + ".")) _cachedMethodResults.remove(key);
          }
        }
      }
    }

    /**
     * @see com.dranotia.clientui.CachedOutputConduitAdapter.CallMethodEventHandler#registerForEvent(java.lang.String,
     *      java.lang.String, core.ListElem)
     */
    protected void registerForEvent(String objectName, String method, ListElem params) {
      // A null _method or _params acts as a wildcard here. The update handler's check below
      // requires both to match.
      if (_event != null && checkObjectName(_pattern, objectName)
          && (_method == null || method.equals(_method)) && (_params == null || params.isDataEqual(_params))
          && !_registered.contains(objectName)) {
        // _registered holds each object once, so an object is only subscribed once per handler.
        _registered.add(objectName);
        addObserver(objectName, _event, this, this);
      }
    }
  }

  class ClearDataEventHandler extends GetDataEventHandler implements RemoveDataListener {

    /** The data value the data parameter must match to clear the cache */
    Element _data;

    /**
     * Creates a new ClearDataEventHandler object. If <code>data</code> is null then any value of <code>data</code> in
     * the event will clear the cache. If <code>parameter</code> is null the cache entry named after the object
     * receiving the event is removed.
     * 
     * @param instancePattern
     * @param parameter
     * @param event
     * @param data
     */
    protected ClearDataEventHandler(String instancePattern, String parameter, String event, Element data) {
      super(instancePattern, parameter, event);
      this._data = data;
    }

    /**
     * @see com.dranotia.clientui.EventListener
     */
    public void event(String objectName, String event, Element data) {
      if (_data == null || _data.isDataEqual(data)) {
        // A removal failure is ignored by the empty callbacks of this handler.
        Vector parameters = new Vector(1, 1);
        // With no parameter, the key is the bare object name. Otherwise the key is
        // "object.parameter", the same form GetDataEventHandler writes.
        parameters.addElement(objectName + ((_parameter != null) ? "." + _parameter : ""));
        _cache.removeData(parameters, this);
      }
    }

    /** @see com.dranotia.clientui.RemoveDataListener#removeDataFailed(com.dranotia.clientui.RemoveDataException) */
    public void removeDataFailed(RemoveDataException ex) {
    }

    /** @see com.dranotia.clientui.RemoveDataListener#removeDataSucceeded(java.util.Vector) */
    public void removeDataSucceeded(Vector parameters) {
    }

    /**
     * @see com.dranotia.clientui.CachedOutputConduitAdapter.GetDataEventHandler#registerForEvent(java.util.Hashtable)
     */
    protected void registerForEvent(Hashtable data) {
      if (_event != null) {
        int sections;
        Vector objectNames = new Vector(data.size(), 1);
        for (Enumeration cacheKeys = data.keys(); cacheKeys.hasMoreElements();) {
          String objectName = (String) cacheKeys.nextElement();
          if (_parameter != null) {
            if (objectName.endsWith(_parameter) && checkObjectName(_pattern, objectName)) {
              sections = 0;
              for (int index = 0; index < _objectSections; index++) {
                sections = objectName.indexOf('.', sections + 1);
              }
              objectName = objectName.substring(0, sections);
              if (!_registered.contains(objectName)) {
                _registered.add(objectName);
                objectNames.addElement(objectName);
              }
            }
          } else if (checkObjectName(_pattern, objectName)) {
            sections = 0;
            for (int index = 0; index < _objectSections; index++) {
              sections = objectName.indexOf('.', sections + 1);
            }
            objectName = objectName.substring(0, sections);
            if (!_registered.contains(objectName)) {
              _registered.add(objectName);
              objectNames.addElement(objectName);
            }
          }
        }
        if (objectNames.size() > 0) {
          addObserver(objectNames, _event, this, this);
        }
      }
    }
  }

  class CallMethodEventHandler extends EventHandler {

    /** The method whose cached result is updated when the event occurs */
    String _method;

    /** The parameters identifying the cached method call */
    ListElem _params;

    /**
     * Creates a new CallMethodEventHandler object.
     * 
     * @param objectName
     * @param method
     * @param params
     * @param event
     */
    protected CallMethodEventHandler(String objectName, String method, ListElem params, String event) {
      super(objectName, event);
      this._method = method;
      this._params = params;
    }

    /**
     * @see com.dranotia.clientui.EventListener
     */
    public void event(String objectName, String event, Element data) {
      try {
        // Creates the method's result map on first use. The event data then becomes the cached
        // result for _params.
        if (!_cachedMethodResults.containsKey(objectName + "." + _method))
          _cachedMethodResults.put(objectName + "." + _method, new HashMap(5));
        ((HashMap) _cachedMethodResults.get(objectName + "." + _method)).put(_params, data);
      } catch (NullPointerException ex) {
      }
    }

    /**
     * Registers this handler for its event on the object if the call matches the configured pattern, method and
     * parameters.
     */
    protected void registerForEvent(String objectName, String method, ListElem params) {
      // Requires the exact method and data-equal parameters, and subscribes each object once.
      if (_event != null && checkObjectName(_pattern, objectName) && method.equals(_method)
          && params.isDataEqual(_params) && !_registered.contains(objectName)) {
        _registered.add(objectName);
        addObserver(objectName, _event, this, this);
      }
    }
  }

  class GetDataEventHandler extends EventHandler implements SetDataListener {

    /** The parameter to update when the event occurs */
    String _parameter;

    /** The number of sections in the object length. This is used by registerForEvent(). */
    int _objectSections = 1;

    /**
     * Creates a new GetDataEventHandler object.
     * 
     * @param objectName
     * @param parameter
     * @param event
     */
    protected GetDataEventHandler(String objectName, String parameter, String event) {
      super(objectName, event);
      this._parameter = parameter;
      // Counts the sections of the pattern as 1 plus the number of dots at index 1 or later. For
      // "dev*.tray" there is one dot, so _objectSections is 2. registerForEvent uses this count to
      // cut cache keys back to the object name.
      int position = 0;
      while ((position = objectName.indexOf('.', position + 1)) != -1)
        ++_objectSections;
    }

    /**
     * @see com.dranotia.clientui.EventListener
     */
    public void event(String objectName, String event, Element data) {
      Hashtable parameters = new Hashtable(1);
      // The event's data replaces the cached value under "object.parameter". Success and failure
      // callbacks below are no-ops.
      parameters.put(objectName + "." + _parameter, data);
      _cache.setData(parameters, this);
    }

    public void setDataFailed(SetDataException ex) {
    }

    public void setDataSucceeded(Vector parameters) {
    }

    protected void registerForEvent(Hashtable data) {
      if (_event != null) {
        int sections;
        Vector objectNames = new Vector(data.size(), 1);
        for (Enumeration cacheKeys = data.keys(); cacheKeys.hasMoreElements();) {
          String objectName = (String) cacheKeys.nextElement();
          // Uses a suffix test, not a section test, so "statusX" and "Xstatus" are treated
          // differently.
          if (objectName.endsWith(_parameter) && checkObjectName(_pattern, objectName)) {
            // Finds the _objectSections-th dot (searching from index 1) and keeps the text before
            // it. With 2 sections, "dev1.tray.status" has dots at 4 and 9, giving "dev1.tray".
            // Each key must hold at least that many dots, because substring(0, -1) throws.
            sections = 0;
            for (int index = 0; index < _objectSections; index++) {
              sections = objectName.indexOf('.', sections + 1);
            }
            objectName = objectName.substring(0, sections);
            if (!_registered.contains(objectName)) {
              _registered.add(objectName);
              objectNames.addElement(objectName);
            }
          }
        }
        if (objectNames.size() > 0) {
          addObserver(objectNames, _event, this, this);
        }
      }
    }
  }

  abstract class EventHandler implements EventListener, AddObserverListener {

    /** The object pattern that should listen for the event */
    char[] _pattern;

    /** The event to listen for on the matching objects */
    String _event;

    LinkedList _registered = new LinkedList();

    protected EventHandler(String objectName, String event) {
      this._pattern = objectName.toCharArray();
      this._event = event;
    }

    /**
     * @see com.dranotia.clientui.AddObserverListener#addObserverFailed(com.dranotia.clientui.AddObserverException)
     */
    public void addObserverFailed(AddObserverException ex) {
    }

    /**
     * @see com.dranotia.clientui.AddObserverListener#addObserverSucceeded(java.util.Vector, java.lang.String,
     *      com.dranotia.clientui.EventListener)
     */
    public void addObserverSucceeded(Vector objecNames, String event, EventListener handler) {
    }

    protected void shutDown() {
      // The registered names are copied into a Vector while holding the lock, because
      // removeObserver takes a Vector.
      synchronized (_registered) {
        if (_registered.size() > 0) {
          Vector objectNames = new Vector(_registered.size(), 1);
          for (Iterator names = _registered.iterator(); names.hasNext();) {
            objectNames.addElement(names.next());
          }
          removeObserver(objectNames, _event, this, new RemoveObserverAdapter());
        }
      }
    }
  }

  /** null means cache all results */
  HashMap _parametersToCache = null;

  Cache _cache;

  /** A cache to store the return values from the system */
  SoftHashMap _cachedMethodResults;

  /** Contains a list of methods to cache. If null, then cache all methods. */
  HashMap _methodsToCache = null;

  /** A cache to store the return values from the system when calling rules */
  SoftHashMap _cachedRuleResults;

  /** Contains a list of rule names to cache. If null, then cache all rules. */
  LinkedList _rulesToCache = null;

  LinkedList _methodEventHandlers = new LinkedList();

  LinkedList _dataEventHandlers = new LinkedList();

  /**
   * Creates a new CachedOutputConduitAdapter. Depending on the constructor parameter all data will be cached or nothing
   * will be cached by default.
   * 
   * @param conduit The instance of OutputConduit to perform actual work requested.
   * @param cacheAll Cache all data set in conduit.
   */
  public CachedOutputConduitAdapter(OutputConduit conduit, boolean cacheAll) {
    super(conduit);
    // Enables caching of data, method and rule results before any filters are added.
    if (cacheAll) this.cacheAllResults();
  }

  /**
   * Creates a new CachedOutputConduitAdapter with all data cached by default.
   * 
   * @param conduit The instance of OutputConduit to perform actual work requested.
   */
  public CachedOutputConduitAdapter(OutputConduit conduit) {
    this(conduit, true);
  }

  /**
   * Creates a new CachedOutputConduitAdapter that caches only what is configured below <code>key</code> in
   * <code>config</code>.
   * 
   * @param conduit The instance of OutputConduit to perform actual work requested.
   * @param config The configuration to read the cache settings from.
   * @param key The configuration key holding the cache settings.
   */
  public CachedOutputConduitAdapter(OutputConduit conduit, ConfigResource config, String key) {
    // Starts with nothing cached, so only entries listed under key are cached. Method and rule
    // lookups pass straight through until something is added.
    this(conduit, false);
    if (config.containsKey(key)) {
      // Expected layout: key.objects.<id>.pattern, then .parameters.<id> and .methods.<id>
      // entries. Each entry has a name plus optional .update and .clear.event/.clear.data, and
      // there is an object-level .clear.
      if (config.containsKey(key + ".objects")) {
        for (Enumeration keys = config.getKeys(key + ".objects"); keys.hasMoreElements();) {
          String objectKey = key + ".objects." + (String) keys.nextElement();
          String instancePattern = config.getValue(objectKey + ".pattern");
          if (config.containsKey(objectKey + ".parameters")) {
            for (Enumeration parameters = config.getKeys(objectKey + ".parameters"); parameters
                .hasMoreElements();) {
              String parameterKey = objectKey + ".parameters." + (String) parameters.nextElement();
              String parameter = config.getValue(parameterKey + ".parameter");
              this.addParameterToBeCached(instancePattern, parameter);
              if (config.containsKey(parameterKey + ".update")) {
                this.setEventToUpdateParameter(instancePattern, parameter,
                  config.getValue(parameterKey + ".update"));
              }
              if (config.containsKey(parameterKey + ".clear")) {
                this.setEventToClearParameterCache(instancePattern, parameter,
                  config.getValue(parameterKey + ".clear.event"), (config
                    .containsKey(parameterKey + ".clear.data")) ? new StringElem(config
                    .getValue(parameterKey + ".clear.data")) : null);
              }
            }
          }
          if (config.containsKey(objectKey + ".methods")) {
            for (Enumeration methods = config.getKeys(objectKey + ".methods"); methods
                .hasMoreElements();) {
              String methodKey = objectKey + ".methods." + (String) methods.nextElement();
              String method = config.getValue(methodKey + ".method");
              this.addMethodToBeCached(instancePattern, method);
              if (config.containsKey(methodKey + ".update")) {
                this.setEventToUpdateMethod(instancePattern, method, config.getValue(methodKey
                    + ".update"));
              }
              if (config.containsKey(methodKey + ".clear")) {
                // Null params clears every cached call of the method, not one parameter set.
                this.setEventToClearMethodCache(instancePattern, method, null, config
                  .getValue(methodKey + ".clear.event"), (config
                  .containsKey(methodKey + ".clear.data")) ? new StringElem(config
                  .getValue(methodKey + ".clear.data")) : null);
              }
            }
          }
          if (config.containsKey(objectKey + ".clear")) {
            this.setEventToClearCache(instancePattern, config.getValue(objectKey + ".clear.event"),
              (config.containsKey(objectKey + ".clear.data")) ? new StringElem(config
                .getValue(objectKey + ".clear.data")) : null);
          }
        }
      }
      if (config.containsKey(key + ".rulesToCache")) {
        for (Enumeration paramNums = config.getKeys(key + ".rulesToCache"); paramNums
            .hasMoreElements();) {
          String paramNum = (String) paramNums.nextElement();
          // Rule names are listed as values under numbered subkeys.
          this.addRuleToBeCached(config.getValue(key + ".rulesToCache." + paramNum));
        }
      }
    }
  }

  /**
   * Add a method to cache a set of responds. Adding a method or parameter to the cache will cause these items to be
   * automatically be cached and results to be returned immediately from cache. You will need to use either the
   * setEventToClear() or setEventToUpdate() methods to ensure that the cache items accuracy is preserved.
   * <p>
   * Once a method has been added, only the added methods are cached.
   * 
   * @param objectPattern
   * @param method
   */
  public void addMethodToBeCached(String objectPattern, String method) {
    char[] pattern = objectPattern.toCharArray();
    // The first added method replaces the results map, so results cached under cache-all are
    // dropped. From then on only listed methods are cached.
    if (_methodsToCache == null) {
      _methodsToCache = new HashMap(10);
      _cachedMethodResults = new SoftHashMap(20);
    }
    if (!_methodsToCache.containsKey(pattern))
      _methodsToCache.put(pattern, new LinkedList());
    ((LinkedList) _methodsToCache.get(pattern)).add(method);
  }

  /**
   * Add a parameter to cache. Adding a method or parameter to the cache will cause these items to be automatically be
   * cached and results to be returned immediately from cache. You will need to use either the setEventToClear() or
   * setEventToUpdate() methods to ensure that the cache items accuracy is preserved.
   * <p>
   * Once a parameter has been added, only the added parameters are cached.
   * 
   * @param objectPattern
   * @param parameter
   */
  public void addParameterToBeCached(String objectPattern, String parameter) {
    char[] pattern = objectPattern.toCharArray();
    // The first added parameter creates a new Cache, dropping anything cached while all data was
    // cached.
    if (_parametersToCache == null) {
      _parametersToCache = new HashMap(10);
      _cache = new Cache();
    }
    if (!_parametersToCache.containsKey(pattern))
      _parametersToCache.put(pattern, new LinkedList());
    ((LinkedList) _parametersToCache.get(pattern)).add(parameter);
  }

  /**
   * Add a rule to be cached.
   * 
   * @param ruleName
   */
  public void addRuleToBeCached(String ruleName) {
    // The first added rule replaces the rule results map and limits caching to listed rules.
    if (_rulesToCache == null) {
      _rulesToCache = new LinkedList();
      _cachedRuleResults = new SoftHashMap(10);
    }
    _rulesToCache.add(ruleName);
  }

  /**
   * Cause all data retrieved to be cached. Any previous results from of data or parameters will be cleared.
   */
  public void cacheAllGetDataResults() {
    // A null filter caches every key. The new Cache discards earlier entries.
    _parametersToCache = null;
    _cache = new Cache();
  }

  /**
   * Cause all methods called on the conduit adapter to be cached. Any previous results from of method calls will be
   * cleared.
   */
  public void cacheAllMethodResults() {
    // A null list means cache all methods. The new map discards earlier results.
    _methodsToCache = null;
    _cachedMethodResults = new SoftHashMap(20);
  }

  /**
   * Cause get data, method and rule results to be cached. Any previous results from of methods, parameters or rules
   * will be cleared.
   */
  public void cacheAllResults() {
    this.cacheAllGetDataResults();
    this.cacheAllMethodResults();
    this.cacheAllRuleResults();
  }

  /**
   * Cause all rules called on the conduit adapter to be cached. Any previous results from of rule calls will be
   * cleared.
   */
  public void cacheAllRuleResults() {
    // A null list means cache all rules. The new map discards earlier results.
    _rulesToCache = null;
    _cachedRuleResults = new SoftHashMap(10);
  }

  /**
   * @see com.dranotia.clientui.OutputConduitAdapter#callMethod(java.lang.String, java.lang.String,
   *      core.ListElem, com.dranotia.clientui.MethodListener)
   */
  public void callMethod(final String objectName, final String method, final ListElem params,
      final MethodListener listener) {
    if (_cachedMethodResults != null) {
      try {
        // Parameter lists are compared with isDataEqual by scanning the keys. An equal list built
        // elsewhere still hits the cache. On a hit the listener gets the caller's params, not the
        // stored key.
        if (_cachedMethodResults.containsKey(objectName + "." + method)) {
          HashMap methodResults = (HashMap) _cachedMethodResults.get(objectName + "." + method);
          for (Iterator cachedParams = methodResults.keySet().iterator(); cachedParams.hasNext();) {
            ListElem pars = (ListElem) cachedParams.next();
            if (pars.isDataEqual(params)) {
              listener.methodSucceeded(objectName, method, params, (Element) methodResults.get(pars));
              return;
            }
          }
        }
      } catch (NullPointerException nex) {
      }
      // A null _methodsToCache means every method is cached. Otherwise the object must match a
      // pattern and the method must be listed under it.
      boolean cache = false;
      if (_methodsToCache == null) {
        cache = true;
      } else {
        cache = false;
        for (Iterator cachedObjects = _methodsToCache.keySet().iterator(); cachedObjects.hasNext()
            && !cache;) {
          char[] cachedObject = (char[]) cachedObjects.next();
          if (checkObjectName(cachedObject, objectName)) {
            for (Iterator cachedMethods = ((LinkedList) _methodsToCache.get(cachedObject)).iterator(); cachedMethods
                .hasNext()
                && !cache;) {
              if (method.equals((String) cachedMethods.next())) cache = true;
            }
          }
        }
      }
      if (cache) {
        super.callMethod(objectName, method, params, new MethodListener() {

          // The result is stored before the caller is notified, so a call made from inside the
          // listener already hits the cache. Handlers subscribe only after a successful call has
          // been cached.
          public void methodSucceeded(String object, String method, ListElem params, Element data) {
            if (!_cachedMethodResults.containsKey(object + "." + method))
              _cachedMethodResults.put(object + "." + method, new HashMap(5));
            ((HashMap) _cachedMethodResults.get(object + "." + method)).put(params, data);
            listener.methodSucceeded(object, method, params, data);
            for (Iterator handlers = _methodEventHandlers.iterator(); handlers.hasNext();) {
              ((CallMethodEventHandler) handlers.next()).registerForEvent(object, method,
                params);
            }
          }

          // Failures are passed on and nothing is cached.
          public void methodFailed(MethodException ex) {
            listener.methodFailed(ex);
          }
        });
      } else {
        super.callMethod(objectName, method, params, listener);
      }
    } else {
      // With no method results map, calls go straight to the wrapped conduit.
      super.callMethod(objectName, method, params, listener);
    }
  }

  /**
   * @see com.dranotia.clientui.OutputConduitAdapter#callRule(java.lang.String, core.ListElem,
   *      com.dranotia.clientui.RuleListener)
   */
  public void callRule(final String ruleName, final ListElem params, final RuleListener listener) {
    if (_cachedRuleResults != null) {
      try {
        if (_cachedRuleResults.containsKey(ruleName)) {
          HashMap ruleResults = (HashMap) _cachedRuleResults.get(ruleName);
          for (Iterator cachedParams = ruleResults.keySet().iterator(); cachedParams.hasNext();) {
            ListElem pars = (ListElem) cachedParams.next();
            // Matching works like callMethod: a linear isDataEqual scan over the cached parameter
            // lists of the rule.
            if (pars.isDataEqual(params)) {
              listener.ruleSucceeded(ruleName, params, (Element) ruleResults.get(pars));
              return;
            }
          }
        }
      } catch (NullPointerException nex) {
      }
      // A null _rulesToCache means every rule is cached. Otherwise only listed names are cached.
      if (_rulesToCache == null || _rulesToCache.contains(ruleName)) {
        super.callRule(ruleName, params, new RuleListener() {

          public void ruleSucceeded(String rule, ListElem params, Element data) {
            // Stored before the caller is notified. A rule's results are keyed by the params list
            // it returned with.
            if (!_cachedRuleResults.containsKey(rule))
              _cachedRuleResults.put(rule, new HashMap(5));
            ((HashMap) _cachedRuleResults.get(rule)).put(params, data);
            listener.ruleSucceeded(rule, params, data);
          }

          public void ruleFailed(RuleException e) {
            listener.ruleFailed(e);
          }
        });
      } else {
        super.callRule(ruleName, params, listener);
      }
    } else {
      super.callRule(ruleName, params, listener);
    }
  }

  /**
   * @see com.dranotia.clientui.OutputConduitAdapter#getData(java.util.Vector, com.dranotia.clientui.DataListener)
   */
  public void getData(Vector parameters, final DataListener listener) {
    if (_cache != null) {
      _cache.getData(parameters, new DataListener() {

        public void dataUpdate(Hashtable data) {
          listener.dataUpdate(data);
        }

        public void dataRequestFailed(GetDataException ex) {
          // Only the parameters the cache reported as failed are asked for again. Those already
          // answered from the cache are not re-requested.
          Vector retry = new Vector(ex.getParams().size(), 1);
          for (Enumeration failed = ex.getParams().keys(); failed.hasMoreElements();)
            retry.add(failed.nextElement());
          // The retry goes to _conduit itself, not through this adapter's getData, so it does not
          // pass back through the cache.
          CachedOutputConduitAdapter.this._conduit.getData(retry, new DataListener() {

            public void dataUpdate(Hashtable data) {
              if (_parametersToCache == null) {
                _cache.setData(data, new SetDataAdapter());
                for (Iterator handlers = _dataEventHandlers.iterator(); handlers.hasNext();) {
                  ((GetDataEventHandler) handlers.next()).registerForEvent(data);
                }
              } else {
                // With parameter filtering, a key is kept only if it matches a pattern and ends
                // with one of that pattern's parameter names. The first hit stops the search.
                Hashtable cacheableElements = new Hashtable(data.size());
                for (Iterator keys = data.keySet().iterator(); keys.hasNext();) {
                  boolean stop = false;
                  String key = (String) keys.next();
                  for (Iterator cachedKeys = _parametersToCache.keySet().iterator(); cachedKeys
                      .hasNext()
                      && !stop;) {
                    char[] cachedKey = (char[]) cachedKeys.next();
                    if (checkObjectName(cachedKey, key)) {
                      for (Iterator cachedParams = ((LinkedList) _parametersToCache.get(cachedKey))
                          .iterator(); cachedParams.hasNext()
                          && !stop;) {
                        if (key.endsWith((String) cachedParams.next())) {
                          stop = true;
                          cacheableElements.put(key, data.get(key));
                        }
                      }
                    }
                  }
                }
                // Handlers are only offered keys that were actually cached, so events are
                // subscribed just for cached objects.
                if (cacheableElements.size() > 0) {
                  CachedOutputConduitAdapter.this._cache.setData(cacheableElements, new SetDataAdapter());
                  for (Iterator handlers = _dataEventHandlers.iterator(); handlers.hasNext();) {
                    ((GetDataEventHandler) handlers.next()).registerForEvent(cacheableElements);
                  }
                }
              }
              // The caller gets the full result, including keys that are not stored above. It is
              // told only once the result is stored, as in callMethod: a caller waiting on another
              // thread may go on to write this cache, and the cache is not safe for two writers.
              listener.dataUpdate(data);
            }

            public void dataRequestFailed(GetDataException ex) {
              listener.dataRequestFailed(ex);
            }
          });
        }
      });
    } else {
      super.getData(parameters, listener);
    }
  }

  /**
   * Set the adapter to clear both the method and the parameter cache of an object matching
   * <code>instancePattern</code> when the <code>event</code> is reported for it.
   * 
   * @param instancePattern The instance pattern to be matched when clearing the cache. Wild cards are allowed.
   * @param event The name of the event that will cause the cache to be cleared.
   * @param data The data that must match the events data in order for the event to cause a cache clear.
   */
  public void setEventToClearCache(String instancePattern, String event, Element data) {
    // Null method and params clear all method results of the object. Null parameter removes the
    // data entry named after the object.
    this.setEventToClearMethodCache(instancePattern, null, null, event, data);
    this.setEventToClearParameterCache(instancePattern, null, event, data);
  }

  /**
   * Set the adapter to clear both the method and the parameter cache of an object matching
   * <code>instancePattern</code> when the <code>event</code> is reported for it. This does not set any data that must
   * match the event's data.
   * 
   * @param instancePattern
   * @param event
   */
  public void setEventToClearCache(String instancePattern, String event) {
    this.setEventToClearCache(instancePattern, event, null);
  }

  /**
   * Set the cached results of <code>method</code> to be cleared for each object matching
   * <code>instancePattern</code> when the event is reported for it, optionally with the event's data matching
   * <code>data</code>. Wild cards are supported in the instance pattern.
   * 
   * @param instancePattern The instance pattern to be matched when clearing the cache. Wild cards are allowed.
   * @param method The method whose cached results are cleared, or null for all methods of the object.
   * @param params The parameters of the cached call to clear, or null for all calls of the method.
   * @param event The event to subscribe to on the items of the cache which when received will remove this method call
   *          from the cache.
   * @param data The data that must match the events data in order for the event to cause a cache clear.
   */
  public void setEventToClearMethodCache(String instancePattern, String method, ListElem params,
      String event, Element data) {
    // Clear handlers go to the front and update handlers to the back. On each cached result, clear
    // handlers register before update handlers.
    _methodEventHandlers.addFirst(new ClearMethodEventHandler(instancePattern, method, params,
      event, data));
  }

  /**
   * Set a parameter flagged by the name <code>instancePattern.parameter</code> to be cleared for each
   * <code>instancePattern</code> when the event is reported from interface optionally with the event's data matching
   * <code>data</code>. Wild cards are supported in the instance pattern.
   * 
   * @param instancePattern The instance pattern to be matched when clearing the cache. Wild cards are allowed.
   * @param parameter The parameter to clear cache elements out for.
   * @param event The name of the event to be subscribed to that will clear the cache.
   * @param data The data that must match the events data in order for the event to cause a cache clear.
   */
  public void setEventToClearParameterCache(String instancePattern, String parameter, String event,
      Element data) {
    // Same ordering as the method handlers: clear handlers before update handlers.
    _dataEventHandlers.addFirst(new ClearDataEventHandler(instancePattern, parameter, event, data));
  }

  /**
   * Set the cached result of a method call to be replaced by the event's data for each object matching
   * <code>instancePattern</code> when the event is reported for it. Wild cards are supported in the instance pattern.
   * 
   * @param instancePattern The instance pattern to be matched. Wild cards are allowed.
   * @param method The method whose cached result is updated.
   * @param params The list of parameters of the cached method call.
   * @param event The event to be subscribed to.
   */
  public void setEventToUpdateMethod(String instancePattern, String method, ListElem params,
      String event) {
    _methodEventHandlers
        .addLast(new CallMethodEventHandler(instancePattern, method, params, event));
  }

  /**
   * Set the cached result of a method call with no parameters to be replaced by the event's data for each object
   * matching <code>instancePattern</code> when the event is reported for it. Wild cards are supported in the instance
   * pattern.
   * 
   * @param instancePattern The instance pattern to be matched. Wild cards are allowed.
   * @param method The method whose cached result is updated.
   * @param event The event to be subscribed to.
   */
  public void setEventToUpdateMethod(String instancePattern, String method, String event) {
    // An empty ListElem is the key for a call without parameters. registerForEvent only matches
    // calls whose params are data-equal to it.
    this.setEventToUpdateMethod(instancePattern, method, new ListElem(), event);
  }

  /**
   * Set a parameter flagged by the name <code>instancePattern.parameter</code> to be updated in the cache with the
   * event's data for each <code>instancePattern</code> when the event is reported from interface. Wild cards are
   * supported in the instance pattern.
   * 
   * @param instancePattern
   * @param parameter
   * @param event
   */
  public void setEventToUpdateParameter(String instancePattern, String parameter, String event) {
    _dataEventHandlers.addLast(new GetDataEventHandler(instancePattern, parameter, event));
  }

  /**
   * @see com.dranotia.clientui.OutputConduitAdapter#shutDown()
   */
  public void shutDown() {
    for (Iterator handlers = _methodEventHandlers.iterator(); handlers.hasNext();) {
      ((EventHandler) handlers.next()).shutDown();
    }
    for (Iterator handlers = _dataEventHandlers.iterator(); handlers.hasNext();) {
      ((EventHandler) handlers.next()).shutDown();
    }
    super.shutDown();
  }

  /**
   * Matches an object name against a pattern. Characters before the first '*' must match exactly; after a '*' each
   * pattern character is searched for further along in the name.
   */
  protected boolean checkObjectName(char[] customObjectName, String objectName) {
    // Prefix match with '*' as a skip. Characters before the first '*' must match the name in
    // order. After it, each pattern character is found by scanning forward. Name characters past
    // the last matched one are never examined, so "dev" matches "device". Pattern "dev*.tray"
    // matches "dev1.tray2": "dev" matches exactly, '.' is found at index 4, and the trailing '2'
    // is ignored.
    char[] name = objectName.toCharArray();
    int namePos = 0;
    boolean wildCardCheck = false;
    for (int customPos = 0; customPos < customObjectName.length; customPos++) {
      if (customObjectName[customPos] == '*') {
        wildCardCheck = true;
      } else if (wildCardCheck) {
        boolean matched = false;
        while (!matched && namePos < name.length) {
          if (customObjectName[customPos] == name[namePos++]) {
            matched = true;
          }
        }
        if (!matched) return false;
      } else if (namePos == name.length || customObjectName[customPos] != name[namePos++]) {
        return false;
      }
    }
    return true;
  }
}
