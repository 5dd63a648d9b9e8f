/*
 * Hosts the settings fragment as the activity's whole content view.
 */
package issf.issfnews.android.library.settings;

import android.os.Bundle;

import issf.issfnews.android.utils.DpsActivity;

/**
 * Shows the settings screen.
 */
public class SettingsActivity extends DpsActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
