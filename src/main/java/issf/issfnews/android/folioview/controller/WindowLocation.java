/*
 * Enum of the nine window slots around the active article window, each pairing a starting
 * lifecycle state with a signed distance and a sub-priority. Distance is positive to the right or
 * down and negative to the left or up. Sub-priority tells the horizontal and vertical slot apart
 * at the same distance. The current state is mutable and, since each enum constant is a single
 * instance, shared by every user until reset restores the initial state.
 */
package issf.issfnews.android.folioview.controller;

import issf.issfnews.android.content.delegates.IContentLifecycle;

/**
 * Used for maintaining visibility of non-active article windows. Centered around the current active article window along
 * the x-axis. We can also have different sub-views for the y-axis in a given x-y location.
 */
public enum WindowLocation {
    /**
     * Sub-priority is 0 for right, 1 for down, 2 for left and 3 for up; IN_VIEW uses 0.
     */
    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),
    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
    FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true);

    private final IContentLifecycle.LifecycleState _initialState;
    private IContentLifecycle.LifecycleState _state;
    private final int _distanceFromCenter;
    private final int _subPriorityWithinWindow;
    /**
     * Every constant passes true here, so WindowSize.setLocationsToInitialValues enables all nine.
     */
    private final boolean _enabled;

    WindowLocation(IContentLifecycle.LifecycleState initialState, int distanceFromCenter, int subPriorityWithinWindow, boolean enabled) {
        _initialState = initialState;
        _state = initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _state;
    }

    public void setLifecycleState(IContentLifecycle.LifecycleState state) {
        _state = state;
    }

    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void reset() {
        _state = _initialState;
    }
}
