/*
 * Tracks one content item's lifecycle state, window location, focus, ready state, load priority
 * and visibility blockers on its behalf. onFar, onNear and onInView record the state and location
 * and then rebuild the load priority. onOutside and onExitFar clear the location, and onExitFar
 * also drops the priority and every ready-to-display handler. A ready-state change dispatches the
 * content through the ready signal to the handlers registered here. Visibility blockers form a
 * set: the first one added hides the content's view, removing the last shows it, and each change
 * dispatches the new visibility on the changing-visibility signal.
 */
package issf.issfnews.android.content.delegates;

import android.view.View;

import issf.issfnews.android.content.IContent;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * The delegate implementation of IContentLifecycle
 */
public class ContentLifecycleDelegate implements IContentLifecycle {
	protected final IContent _content;
	protected final LoadPriority.ContentType _contentType;
	protected LifecycleState _state = LifecycleState.OUTSIDE;
	protected WindowLocation _location = null;
	protected boolean _isFocused = false;
	/**
	 * Objects currently hiding the content; the view is made visible again only when this set
	 * empties.
	 */
	protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
	protected ReadyState _readyState = ReadyState.NONE;
	protected LoadPriority _loadPriority;

	private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
	/**
	 * Mirrors the handlers added to the ready signal, so a handler is never added to it twice and
	 * only registered handlers are removed from it; cleared together with the signal in onExitFar.
	 */
	private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
	private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

	/**
	 * ContentLifecycleDelegate constructor.
	 * 
	 * @param content		the IContent to which to delegate
	 * @param contentType	the type of content, see {@link LoadPriority.ContentType}
	 * @param signalFactory	the factory used to create the signals
	 */
	public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory) {
		_content = content;
		_contentType = contentType;
		
		_readyToDisplaySignal = signalFactory.createSignal();
		_readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
		_changingVisibilitySignal = signalFactory.createSignal();
	}

	@Override
	public void onOutside() {
		_state = LifecycleState.OUTSIDE;
		_location = null;
	}
	
	@Override
	public void onFar(int subpriority, WindowLocation location) {
		_state = LifecycleState.FAR;
		_location = location;
		updateLoadPriority(subpriority);
	}

	@Override
	public void onNear(int subpriority, WindowLocation location) {
		_state = LifecycleState.NEAR;
		_location = location;
		updateLoadPriority(subpriority);
	}

	@Override
    public void onInView() {
	    _state = LifecycleState.IN_VIEW;
	    _location = WindowLocation.IN_VIEW;
	    // IN_VIEW always uses subpriority 0, since there is no window location to rank it against.
	    updateLoadPriority(0);
    }

	@Override
	public void onExitFar() {
		_state = LifecycleState.EXIT_FAR;
		_location = null;
		// Once exited, the content drops its priority and all ready handlers, so later ready-state
		// changes notify no one until handlers are added again.
		_loadPriority = null;
		_readyToDisplaySignal.removeAll();
		_readyToDisplayHandlers.clear();
	}

	@Override
    public void onFocus() {
		_isFocused = true;
    }

	@Override
    public void onUnfocus() {
		_isFocused = false;
    }

	@Override
	public synchronized LifecycleState getLifecycleState() {
		return _state;
	}
	
	public synchronized WindowLocation getWindowLocation() {
		return _location;
	}
	
	@Override
	public synchronized boolean isFocused() {
		return _isFocused;
	}
	
	@Override
	public void setReadyState(ReadyState state) {
		synchronized (this) {
			// Dispatches only on a real change: setting PARTIAL twice fires once.
			if (_readyState != state) {
				_readyState = state;
				_readyToDisplaySignal.dispatch(_content);
			}
		}
	}
	
	public synchronized LoadPriority getLoadPriority() {
		return _loadPriority;
	}
	
	@Override
	public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
		if (_readyToDisplayHandlers.add(handler)) {
			_readyToDisplaySignal.add(handler);
		}
	}
	
	@Override
	public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
		if (_readyToDisplayHandlers.remove(handler)) {
			_readyToDisplaySignal.remove(handler);
		}
	}

	@Override
	public ReadyState getReadyState() {
		synchronized (this) {
			return _readyState;
		}
	}
	
	@Override
    public boolean addVisibilityBlocker(Object blocker) {
	    final boolean added = _visibilityBlockers.add(blocker);
	    // Returns true only when this call hid the view: add A gives size 1, hides and returns
	    // true; add B gives size 2 and returns false; adding A again is a duplicate and returns
	    // false.
	    if (added && _visibilityBlockers.size() == 1) {
	    	setContentVisibility(blocker, View.INVISIBLE);
	    } else {
	    	return false;
	    }
	    return true;
    }

	@Override
    public boolean removeVisibilityBlocker(Object blocker) {
	    final boolean removed = _visibilityBlockers.remove(blocker);
	    // Mirrors addVisibilityBlocker: removing A while B remains returns false; removing B
	    // empties the set, shows the view and returns true; removing an unknown blocker returns
	    // false.
	    if (removed && _visibilityBlockers.isEmpty()) {
	    	setContentVisibility(blocker, View.VISIBLE);
	    } else {
	    	return false;
	    }
	    return true;
    }
	
	protected void setContentVisibility(Object blocker, int visibility) {
		_content.getView().setVisibility(visibility);
		_changingVisibilitySignal.dispatch(visibility);
	}

	@Override
    public Signal<Integer> getChangingVisibilitySignal() {
	    return _changingVisibilitySignal;
    }

	protected void updateLoadPriority(int subPriority) {
		// Keeps the existing LoadPriority when type, state and subpriority all match, so a
		// repeated onNear(2, ...) reuses the same object; any differing field builds a new one.
		if (_loadPriority == null || _loadPriority.getContentType() != _contentType ||
				_loadPriority.getLifecycleState() != _state || _loadPriority.getSubPriority() != subPriority) {
			_loadPriority = new LoadPriority(_contentType, _state, subPriority);
		}
	}
}
