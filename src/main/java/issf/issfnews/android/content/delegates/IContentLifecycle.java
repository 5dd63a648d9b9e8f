package issf.issfnews.android.content.delegates;

import issf.issfnews.android.content.IContent;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.signal.Signal;

/**
 * Interface to handle content lifecycle state changes.
 */
public interface IContentLifecycle {
	/**
	 * The state of content with respect to resource allocation and visibility
	 */
	enum LifecycleState {
		/**
		 * Order matters because delegates compare ordinals. States run from furthest away to in
		 * view, with EXIT_FAR below OUTSIDE; reordering changes those checks.
		 */
		EXIT_FAR,
		/**
		 * Default state of a new delegate. A check of ordinal greater than OUTSIDE matches FAR,
		 * NEAR and IN_VIEW.
		 */
		OUTSIDE,
		FAR,
		NEAR,
		/**
		 * Highest ordinal, so a check of ordinal greater than NEAR matches only this state.
		 */
		IN_VIEW;
	}

	/**
	 * The ready state of the content.
	 */
	enum ReadyState {
		/**
		 * Default ready state. Any change between these values dispatches the ready-to-display
		 * signal once.
		 */
		NONE,
		PARTIAL,
		FULL;
	}
	
	/**
	 * Notifies the content that it has transitioned to FAR
	 * 
	 * @param subpriority a relative priority used to break ties in same-state load priority
	 * @param location the location of the item relative to the current focus
	 */
	void onFar(int subpriority, WindowLocation location);
	
	/**
	 * Notifies the content that it has transitioned to NEAR but not yet IN_VIEW
	 * 
	 * @param subpriority a relative priority used to break ties in same-state load priority
	 * @param location the location of the item relative to the current focus
	 */
	void onNear(int subpriority, WindowLocation location);
	
	/**
	 * Notifies the content that it has transitioned to IN_VIEW
	 */
	void onInView();
	
	/**
	 * Notifies the content that it has transitioned to OUTSIDE
	 */
	void onOutside();
	
	/**
	 * Notifies the content that it has transitioned to EXIT_FAR
	 */
	void onExitFar();
	
	/**
	 * Notifies the content that it has gained focus
	 */
	void onFocus();
	
	/**
	 * Notifies the content that it has lost focus
	 */
	void onUnfocus();
	
	/**
	 * Returns the current lifecycle state of the content
	 * 
	 * @return LifecycleState instance
	 */
	LifecycleState getLifecycleState();
	
	/**
	 * @return true if gained focus
	 */
	boolean isFocused();
	
	/**
	 * Notifies the content of a state change in readiness to be displayed.
	 * 
	 * @param readyState the new ready state, see {@link ReadyState}
	 */
	void setReadyState(ReadyState readyState);
	
	/**
	 * Returns the current ReadyState of the content.
	 * 
	 * @return ReadyState instance
	 */
	ReadyState getReadyState();
	
	/**
	 * Adds a signal handler to this IContentLifecycle instance.
	 * 
	 * @param handler the signal handler
	 */
	void addReadyToDisplayHandler(Signal.Handler<IContent> handler);
	
	/**
	 * Removes a signal handler from this IContentLifecycle instance
	 * 
	 * @param handler the signal handler
	 */
	void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);
	
	/**
	 * Hides the content.
	 * 
	 * @param blocker the object instance requesting visibility change
	 * 
	 * @return true for the first blocker, otherwise false
	 */
	boolean addVisibilityBlocker(Object blocker);
	
	/**
	 * Make's the content visible.
	 * 
	 * @param blocker the object instance requesting visibility change 
	 * 
	 * @return true for the last call, otherwise false
	 */
	boolean removeVisibilityBlocker(Object blocker);
	
	/**
	 * Returns the visibility change signal.
	 * 
	 * @return Signal instance
	 */
	Signal<Integer> getChangingVisibilitySignal();
}
