/*
 * Read-side contract for a signaling list: indexed access, size, iteration, array copy, and the
 * add, reorder and remove signals, whose payloads are lists of affected elements.
 */
package issf.issfnews.android.signal.collection;

import issf.issfnews.android.signal.Signal;

import java.util.List;

public interface SignalingList<E> extends Iterable<E> {

    E get(int index);
    
    int size();
    
    Signal<List<E>> getAddSignal();
    
    Signal<List<E>> getReorderSignal();
    
    Signal<List<E>> getRemoveSignal();

    <T> T[] toArray(T[] array);
}
