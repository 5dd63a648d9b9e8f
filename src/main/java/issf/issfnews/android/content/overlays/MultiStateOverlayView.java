package issf.issfnews.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import issf.issfnews.android.analytics.overlays.ITrackableOverlay;
import issf.issfnews.android.analytics.overlays.OverlayStartTracker;
import issf.issfnews.android.analytics.overlays.OverlayTracker;
import issf.issfnews.android.content.IScalableContent;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.content.overlays.binding.IBindableOverlayView;
import issf.issfnews.android.content.overlays.binding.IOverlayActionTarget;
import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.ChangeStateOverlayAction;
import issf.issfnews.android.foliomodel.MatchOverlayBinding;
import issf.issfnews.android.foliomodel.MultiStateOverlay;
import issf.issfnews.android.foliomodel.NextStateOverlayAction;
import issf.issfnews.android.foliomodel.OnEventOverlayBinding;
import issf.issfnews.android.foliomodel.OverlayAction;
import issf.issfnews.android.foliomodel.PauseOverlayAction;
import issf.issfnews.android.foliomodel.PlaySlideshowOverlayAction;
import issf.issfnews.android.foliomodel.ResetOverlayAction;
import issf.issfnews.android.foliomodel.StopOverlayAction;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.folioview.gesture.HasOnGestureListener;
import issf.issfnews.android.folioview.gesture.OnGestureListener;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Orientation;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a multi-state overlay (a slideshow): one StateView per state, stacked, of which only the
 * current one is visible. The others are hidden by a visibility blocker keyed on this view, which
 * SlideshowAnimator moves when it crossfades from one state to the next.
 * <p/>
 * The state changes on ChangeState, NextState and PlaySlideshow actions, on swipes when the overlay
 * allows them, and on "state" match bindings. Each change is sent on the property change signal as
 * the "state" property with the new state's id, and kept in the overlay data store, so a rebuilt
 * view comes back in the same state.
 */
public class MultiStateOverlayView extends ViewGroup
        implements IBindableOverlayView, IOverlayActionTarget, ITrackableOverlay, IScalableContent,
        HasOnGestureListener {

    /**
     * Name of the property that carries the current state's id.
     */
    public static final String STATE_PROPERTY = "state";

    /**
     * Builds the tasks that play a slideshow for PlaySlideshow actions.
     */
    public static class PlaySlideshowTaskFactory {

        PlaySlideshowTask createPlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action,
                                                  IOverlayActionTarget.ExecutionDelegate delegate) {
            return new PlaySlideshowTask(view, action, delegate);
        }
    }

    /**
     * Steps through the states, one every delayInMs, on the UI thread. A pass ends at the last
     * state (the first when reversed); after loopCount passes (without end if negative) the show
     * stops there if stopAtEnd is set, otherwise it goes back to the first state and stops. The
     * action's delegate is told done at the end, or cancel if the show is stopped before.
     */
    static class PlaySlideshowTask implements Runnable {

        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final IOverlayActionTarget.ExecutionDelegate _delegate;
        private int _passes = 0;

        PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action,
                          IOverlayActionTarget.ExecutionDelegate delegate) {
            _view = view;
            _action = action;
            _delegate = delegate;
        }

        void start() {
            _view._threadUtils.postOnUiThread(this, _action.delayInMs, true);
        }

        void cancel() {
            _view._threadUtils.removeUiThreadRunnable(this);
            _delegate.cancel();
        }

        @Override
        public void run() {
            boolean forward = !_action.reverseDirection;
            int duration = _action.stateTransitionDurationInMs;
            StateView next = _view.neighbourState(forward, false);

            if (next != null) {
                _view.goToState(next, duration);
            } else {
                _passes++;
                boolean more = _action.loopCount < 0 || _passes < _action.loopCount;
                if (more || !_action.stopAtEnd) {
                    _view.goToState(_view.neighbourState(forward, true), duration);
                }
                if (!more) {
                    _view._slideshowTask = null;
                    _delegate.done();
                    return;
                }
            }
            start();
        }
    }

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayStartTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;

    /**
     * In the order of the overlay's states.
     */
    private final List<StateView> _stateViews = new ArrayList<>();

    /**
     * Shared by every SlideshowAnimator of this view.
     */
    private final Object _animationLock = new Object();

    /**
     * Null while no state is shown (hiddenUntilTriggered, before the first change).
     */
    private StateView _currentState = null;
    private SlideshowAnimator _animator = null;
    private StateView _fadingOutState = null;
    private PlaySlideshowTask _slideshowTask = null;

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        private boolean _swiping = false;
        private int _swipeDistance = 0;

        @Override
        public boolean onDown(MotionEvent event) {
            _swiping = false;
            _swipeDistance = 0;
            return false;
        }

        /**
         * A tap is the overlay's click (a slideshow's tap goes to the next slide).
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            return true;
        }

        /**
         * Takes the swipe axis while there is a state to go to that way, so a swipe past the last
         * state moves the page instead.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D direction) {
            int step = swipeStep(direction.x, direction.y);
            if (step == 0 || neighbourState(step > 0, _overlay.circularViewEnabled) == null) {
                return null;
            }
            return new ScrollDescriptor();
        }

        @Override
        public Vector2D doScroll(Vector2D direction, Vector2D delta, ScrollDescriptor descriptor) {
            _swiping = true;
            _swipeDistance += swipeStep(delta.x, delta.y) * Math.max(Math.abs(delta.x), Math.abs(delta.y));
            return new Vector2D(delta);
        }

        @Override
        public boolean onFling(MotionEvent first, MotionEvent last, float velocityX, float velocityY) {
            if (!_swiping) {
                return false;
            }
            _swiping = false;
            // A finger moving left or up (negative velocity) brings the next state.
            swipe(swipeStep(-Math.round(velocityX), -Math.round(velocityY)));
            return true;
        }

        /**
         * A slow swipe changes the state once it has covered a quarter of the view.
         */
        @Override
        public boolean onUp(MotionEvent event) {
            if (_swiping) {
                _swiping = false;
                boolean horizontal = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                        || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
                int size = horizontal ? getWidth() : getHeight();
                if (Math.abs(_swipeDistance) >= size / 4) {
                    swipe(Integer.signum(_swipeDistance));
                }
            }
            return false;
        }
    };

    public MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore,
                                 Context context, Orientation orientation, OverlayFactory overlayFactory,
                                 ActivityLifecycleService activityLifecycleService,
                                 PlaySlideshowTaskFactory playSlideshowTaskFactory, SignalFactory signalFactory,
                                 ThreadUtils threadUtils, OverlayBindingActionService bindingService) {
        super(context);
        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _playSlideshowTaskFactory = playSlideshowTaskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // Every state starts hidden; the initial one is shown below.
        for (MultiStateOverlay.State state : _overlay.states.values()) {
            StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
            _stateViews.add(stateView);
            addView(stateView);
            stateView.getLifecycleDelegate().addVisibilityBlocker(this);
        }

        // The states get each lifecycle event before this view registers with the binding
        // service, so their children exist when the service asks to register them.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory) {

            @Override
            public void onInView() {
                boolean entering = getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW;
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onInView();
                }
                super.onInView();
                if (entering) {
                    _tracker.trackView();
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }

            @Override
            public void onNear(int subpriority, WindowLocation location) {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onNear(subpriority, location);
                }
                super.onNear(subpriority, location);
            }

            @Override
            public void onFar(int subpriority, WindowLocation location) {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFar(subpriority, location);
                }
                super.onFar(subpriority, location);
            }

            @Override
            public void onOutside() {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onOutside();
                }
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                stopSlideshow();
                super.onExitFar();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onExitFar();
                }
            }

            /**
             * Only the current state has focus.
             */
            @Override
            public void onFocus() {
                super.onFocus();
                if (_currentState != null) {
                    _currentState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stopSlideshow();
                if (_currentState != null) {
                    _currentState.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
            }

            /**
             * The states hide their own children until those are ready.
             */
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        StateView initialState = null;
        Object storedState = dataStore.retrieveDataForOverlay(_overlay);
        if (storedState instanceof String) {
            initialState = findState((String) storedState);
        }
        if (initialState == null && !_overlay.hiddenUntilTriggered) {
            initialState = initialState();
        }
        if (initialState != null) {
            goToState(initialState, 0);
        }
    }

    // <editor-fold desc="---> STATES <---">

    /**
     * The state shown at first and after a reset: the default state, else the first one; none if
     * the overlay stays hidden until triggered.
     */
    private StateView initialState() {
        if (_overlay.defaultState != null) {
            StateView stateView = findState(_overlay.defaultState.id);
            if (stateView != null) {
                return stateView;
            }
        }
        return _stateViews.isEmpty() ? null : _stateViews.get(0);
    }

    private StateView findState(String stateId) {
        for (StateView stateView : _stateViews) {
            if (stateView.getName().equals(stateId)) {
                return stateView;
            }
        }
        return null;
    }

    /**
     * @param forward towards the last state
     * @param wrap    whether to go round from the last state to the first (or back)
     * @return the state next to the current one, or null if there is none that way; with no
     *         current state, the first (or last) state
     */
    private StateView neighbourState(boolean forward, boolean wrap) {
        int count = _stateViews.size();
        if (count == 0) {
            return null;
        }
        int index = _stateViews.indexOf(_currentState);
        if (index < 0) {
            return _stateViews.get(forward ? 0 : count - 1);
        }
        int next = index + (forward ? 1 : -1);
        if (next < 0 || next >= count) {
            if (!wrap) {
                return null;
            }
            next = (next + count) % count;
        }
        return _stateViews.get(next);
    }

    /**
     * Shows the given state, crossfading over duration ms (at once when 0), and hides the current
     * one. Must run on the UI thread.
     */
    private void goToState(StateView target, int duration) {
        if (target == null || target == _currentState) {
            return;
        }

        cancelCrossfade();

        final StateView previous = _currentState;
        _currentState = target;
        DpsLog.v(DpsLogCategory.MSO, "MultiStateOverlayView %s: state %s -> %s", _overlay.id,
                previous == null ? null : previous.getName(), target.getName());

        if (previous != null) {
            previous.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
        }
        if (_lifecycleDelegate.isFocused()) {
            target.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        }
        target.bringToFront();

        if (duration > 0 && previous != null) {
            final SlideshowAnimator animator = new SlideshowAnimator(this, target, previous, duration,
                    _signalFactory, _animationLock);
            animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                @Override
                public void onDispatch(StateView fadedIn) {
                    if (_animator == animator) {
                        _animator = null;
                        _fadingOutState = null;
                        endFadeOut(previous);
                    }
                }
            });
            _animator = animator;
            _fadingOutState = previous;
            animator.start();
        } else {
            target.resetToInitialState();
            target.getLifecycleDelegate().removeVisibilityBlocker(this);
            if (previous != null) {
                previous.getLifecycleDelegate().addVisibilityBlocker(this);
                endFadeOut(previous);
            }
        }

        _dataStore.storeDataForOverlay(_overlay, target.getName());
        dispatchStateChange(target.getName());
    }

    /**
     * A running crossfade is cut short; the state it was fading out is done with.
     */
    private void cancelCrossfade() {
        if (_animator != null) {
            _animator.cancel();
            _animator = null;
            endFadeOut(_fadingOutState);
            _fadingOutState = null;
        }
    }

    /**
     * A state that has been faded out loses its focus and gets its full opacity back for next
     * time; it stays hidden by its visibility blocker.
     */
    private void endFadeOut(StateView stateView) {
        if (stateView == null) {
            return;
        }
        if (stateView.getLifecycleDelegate().isFocused()) {
            stateView.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
        }
        stateView.resetToInitialState();
    }

    /**
     * Hides every state (used when a reset returns an overlay that is hidden until triggered).
     */
    private void hideAllStates() {
        cancelCrossfade();
        if (_currentState != null) {
            _currentState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
            _currentState.getLifecycleDelegate().addVisibilityBlocker(this);
            endFadeOut(_currentState);
            _currentState = null;
        }
        _dataStore.storeDataForOverlay(_overlay, null);
    }

    private void stopSlideshow() {
        if (_slideshowTask != null) {
            _slideshowTask.cancel();
            _slideshowTask = null;
        }
    }

    /**
     * @return +1 (next state), -1 (previous state) or 0 (not on the swipe axis) for a movement
     *         where positive values are a finger moving left or up
     */
    private int swipeStep(int dx, int dy) {
        switch (_overlay.swipeBehavior) {
            case HORIZONTAL:
                return dy == 0 ? Integer.signum(dx) : 0;
            case HORIZONTAL_REVERSE:
                return dy == 0 ? -Integer.signum(dx) : 0;
            case VERTICAL:
                return dx == 0 ? Integer.signum(dy) : 0;
            case VERTICAL_REVERSE:
                return dx == 0 ? -Integer.signum(dy) : 0;
            default:
                return 0;
        }
    }

    private void swipe(int step) {
        if (step == 0) {
            return;
        }
        StateView target = neighbourState(step > 0, _overlay.circularViewEnabled);
        if (target != null) {
            stopSlideshow();
            _tracker.trackStart(false);
            goToState(target, _overlay.stateTransitionDuration);
        }
    }

    /**
     * Sends the "state" property with the given state's id.
     */
    private void dispatchStateChange(String stateName) {
        PropertyChange change = new PropertyChange();
        change.view = this;
        change.name = STATE_PROPERTY;
        change.value = stateName;
        _propertyChangeSignal.dispatch(change);
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        Event event = new Event();
        event.view = this;
        event.type = type;
        _eventSignal.dispatch(event);
    }

    // </editor-fold>

    // <editor-fold desc="---> ACTIONS <---">

    /**
     * Runs the action on the UI thread. State changes are done once started; a slideshow is done
     * when it ends.
     */
    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate,
                              final OnEventOverlayBinding.Type eventType) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof ChangeStateOverlayAction) {
                    stopSlideshow();
                    String stateId = ((ChangeStateOverlayAction) action).state;
                    StateView target = findState(stateId);
                    if (target == null) {
                        DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s has no state %s", _overlay.id, stateId);
                    }
                    goToState(target, _overlay.stateTransitionDuration);
                    delegate.done();
                } else if (action instanceof NextStateOverlayAction) {
                    stopSlideshow();
                    NextStateOverlayAction nextAction = (NextStateOverlayAction) action;
                    goToState(neighbourState(nextAction.isForwardDirection, !nextAction.stopAtEnd),
                            _overlay.stateTransitionDuration);
                    delegate.done();
                } else if (action instanceof PlaySlideshowOverlayAction) {
                    PlaySlideshowOverlayAction playAction = (PlaySlideshowOverlayAction) action;
                    boolean wasPlaying = _slideshowTask != null;
                    stopSlideshow();
                    if (playAction.toggle && wasPlaying) {
                        delegate.done();
                    } else {
                        _slideshowTask = _playSlideshowTaskFactory.createPlaySlideshowTask(
                                MultiStateOverlayView.this, playAction, delegate);
                        _slideshowTask.start();
                    }
                } else if (action instanceof ResetOverlayAction) {
                    stopSlideshow();
                    if (_overlay.hiddenUntilTriggered) {
                        hideAllStates();
                    } else {
                        goToState(initialState(), 0);
                    }
                    delegate.done();
                } else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction) {
                    stopSlideshow();
                    delegate.done();
                } else {
                    DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView ignores %s", action.getClass().getSimpleName());
                    delegate.done();
                }
            }
        });
    }

    // </editor-fold>

    // <editor-fold desc="---> BINDING <---">

    /**
     * The service listens from now on, so it is also told the state shown before.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        for (StateView stateView : _stateViews) {
            stateView.registerChildrenForBinding(service);
        }
        if (_currentState != null) {
            dispatchStateChange(_currentState.getName());
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        for (StateView stateView : _stateViews) {
            stateView.unregisterChildrenForBinding(service);
        }
    }

    /**
     * A match binding that sets the "state" attribute moves to the state it names.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding match, final boolean isTouching) {
        if (STATE_PROPERTY.equals(match.attributeToSet)) {
            final String stateId = isTouching ? match.valueToSetIfMatch : match.valueToSetIfNoMatch;
            if (stateId != null) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goToState(findState(stateId), _overlay.stateTransitionDuration);
                    }
                });
            }
        }
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    // </editor-fold>

    // <editor-fold desc="---> CONTENT <---">

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean succeeded = false;
        for (StateView stateView : _stateViews) {
            succeeded = stateView.setLayerType(layerType) || succeeded;
        }
        return succeeded;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int totalMemory = 0;
        for (StateView stateView : _stateViews) {
            totalMemory += stateView.getMemoryEstimate(lifecycleState);
        }
        return totalMemory;
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setScalingFactor(float scale, float minimumScale, Rect visibleRectWhenScaled, boolean force) {
        for (StateView stateView : _stateViews) {
            stateView.setScalingFactor(scale, minimumScale, visibleRectWhenScaled, force);
        }
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect viewportRectWhenScaled, boolean force) {
        for (StateView stateView : _stateViews) {
            stateView.setViewportWhenScaled(viewportRectWhenScaled, force);
        }
    }

    /**
     * Each state sizes itself to the overlay's bounds at its scale; this view takes the size it is
     * given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (StateView stateView : _stateViews) {
            stateView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (StateView stateView : _stateViews) {
            stateView.layout(0, 0, stateView.getMeasuredWidth(), stateView.getMeasuredHeight());
        }
    }

    // </editor-fold>
}
