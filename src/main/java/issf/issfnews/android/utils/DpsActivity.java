package issf.issfnews.android.utils;

import android.app.Activity;

import issf.issfnews.android.MainApplication;

/**
 * Base of the app's activities: keeps MainApplication's current activity, which dialogs and
 * services use to reach the foreground activity.
 */
public class DpsActivity extends Activity
{
    @Override
    protected void onResume()
    {
        super.onResume();
        MainApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause()
    {
        // Another activity may have become current already; only this one is cleared.
        if (MainApplication.getCurrentActivity() == this)
        {
            MainApplication.setCurrentActivity(null);
        }
        super.onPause();
    }
}
