package issf.issfnews.android.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class to help with displaying alerts.
 */
@Singleton
public class AlertUtils {

    /**
     * These fields are injected after the empty constructor runs, so they are still null inside
     * it.
     */
    @Inject
    NetworkUtils _networkUtils;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Constructor.
     */
    @Inject
    public AlertUtils() {
    }
    
    /**
     * @return An {@link AlertDialog.Builder} instance, or null if there is no current activity
     */
    public AlertDialog.Builder createAlertBuilder() {
        // Returns null when no activity is current, so callers must check before use.
        AlertDialog.Builder builder = null;
        if (MainApplication.getCurrentActivity() != null) {
            builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
        }
        else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return builder;
    }

    /**
     * Warns the user if the connection is currently metered (i.e. pay per usage) before proceeding to download.
     * 
     * @param positiveRunnable Runnable to invoke if the positive button is clicked
     * @param negativeRunnable Runnable to invoke if the negative button is clicked
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {
        // Once the user picks the always option, this preference is true and the dialog is skipped
        // from then on.
        boolean meteredConnectionCheckDisabled = _preferencesService.getBoolean(R.string.SETTINGS_KEY_NETWORK_DISABLE_WARNING_ABOUT_PAY_PER_USE_CONNECTION, false);

        // positiveRunnable must not be null; negativeRunnable may be. Without the dialog, the
        // positive runnable runs at once on the calling thread. With the dialog, it runs on the UI
        // thread.
        if (!meteredConnectionCheckDisabled && _networkUtils.isNetworkMetered()) {
            //There is currently a pay per use connection, warn the user.
            _threadUtils.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    AlertDialog.Builder builder = createAlertBuilder();
                    // With no current activity, neither runnable runs.
                    if (builder == null) {
                        return;
                    }
                    builder.setTitle(R.string.TITLE_WARNING);
                    builder.setMessage(R.string.MSG_USING_PER_USE_CONNECTION);
                    // Not cancelable, so the dialog closes only through one of the three buttons.
                    builder.setCancelable(false);
                    
                    builder.setPositiveButton(R.string.BUTTON_CONTINUE_DOWNLOAD, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface di, int i) {
                            positiveRunnable.run();
                            di.dismiss();
                        }});

                    builder.setNeutralButton(R.string.BUTTON_CONTINUE_ALWAYS_DOWNLOAD, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface di, int i) {
                            // Stored before the download starts, so later calls skip the warning.
                            _preferencesService.setBoolean(R.string.SETTINGS_KEY_NETWORK_DISABLE_WARNING_ABOUT_PAY_PER_USE_CONNECTION, true);
                            positiveRunnable.run();
                            di.dismiss();
                        }});

                    builder.setNegativeButton(R.string.BUTTON_CANCEL_DOWNLOAD, new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface di, int i) {
                            if(negativeRunnable != null) {
                                negativeRunnable.run();
                            }
                            di.dismiss();
                        }});

                    builder.show();
                }});
        }
        else {
            //Not paying per usage, so just do positive
            positiveRunnable.run();
        }
    }

}
