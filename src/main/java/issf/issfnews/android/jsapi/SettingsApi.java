/*
 * Exposes app settings to JavaScript under the "settingsService" path. It reports the analytics
 * tracker state at start and opens the settings screen on request. After activation it pushes an
 * update each time the tracker's enabled signal fires. The initial JSON and later updates both
 * carry the name from getName as their path.
 */
package issf.issfnews.android.jsapi;

import android.app.Activity;
import android.content.Intent;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.settings.SettingsActivity;
import issf.issfnews.android.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService
{
    /**
     * Source of the analytics enabled state and of the signal that onActivate listens to.
     */
    private TrackerService _trackerService;
    private Signal.Handler<Boolean> _changeHandler = null;

    @Inject
    public SettingsApi(TrackerService trackerService)
    {
        _trackerService = trackerService;
    }

    @Override
    public String getName()
    {
        return "settingsService";
    }

    /**
     * Builds
     * {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":…,"isSupported":true}}}};
     * analytics is always reported as supported.
     */
    @Override
    protected JSONObject getInitJson()
    {
        JSONObject returnObject = null;
        JSONObject updateJson = null;

        try
        {
            returnObject = new JSONObject();
            updateJson = new JSONObject();
            returnObject.put("path", getName());

            JSONObject analyticsJson = new JSONObject();
            analyticsJson.put("isEnabled", _trackerService.getTrackerEnabled());
            analyticsJson.put("isSupported", true);

            JSONObject analyticsPathJson = new JSONObject();
            analyticsPathJson.put("update", analyticsJson);

            updateJson.put("analytics", analyticsPathJson);

            returnObject.put("update", updateJson);
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // On any JSON error the method returns null rather than a partly built object.
            returnObject = null;
        }

        return returnObject;
    }

    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            // A payload without a "method" key throws JSONException here and ends in the warning
            // at the bottom, so no screen is opened.
            String method = action.data.getString("method");

            //If the method received from javascript is not supported by the native viewer
            //display only a warning message without reacting in any way
            if(method.equals("displaySettingsDialog"))
            {
                // Open the settings dialog
                Activity activity = MainApplication.getCurrentActivity();

                // The current activity serves as the intent's context and also starts the settings
                // screen.
                Intent i = new Intent(activity, SettingsActivity.class);
                // If a SettingsActivity already runs in the task, it is brought to the front
                // instead of a new instance being created.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                activity.startActivityForResult(i, 0);
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action" );
        }
    }

    @Override
    public JSONObject onActivate()
    {
        // Each dispatch sends only {"path":"settingsService","update":{"isEnabled":enabled}} and
        // passes "analytics" to sendUpdate separately, whereas getInitJson nests the same value
        // under an analytics key.
        _changeHandler = new Signal.Handler<Boolean>(){
            @Override
            public void onDispatch(Boolean enabled)
            {
                JSONObject returnObject = new JSONObject();
                JSONObject updateJson = new JSONObject();

                try
                {
                    returnObject.put("path", getName());

                    updateJson.put("isEnabled", enabled);

                    returnObject.put("update", updateJson);

                    sendUpdate(returnObject, "analytics");
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };

        // The handler is added to the tracker's enabled signal before the superclass activation
        // result is returned.
        _trackerService.getTrackerEnabledSignal().add(_changeHandler);

        return super.onActivate();
    }
}
