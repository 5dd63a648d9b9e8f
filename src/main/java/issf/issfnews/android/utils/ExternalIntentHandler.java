package issf.issfnews.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.analytics.UrlDestination;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single shared instance; _trackerService is filled when the instance is built, so every method
 * can use it after construction.
 */
@Singleton
public class ExternalIntentHandler {
    
    @Inject TrackerService _trackerService;

    public ExternalIntentHandler() {
        // Injects from the application graph here so that an instance made with plain new still
        // has a tracker.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    
    public boolean handleUriWithAnalytics(Uri url, String folioId, OverlayType type) {
        if (UriUtils.isHttpUri(url)) {
            // Clicks are tracked only for HTTP URIs and only while an Activity is current, but the
            // URI is opened below in every case.
            if (MainApplication.getCurrentActivity() != null) {
                _trackerService.trackURLClicks(url.toString(), UrlDestination.IN_DEVICE_BROWSER, folioId, type);
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", url);
        }
        
        // Opening does not depend on whether the click was tracked.
        return handleUri(url);
    }

    /**
     * Attempts to find an application to handle the given URI.  If no application is found,
     * then it will log an error and return false.  If multiple possible Activities are found,
     * the one selected by the Application Manager is unpredictable.
     * @param uri the URI that represents a resource that would like to be handled by an external application
     * @return true if an Activity was found to handle the URI, false if no Activity would
     * work for the URI
     */
    public boolean handleUri(Uri uri) {
        boolean succeeded = false;
        String uriMimeType = UriUtils.getMimeType(uri);

        // Local files with an HTML MimeType are sent explicitly to a browser activity, trying
        // Chrome first and the stock browser second.
        if (UriUtils.isFileUri(uri) && null != uriMimeType && uriMimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            Intent chromeBrowserIntent = new Intent(Intent.ACTION_VIEW);
            chromeBrowserIntent.setDataAndType(uri, uriMimeType);
            chromeBrowserIntent.setClassName("com.android.chrome", "com.android.chrome.Main");
            
            Intent originalBrowserIntent = new Intent(Intent.ACTION_VIEW);
            originalBrowserIntent.setDataAndType(uri, uriMimeType);
            originalBrowserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            
            // Short-circuit: the stock browser is tried only if no Chrome activity resolves.
            // Because both intents name explicit classes, an HTML file never goes to any other
            // handler.
            succeeded = handleIntent(chromeBrowserIntent) || handleIntent(originalBrowserIntent);
        } else {
            // All other use cases use a basic ACTION_VIEW intent
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, uriMimeType);
            
            succeeded = handleIntent(intent);
        }
        
        if (!succeeded) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return succeeded;
    }
    
    /**
     * Performs a lookup to determine if the given URI can be handled by at least one application on the
     * device.  This only supports the most basic of Intent queries, without the ability to introspect
     * the data within the Intent, i.e. it only works with the default ACTION_VIEW scheme.
     * @param uri the URI to perform the query on
     * @return true if there is an application on the device that would be able to handle the Uri, false
     * if not 
     */
    public boolean canHandleUri(Uri uri) {
        boolean canHandle = false;
        
        if (uri != null) {
            Context context = MainApplication.getCurrentActivity();
            // Returns false whenever no Activity is current, even if handlers are installed.
            if (context != null) {
                // The query carries no MIME type, while handleUri also sets one, so the two can
                // resolve to different handlers.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
                canHandle = (activities != null && !activities.isEmpty());
            }
        }
        
        return canHandle;
    }

    /**
     * Same as handleIntent, but it gets the current Activity as the context instead of requiring the user
     * to pass in their own
     * @param intent to send
     * @return true if successful. false if not.
     */
    public boolean handleIntent(Intent intent) {
        boolean success = false;
        
        Activity activity = MainApplication.getCurrentActivity();
        // Without a current Activity nothing is started and false is returned.
        if (activity == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + intent.getDataString());
        } else {
            success = handleIntent(intent, activity);
        }
        
        return success;
    }
    
    /**
     * Attempts to send the given Intent to the given Context.  
     * <p>
     * If the Intent cannot be received by an application on the device, that is logged as an
     * error and reflected in the return value.  If starting the activity throws an
     * ActivityNotFoundException, it is logged but does not affect the return value.
     * 
     * @param intent holds information to send to other activities in the app and allows
     * the app to interact with the activity to be shown
     * @param context retrieves the application context or allows the system to show new activities from the
     * application
     * @return true if successful. false if not.
     */
    private boolean handleIntent(Intent intent, Context context) {
        boolean success = false;
        
        // Verify that there is at least one application on the device that can handle the intent we've been passed
        List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        // A null or empty result means nothing is installed that can take the intent, so
        // startActivity is never attempted.
        if (resolveInfo == null || resolveInfo.isEmpty()) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        } else {
            try {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            
            // Reached even after an ActivityNotFoundException, so true means a handler resolved,
            // not that it started.
            success = true;
        }
        
        return success;
    }
}
