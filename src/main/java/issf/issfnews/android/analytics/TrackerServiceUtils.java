package issf.issfnews.android.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import issf.issfnews.android.R;
import issf.issfnews.android.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Asks the user whether usage data may be tracked.
 */
@Singleton
public class TrackerServiceUtils
{
    private final PreferencesService _preferencesService;

    // The prompt on screen and the activity it belongs to; null while none is shown.
    private AlertDialog _prompt = null;
    private Activity _promptActivity = null;

    @Inject
    public TrackerServiceUtils(PreferencesService preferencesService)
    {
        _preferencesService = preferencesService;
    }

    /**
     * Shows the opt-in prompt over the given activity and stores the answer under the opt-in
     * preference (R.string.pref_telemetry). The prompt cannot be cancelled, so it closes only with
     * an answer. It is called on every resume of the library, so nothing is shown while the prompt
     * is already up over the same activity. Must be called on the UI thread.
     */
    public void showEnableUsageTrackerPrompt(Activity activity)
    {
        if (activity == null || activity.isFinishing())
        {
            return;
        }
        if (_prompt != null && _prompt.isShowing() && _promptActivity == activity)
        {
            return;
        }

        _promptActivity = activity;
        _prompt = new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_analytics_title)
                .setMessage(R.string.analytics_opt_in_message)
                .setCancelable(false)
                .setPositiveButton(R.string.analytics_opt_in_allow, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        _preferencesService.setBoolean(R.string.pref_telemetry, true);
                    }
                })
                .setNegativeButton(R.string.analytics_opt_in_deny, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        _preferencesService.setBoolean(R.string.pref_telemetry, false);
                    }
                })
                .create();
        final AlertDialog prompt = _prompt;
        _prompt.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Only the current prompt clears the fields; an older one may close later.
                if (_prompt == prompt)
                {
                    _prompt = null;
                    _promptActivity = null;
                }
            }
        });
        _prompt.show();
    }
}
