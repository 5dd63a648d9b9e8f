/*
 * Relays the application's Android activity lifecycle callbacks into signals. The constructor
 * registers an inner listener with the application and creates one signal per callback kind. Each
 * callback then dispatches either the activity, or an ActivityBundle pairing it with its Bundle,
 * on the matching signal. A resume dispatches twice: first resumed, then post-resumed. Only the
 * resumed, post-resumed, paused and destroyed signals have getters.
 */
package issf.issfnews.android.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Service that provides signals for the application's activity lifecycle callbacks.
 */
@Singleton
public class ActivityLifecycleService {

    /**
     * Created and save-instance-state carry an ActivityBundle because those callbacks also receive
     * a Bundle; the rest carry the activity alone.
     */
    private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
    private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
    private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
    private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;


    /**
     * Pairs an activity with the bundle passed to its lifecycle callback.
     */
    public static class ActivityBundle
    {
        public final Activity activity;
        /**
         * For onActivityCreated, Android passes a null bundle when there is no saved state to
         * restore.
         */
        public final Bundle bundle;
        
        public ActivityBundle(Activity activity, Bundle bundle)
        {
            this.activity = activity;
            this.bundle = bundle;
        }
    }
    
    /**
     * Internal class providing activity lifecycle callback listener.
     */
    private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            // The listener is an inner, non-static class so it can reach these signal fields; each
            // callback wraps its arguments in a new ActivityBundle.
            _activityCreatedSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            _activityStartedSignal.dispatch(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Post-resumed is dispatched only after the resumed dispatch call returns, which gives
            // listeners a second phase for the same resume.
            _activityResumedSignal.dispatch(activity);
            _activityPostResumedSignal.dispatch(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            _activityPausedSignal.dispatch(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            _activityStoppedSignal.dispatch(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            _activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, bundle));
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            _activityDestroyedSignal.dispatch(activity);
        }
    }
    
    /**
     * Injection-aware constructor.
     * @param app {@link MainApplication}
     * @param signalFactory {@link SignalFactory}
     */
    @Inject
    public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory)
    {
        // The application keeps this listener, and through it the service, for as long as it stays
        // registered; nothing here unregisters it.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());
        
        // Create signals.
        _activityCreatedSignal = signalFactory.createSignal();
        _activityStartedSignal = signalFactory.createSignal();
        _activityResumedSignal = signalFactory.createSignal();
        _activityPostResumedSignal = signalFactory.createSignal();
        _activityPausedSignal = signalFactory.createSignal();
        _activityStoppedSignal = signalFactory.createSignal();
        _activitySaveInstanceStateSignal = signalFactory.createSignal();
        _activityDestroyedSignal = signalFactory.createSignal();
    }
    
    /**
     * Gets the activity resumed signal.
     * @return {@link Signal}
     */
    public Signal<Activity> getActivityResumedSignal()
    {
        return _activityResumedSignal;
    }
    
    /**
     * Gets the activity post resumed signal.
     * @return {@link Signal}
     */
    public Signal<Activity> getActivityPostResumedSignal()
    {
        return _activityPostResumedSignal;
    }
    
    /**
     * Gets the activity paused signal.
     * @return {@link Signal}
     */
    public Signal<Activity> getActivityPausedSignal()
    {
        return _activityPausedSignal;
    }
    
    /**
     * Gets the activity destroyed signal.
     * @return {@link Signal}
     */
    public Signal<Activity> getActivityDestroyedSignal()
    {
        return _activityDestroyedSignal;
    }
}
