/*
 * Extends the content lifecycle with overlay auto-start and registration with the overlay binding
 * service. onInView, onNear and onFar register the overlay; onExitFar unregisters it and detaches
 * the activity-paused handler. Auto-start calls the onAutoStart hook once the content is in view,
 * focused and free of visibility blockers, either at once or after a delay on the executor. The
 * single pending DelayedStarter in _starter is cancelled by moving out of view, a manual start, or
 * a pause of the folio activity; while a starter is held, no new one is created.
 */
package issf.issfnews.android.content.overlays;

import android.app.Activity;

import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.content.delegates.ContentLifecycleDelegate;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.content.overlays.binding.OverlayBindingActionService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.folioview.controller.WindowLocation;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {

    private boolean _autoStart;
    private DelayedStarter _starter;
    private int _autoStartDelay;
    private Executor _executor;
    private OverlayBindingActionService _bindingService;

    private final ActivityLifecycleService _activityLifecycleService;
    private final Signal.Handler<Activity> _activityPausedHandler;

    /**
     * Runs at most one auto-start after an optional delay, and can be cancelled from another
     * thread while waiting.
     */
    private class DelayedStarter  implements Runnable {

        private int _delay;

        private boolean _canceled = false;
        private boolean _hasStarted = false;

        public DelayedStarter(int delay) {
            _delay = delay;
        }

        @Override
        public synchronized void run() {
            if (_delay > 0) {
                try {
                    // wait releases this monitor, so cancel can enter and wake the wait early
                    // through notifyAll; an interrupt is ignored and only ends the wait.
                    this.wait(_delay);
                } catch (InterruptedException e) {
                }
            }

            // Both run and cancel hold this monitor while onAutoStart runs, so a cancel during the
            // callback blocks until it returns and then reports false.
            if (!_canceled && canAutoStart()) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        /**
         * Returns true only if onAutoStart has not begun, which tells callers whether the starter
         * can be dropped.
         */
        public synchronized boolean cancel() {
            _canceled = true;
            this.notifyAll();
            return !_hasStarted;
        }
    }

    public OverlayLifecycleDelegate(IOverlayView content, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        this(content, null, autoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
    }

    /**
     * A delegate built this way never auto-starts and has no paused handler.
     */
    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory) {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
        _bindingService = bindingService;
        _autoStart = autoStart;
        _autoStartDelay = autoStartDelay;
        _executor = executor;

        // Only a paused FolioActivity cancels auto-start; the handler is removed again in
        // onExitFar.
        if (activityLifecycleService != null) {
            _activityLifecycleService = activityLifecycleService;
            _activityPausedHandler = new Signal.Handler<Activity>() {
                @Override
                public void onDispatch(Activity object) {
                    if (object instanceof FolioActivity) {
                        cancelAutoStart();
                    }
                }
            };
            activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        } else {
            _activityLifecycleService = null;
            _activityPausedHandler = null;
        }
    }

    @Override
    public void onInView() {
        registerWithBindingService();
        super.onInView();
        // autoStart comes last so that canAutoStart reads whatever state super.onInView has set.
        autoStart();
    }

    public void onAutoStart() { }

    /**
     * Only logs, or cancels a pending auto-start; it never calls onAutoStart itself.
     */
    public void manuallyStart() {
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
        } else {
            cancelAutoStart();
        }
    }

    @Override
    public void onNear(int distance, WindowLocation windowLocation) {
        registerWithBindingService();
        super.onNear(distance, windowLocation);
        cancelAutoStart();
    }

    @Override
    public void onFar(int distance, WindowLocation windowLocation) {
        registerWithBindingService();
        super.onFar(distance, windowLocation);
        cancelAutoStart();
    }

    @Override
    public void onExitFar()  {
        super.onExitFar();

        cancelAutoStart();
        unregisterWithBindingService();

        if (_activityLifecycleService != null) {
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
        }
    }

    @Override
    public void onFocus() {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        // reset drops the starter even if it already ran, so a later focus can auto-start again;
        // cancel keeps a starter that already ran, which blocks further auto-starts.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean isReady = super.removeVisibilityBlocker(blocker);
        // When the last blocker goes while in view and focused, a pending starter is cancelled and
        // a new one made, so the delay restarts; a starter that already ran stays and stops
        // autoStart.
        if (canAutoStart()) {
            cancelAutoStart();
        }
        autoStart();
        return isReady;
    }

    protected boolean canAutoStart() {
        return ((_state == IContentLifecycle.LifecycleState.IN_VIEW) &&
                 _isFocused &&
                _visibilityBlockers.isEmpty());
    }

    private void autoStart() {
        if (_autoStart && _starter == null && canAutoStart()) {
            // With no delay and no executor the start runs on the caller's thread; a delay always
            // goes through the executor.
            if (_autoStartDelay <= 0) {
                _starter = new DelayedStarter(0);
                if (_executor != null) {
                    _executor.execute(_starter);
                } else {
                    _starter.run();
                }
            } else {
                _starter = new DelayedStarter(_autoStartDelay);
                _executor.execute(_starter);
            }
        }
    }

    protected void resetAutoStart() {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart() {
        if (_starter != null && _starter.cancel()) {
            _starter = null;
        }
    }

    /**
     * Runs on each onInView, onNear and onFar call, so the binding service can see the same
     * overlay registered more than once.
     */
    private void registerWithBindingService() {
        if (_bindingService != null) {
            Article article = ((IOverlayView) _content).getArticle();
            Overlay data = ((IOverlayView) _content).getData();
            _bindingService.registerOverlay(article, data, _content.getView());
        }
    }

    private void unregisterWithBindingService() {
        if (_bindingService != null) {
            Article manifest = ((IOverlayView) _content).getArticle();
            Overlay data = ((IOverlayView) _content).getData();
            _bindingService.unregisterOverlay(manifest, data);
        }
    }
}
