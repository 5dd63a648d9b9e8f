/*
 * An ArrayList that reports changes through signals. Each overridden add or remove first changes
 * the backing list, then dispatches a new list of the affected elements on the add or remove
 * signal. The signal factory is a static field filled by static injection, so that injection must
 * run before the first instance is created. Listeners reach the signals through the getters. The
 * reorder signal is created and exposed but never dispatched here, and mutations not overridden
 * here, such as set, send no signal.
 */
package issf.issfnews.android.signal.collection;

import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Implementation of {@link ArrayList} which is modification aware.
 * 
 * @param <E> the type of elements in this list
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
    private static final long serialVersionUID = 4281171889657403472L;
    
    /**
     * One factory is shared by all instances; if static injection has not run yet, the constructor
     * throws a NullPointerException.
     */
    @Inject
    static SignalFactory _signalFactory;
    
    /**
     * Each list owns its own signals, and every payload is a separate list holding only the
     * elements touched by one call.
     */
    protected final SignalFactory.SignalImpl<List<E>> _addSignal;
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;
    
    public SignalingArrayList() {
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
        _reorderSignal = _signalFactory.createSignal();
    }
    
    @Override
    public boolean add(E object) {
        boolean success = false;
        
        // A signal is sent only when the backing add reports a change. ArrayList.add always
        // returns true, so every call dispatches a one-element list.
        if (super.add(object))
        {
            List<E> addedObject = new ArrayList<E>();
            addedObject.add(object);
            _addSignal.dispatch(addedObject);
            success = true;
        }
        
        return success;
    }
    
    /**
     * super.add throws IndexOutOfBoundsException for an index outside 0..size, and then no signal
     * is sent; the payload has the element but not its position.
     */
    @Override
    public void add(int index, E object) {
        super.add(index, object);
        
        List<E> addedObject = new ArrayList<E>();
        addedObject.add(object);
        _addSignal.dispatch(addedObject);
    }
    
    @Override
    public boolean addAll(Collection<? extends E> collection) {
        boolean success = false;
        if (super.addAll(collection)) {
            // The payload is a copy, so listeners still see the added elements if the caller later
            // changes its collection. An empty collection makes super return false, and nothing is
            // sent.
            _addSignal.dispatch(new ArrayList<E>(collection));
            success = true;
        }
        return success;
    }
    
    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        boolean success = false;
        if (super.addAll(index, collection)) {
            // The insertion index is not part of the payload, so listeners cannot tell where the
            // block went in.
            _addSignal.dispatch(new ArrayList<E>(collection));
            success = true;
        }
        return success;
    }
    
    @Override
    public void clear() {
        // An empty list sends nothing. The clone is a shallow copy taken before super.clear()
        // empties this list, and it carries the removed elements to listeners.
        if (!this.isEmpty()) {
            @SuppressWarnings("unchecked")
            List<E> removedObject = (List<E>) this.clone();
            super.clear();
            _removeSignal.dispatch(removedObject);
        }
    }
    
    @Override
    public E remove(int index) {
        List<E> removedObjects = new ArrayList<E>();
        
        E removedObject = super.remove(index);
        
        // The null check decides whether to dispatch: a bad index throws before this point, and
        // removing a stored null element returns null without any signal.
        if (removedObject != null) {
            removedObjects.add(removedObject);
            _removeSignal.dispatch(removedObjects);
        }
        
        return removedObject;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(Object object) {
        boolean success = false;
        
        // Dispatches only when an equal element was found and removed. The payload holds the
        // argument, cast unchecked to E, rather than the stored instance.
        if (super.remove(object)) {
            List<E> removedObject = new ArrayList<E>();
            removedObject.add((E) object);
            _removeSignal.dispatch(removedObject);
            success = true;
        }
        
        return success;
    }
    
    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean success = false;
        List<E> removedObjects = new ArrayList<E>();
        // Matches are gathered before super.removeAll, because afterwards they are gone. Each
        // occurrence is collected, so for [a, b, a] with {a} the payload is [a, a].
        for (E element : this) {
            if (collection.contains(element)) {
                removedObjects.add(element);
            }
        }
        // The gathered list is dispatched only if at least one element was removed; otherwise it
        // is discarded.
        if (super.removeAll(collection)) {
            _removeSignal.dispatch(removedObjects);
            success = true;
        }
        return success;
    }
    
    @Override
    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }
    
    @Override
    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }
    
    @Override
    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }
}
