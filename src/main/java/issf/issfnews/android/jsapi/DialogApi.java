/*
 * Handles the JavaScript bridge's dialog calls. getInitJson announces the service path, and call
 * reads a method and a URL from the action data. It then either opens the URL in the in-app
 * browser activity or hands it to ExternalIntentHandler. It is a singleton, and its handler comes
 * in through the injected constructor.
 */
package issf.issfnews.android.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.InAppBrowserActivity;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler) {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        // The init payload carries only the service path, e.g. {"path":"dialogService"}; a JSON
        // failure yields null instead of a partial object.
        JSONObject initJson = null;

        try {
            initJson = new JSONObject();
            initJson.put("path", getName());

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }

        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // Both "method" and "url" are required: if either is missing, getString throws and the
            // catch below logs it without acting.
            String method = action.data.getString("method");
            String url = action.data.getString("url");
            if (method.equals("open")) {
                //noinspection ConstantConditions
                openUrl(url);
            } else if (method.equals("openExternal")) {
                _externalIntentHandler.handleUri(Uri.parse(url));
            } else {
                // Unrecognised method names, including case variants of the supported ones, only
                // produce a warning; nothing is sent back to the page.
                DpsLog.w(
                        DpsLogCategory.JS_BRIDGE,
                        "Warning: the method received from javascript is not supported by native viewer"
                );
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Opens a new activity that presents the URL in a webview.
     *
     * @param url The URL to be shown in the webviewactivity
     */
    private void openUrl(String url) {
        // Needs a current activity to start from; if none is current the request is only logged
        // and no browser opens.
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent browserIntent = new Intent(currentActivity, InAppBrowserActivity.class);
            browserIntent.putExtra("url", url);
            // If an InAppBrowserActivity is already in the task, it is brought to the front instead of a
            // second one being stacked.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(browserIntent);

        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
