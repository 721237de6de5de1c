package com.dranotia.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Map whose keys are held only through SoftReferences, while values are held strongly. Entries
 * whose keys were collected are skipped when iterating and removed on put, remove and clear.
 */
public class SoftHashMap extends AbstractMap
{
    Map _hashMap;
    ReferenceQueue _queue = new ReferenceQueue();
    Set   _entrySet  = null;


    /******************************************************************************
     * Constructors
     ******************************************************************************/

    public SoftHashMap(int initialCapacity, float loadFactor)
    {
        _hashMap = new HashMap(initialCapacity, loadFactor);
    }


    public SoftHashMap(int initialCapacity)
    {
        _hashMap = new HashMap(initialCapacity);
    }



    public SoftHashMap()
    {
        _hashMap = new HashMap();
    }



    public SoftHashMap(Map t)
    {
        // Capacity is twice the source size, at least 11, so copying does not rehash.
        this(Math.max(2*t.size(), 11), 0.75f);
        putAll(t);
    }


    /******************************************************************************
     * Implements all methods defined in AbstractMap
     ******************************************************************************/

    public void clear()
    {
        // clean up the queue before clearing the HashMap
        processQueue();

        _hashMap.clear();
    }


    public boolean containsKey(Object key)
    {
        // Lookup keys are not queued; SoftKey equality compares referents, so a fresh key finds
        // the stored one.
        return _hashMap.containsKey(SoftKey.create(key));
    }


    public Set entrySet()
    {
        if (_entrySet==null)
            _entrySet = new EntrySet();

        return _entrySet;
    }


    public Object get(Object key)
    {
        return  _hashMap.get(SoftKey.create(key));
    }


    public boolean isEmpty()
    {
        // isEmpty and size walk all entries and skip collected keys, so both are linear in the map
        // size.
        return entrySet().isEmpty();
    }


    public Object put(Object key, Object value)
    {
        processQueue(); // throw out garbage collected values first
        // Only keys made by put are registered with the queue, so only those are purged later.
        return _hashMap.put(SoftKey.create(key, _queue), value);
    }


    public Object remove(Object key)
    {
        processQueue();
        return _hashMap.remove(SoftKey.create(key));
    }


    public int size()
    {
        return entrySet().size();
    }



    /******************************************************************************
     * Private methods
     ******************************************************************************/


    private void processQueue()
    {
        SoftKey o = null;
        // A collected key still has its stored hash, and equals matches by identity, so remove can
        // find it.
        while((o = (SoftKey)_queue.poll()) != null)
        {
              _hashMap.remove(o);
        }
    }



    class EntrySet extends AbstractSet
    {

        Set _hashEntrySet = _hashMap.entrySet();



        public int hashCode()
        {
            int h = 0;
            for (Iterator i = _hashEntrySet.iterator(); i.hasNext(); )
            {
                Map.Entry ent = (Map.Entry) i.next();
                SoftKey   key = (SoftKey) ent.getKey();
                if (key == null)
                    continue;

                Object v;
                h += key.hashCode() ^ ((v = ent.getValue()) == null ? 0 : v.hashCode());
            }
            return h;
        }



        public boolean isEmpty()
        {
            return !iterator().hasNext();
        }




        public Iterator iterator()
        {
            return new Iterator()
            {
                Iterator _hashIterator = _hashEntrySet.iterator();
                Entry   _next         = null;

                public boolean hasNext()
                {
                    while(_hashIterator.hasNext() )
                    {
                        Map.Entry   ent    = (Map.Entry)_hashIterator.next();
                        SoftKey     sk     = (SoftKey)ent.getKey();
                        Object      k      = null;


                        // Entries with a null key are kept; entries with collected keys are
                        // skipped but stay in the map until processQueue.
                        if (sk == null || (k = sk.get()) != null)
                        {
                              _next = new Entry(ent, k);
                            return true;
                        }
                    }

                    return false;
                }


                public Object next()
                {
                    // next returns the entry buffered by hasNext, or fetches one if none is
                    // buffered.
                    if (_next == null && !hasNext())
                        throw new NoSuchElementException();

                    Entry e = _next;
                          _next = null;
                    return e;
                }

                public void remove()
                {
                    _hashIterator.remove();
                }
            };
        }






        public boolean remove(Object o)
        {
            processQueue();
            if (!(o instanceof Map.Entry))
                return false;

            Map.Entry e = (Map.Entry)o;
            Object ev = e.getValue();
            SoftKey  sk = SoftKey.create(e.getKey());
            Object hv = _hashMap.get(sk);
            // Removes only when the value matches; a null value also requires the key to be
            // present.
            if (hv == null ? (ev == null)&&(_hashMap.containsKey(sk)) : hv.equals(ev) )
            {
                _hashMap.remove(sk);
                return true;
            }
            return false;
        }



        public int size()
        {
            int i = 0;
            Iterator it = iterator();

            while(it.hasNext())
            {
                i++;
                it.next();
            }
            return i;
        }
    }


    class Entry implements Map.Entry
    {
        Map.Entry _ent;
        Object    _key;

        protected Entry(Map.Entry ent, Object key)
        {
            _ent    = ent;
            _key = key;
        }


        public boolean equals(Object o)
        {
            if (!(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry)o;
            return (valEquals(_key, e.getKey()) && valEquals(getValue(), e.getValue()));
        }


        public Object getKey()
        {
            return _key;
        }



        public Object getValue()
        {
            return _ent.getValue();
        }


        public int hashCode()
        {
            Object v;
            return ((_key == null ? 0 : _key.hashCode()) ^
                    ((v = getValue()) == null ? 0 : v.hashCode()));
        }


        public Object setValue(Object value)
        {
            return _ent.setValue(value);
        }


        private boolean valEquals(Object o1, Object o2)
        {
            return (o1 == null ? o2 == null : o1.equals(o2));
        }
    }


    static class SoftKey extends SoftReference
    {
        int _hash;

        private SoftKey(Object k)
        {
            super(k);
            // The hash is captured now so it stays the same after the referent is cleared.
            _hash = k.hashCode();
        }


        private SoftKey(Object k, ReferenceQueue q)
        {
            super(k, q);
            _hash = k.hashCode();
        }


        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (!(o instanceof SoftKey))
                return false;

            Object t = this.get();
            Object u = ((SoftKey)o).get();
            // Two distinct keys whose referents were collected are never equal.
            if ((t == null) || (u == null))
                return false;
            if (t == u)
                return true;
            return t.equals(u);
        }


        public int hashCode()
        {
            return _hash;
        }


        static SoftKey create(Object k)
        {
            // A null key maps to a null SoftKey, stored as the HashMap null key.
            if (k == null)
                return null;
            else
                return new SoftKey(k);
        }


        static SoftKey create(Object k, ReferenceQueue q)
        {
            if (k == null)
                return null;
            else
                return new SoftKey(k, q);
        }
    }
}
