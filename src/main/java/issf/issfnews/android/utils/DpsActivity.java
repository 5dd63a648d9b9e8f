package issf.issfnews.android.utils;

import android.app.Activity;
import android.os.Bundle;

import issf.issfnews.android.MainApplication;

/**
 * Base of the app's activities: keeps MainApplication's current activity, which dialogs and
 * services use to reach the foreground activity.
 */
public class DpsActivity extends Activity
{
    /**
     * Current from its creation on: fragments restored with a recreated activity (the sign-in
     * dialog) look it up before it resumes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainApplication.setCurrentActivity(this);
    }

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
