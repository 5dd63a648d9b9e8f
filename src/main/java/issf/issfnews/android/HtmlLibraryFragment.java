/*
 * Fragment showing the html_library layout. Its constructor takes three services from the
 * application's object graph. On each resume it shows the usage-tracking opt-in prompt when the
 * settings ask for it and no telemetry preference has been stored yet.
 */
package issf.issfnews.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import issf.issfnews.android.analytics.TrackerServiceUtils;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment
{
  public HtmlLibraryFragment()
  {
    super();
    // The application graph must already exist here, which MainApplication.onCreate arranges
    // before fragments are built.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    setRetainInstance(true);
  }

  @Inject PreferencesService _preferencesService;
  @Inject SettingsService _settingsService;
  @Inject TrackerServiceUtils _trackerServiceUtils;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    Boolean showUsageTrackerPrompt = _settingsService.getBoolean("Analytics/ShowOptInDialog");
    // The Boolean is unboxed in the next test, so this check avoids a NullPointerException when
    // the setting yields null.
    if (showUsageTrackerPrompt != null) {
      // The prompt appears only for a true setting with a null telemetry preference: true and null
      // shows it, true and false does not.
      if (showUsageTrackerPrompt && (_preferencesService.getBoolean(R.string.pref_telemetry) == null)) {
        _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View layout = inflater.inflate(R.layout.html_library, container, false);
    return layout;
  }
}
