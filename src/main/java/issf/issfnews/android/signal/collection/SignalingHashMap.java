/*
 * A HashMap that reports value changes through signals. put, putAll, remove, the list-based
 * removeAll and clear update the map, then dispatch a list of the affected values on the add or
 * remove signal; keys never appear in a payload. The factory for the signals is a static field set
 * by static injection, which must happen before construction. clone returns a plain HashMap, so
 * copies carry no signals.
 */
package issf.issfnews.android.signal.collection;

import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Implementation of {@link HashMap} which is modification aware.
 * @param <K> the type of keys in this map
 * @param <V> the type of values in this map
 */
public class SignalingHashMap<K,V> extends HashMap<K,V> implements SignalingMap<K,V> {
    private static final long serialVersionUID = 6199928296346095212L;
    
    /**
     * Shared by all instances; if static injection has not run yet, the constructor throws a
     * NullPointerException.
     */
    @Inject
    static SignalFactory _signalFactory;
    
    protected final SignalFactory.SignalImpl<List<V>> _addSignal;
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal;
    
    public SignalingHashMap() {
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
    }
    
    @Override
    public void clear() {
        // Values are copied before clearing, because the values view empties along with the map.
        // An empty map sends nothing.
        List<V> removedObjects = new ArrayList<V>(this.values());
        super.clear();
        if (!removedObjects.isEmpty()) {
            _removeSignal.dispatch(removedObjects);
        }
    }
    
    @Override
    public V put(K key, V value) {
        // Every put dispatches, even one that replaces an existing value or stores the same value
        // again. The replaced value is returned but not reported on the remove signal.
        V returnValue = super.put(key, value);
        
        List<V> addedValue = new ArrayList<V>();
        addedValue.add(value);
        _addSignal.dispatch(addedValue);
        
        return returnValue;
    }
    
    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Entries go in through super.put, so the put override above does not send one signal per
        // entry. After the loop, a single payload carries all the values, for example [1, 2] for
        // {a=1, b=2} in the given map's iteration order.
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            super.put(entry.getKey(), entry.getValue());
        }
        
        if (!map.isEmpty()) {
            List<V> addedValues = new ArrayList<V>(map.values());
            _addSignal.dispatch(addedValues);
        }
    }
    
    @Override
    public V remove(Object key) {
        V removedObject = super.remove(key);
        // A null result means nothing is reported, so removing a key that maps to null sends no
        // signal.
        if (removedObject != null) {
            List<V> removedObjects = new ArrayList<V>();
            removedObjects.add(removedObject);
            _removeSignal.dispatch(removedObjects);
        }
        
        return removedObject;
    }
    
    /**
     * Keys that are absent are skipped, and the values of all found keys go out in one payload:
     * keys [k1, missing, k2] give [v1, v2]. An empty result sends nothing.
     */
    public void removeAll(List<? extends K> keys) {
        List<V> removedObjects = new ArrayList<V>();
        for (K key : keys) {
            V removedObject = super.remove(key);
            if (removedObject != null) {
                removedObjects.add(removedObject);
            }
        }
        if (!removedObjects.isEmpty()) {
            _removeSignal.dispatch(removedObjects);
        }
    }
    
    @Override
    public Signal<List<V>> getAddSignal() {
        return _addSignal;
    }
    
    @Override
    public Signal<List<V>> getRemoveSignal() {
        return _removeSignal;
    }
    
    @Override
    public Map<K, V> clone() {
        // The HashMap copy constructor gives a shallow, plain map, so changes to the copy are not
        // signalled.
        return new HashMap<K, V>(this);
    }
}
