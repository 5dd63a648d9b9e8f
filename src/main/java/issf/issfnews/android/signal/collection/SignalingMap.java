/*
 * Read-side contract for a signaling map: lookups, key and value views, a clone, and the add and
 * remove signals, whose payloads are lists of affected values.
 */
package issf.issfnews.android.signal.collection;

import issf.issfnews.android.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V> {

    V get(Object key);
    
    boolean containsKey (Object key);

    boolean containsValue(Object value);

    boolean isEmpty();

    int size();
    
    Set<K> keySet();

    Collection<V> values();
    
    Signal<List<V>> getAddSignal();
    
    Signal<List<V>> getRemoveSignal();
    
    Map<K,V> clone();
}
