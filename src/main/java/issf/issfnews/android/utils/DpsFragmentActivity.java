package issf.issfnews.android.utils;

import android.support.v4.app.FragmentActivity;

import issf.issfnews.android.MainApplication;

/**
 * Base of the app's support-library activities; keeps MainApplication's current activity as
 * DpsActivity does.
 */
public class DpsFragmentActivity extends FragmentActivity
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
        if (MainApplication.getCurrentActivity() == this)
        {
            MainApplication.setCurrentActivity(null);
        }
        super.onPause();
    }
}
