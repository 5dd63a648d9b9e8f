package issf.issfnews.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tracks app-level start and close across all activities. It does nothing until initWithHandler
 * has been called, and the started list is null until then.
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {

    private Signal.Handler<TrackEvent> _handler = null;
    private List<String> _startedActivities;
    private boolean _shouldDispatchStartupEvent;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public AnalyticsAppStartCloseMonitor() {

    }

    /**
     * This method initializes the class.
     * Only the first call has an effect.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        // The handler doubles as the "initialized" flag. Later calls keep the first handler and do
        // not reset the list or the startup flag.
        if (_handler == null) {
            _handler = handler;
            _startedActivities = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
    }

    /**
     * This method needs to be called every time an activity moves to foreground.
     *
     * The method will create and dispatch an app start event when the application starts,
     * and an app install event on the first start after install.
     *
     * The started activity's class name is added to a list so that it can be matched when
     * the activity stops.
     */
    public void monitorActivityStarted(TrackEvent event) {
        // Calls made before initialization are dropped, so an activity started then is never in
        // the list.
        if (_handler == null) {
            return;
        }

        // Add activity to the list so it could be matched on stop.
        _startedActivities.add(event.activityClassName);

        // Check whether this is the first activity being started.
        if (_shouldDispatchStartupEvent) {

            // Access the cache directory before dispatching.
            event.activity.getCacheDir();

            // APP_START is always dispatched before APP_INSTALL, so on a first launch both go out
            // in that order.
            TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_START);
            _handler.onDispatch(appStartEvent);

            if (isFreshInstall()) {
                TrackEvent freshInstallEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_INSTALL);
                _handler.onDispatch(freshInstallEvent);
                // The flag is written only after the install event is dispatched. apply() commits
                // it asynchronously.
                persistInstalledFlag();
            }

            // After this, further starts in the same session only add to the list.
            _shouldDispatchStartupEvent = false;
        }
    }

    /**
     * This is the live list, not a copy, and it is null before initWithHandler.
     */
    public List<String> getStartedActivitiesList() {
        return _startedActivities;
    }

    private boolean isFreshInstall() {
        boolean freshInstall = !_sharedPreferencesFactory
                .getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE)
                .getBoolean("appInstalled", false);
        return freshInstall;
    }

    private void persistInstalledFlag() {
        SharedPreferences.Editor editor = _sharedPreferencesFactory
                .getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("appInstalled", true);
        editor.apply();
    }

    /**
     * This method needs to be called every time an activity moves to background.
     *
     * The method checks if the stopping activity was actually started by looking up its
     * class name in the list, and removes it from the list.
     *
     * If there are still entries in the list, or the activity is changing configuration, the
     * method won't create or dispatch an APP_CLOSE event.
     */
    public void monitorActivityStopped(TrackEvent event) {
        if (_handler == null) {
            return;
        }

        // Remove the activity from the list.
        if (!_startedActivities.remove(event.activityClassName)) {
            // A stop for a class name that is not in the list is ignored, so it can never produce
            // APP_CLOSE. Each stop removes only one entry, so two starts of the same class need
            // two stops.
            return;
        }

        // If changing configuration or other activities are still started, don't fire a close event.
        if (!event.isChangingConfigurations && _startedActivities.size() == 0) {
            // When stopping for a configuration change, the startup flag stays false, so the
            // recreated activity does not send a second APP_START.
            TrackEvent ev = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_CLOSE);
            _handler.onDispatch(ev);

            // The next started activity dispatches a new app start event.
           _shouldDispatchStartupEvent = true;
        }
    }
}
