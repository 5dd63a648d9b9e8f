/*
 * Preference screen that hides the analytics entry unless a settings flag asks for it, and hides
 * the storage-location entry when there is no external storage. Tapping the storage entry opens a
 * storage picker dialog. The entry's summary and enabled state follow the selected storage,
 * refreshed on activity creation and on every storage-changed signal. Fields are injected in the
 * constructor, so they are ready before onCreate.
 */
package issf.issfnews.android.library.settings;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.StorageLocation;
import issf.issfnews.android.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {

    private Preference _analyticsEnabledPreference = null;
    private Preference _storageLocationPreference = null;

    @Inject
    SettingsService _settingsService;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void aVoid) {
            refreshUi();
        }
    };

    public SettingsFragment() {
        // Injection goes through the application's graph, so the application must exist before
        // this fragment is constructed.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.settings);

        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.settings_analytics_enabled_key));
        _storageLocationPreference = findPreference(getResources().getString(R.string.settings_storage_location_key));

        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing setting comes back as null and counts as false, so the analytics entry is
        // removed.
        if (showOptInDialog == null || !showOptInDialog) {
            getPreferenceScreen().removePreference(_analyticsEnabledPreference);
        }

        if (_storageUtils.getExternalStorageDirs().isEmpty()) {
            getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        // The signal can fire while the fragment is detached, which is why refreshUi returns early
        // unless isAdded.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {

        super.onActivityCreated(savedState);
        // The first refresh waits until the fragment is attached to its activity, because
        // refreshUi does nothing before then.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        if (preference == _storageLocationPreference) {
            FragmentManager fragmentManager = getFragmentManager();
            final String dialogTag = "storageSelectorFragmentTag";

            // The tag check keeps repeated taps from stacking a second dialog.
            // executePendingTransactions makes the new dialog findable by its tag immediately.
            if (fragmentManager.findFragmentByTag(dialogTag) == null) {
                new StorageSelectorFragment().show(getFragmentManager(), dialogTag);
                getFragmentManager().executePendingTransactions();
            }
        }

        // Returning false leaves the default preference click handling in place.
        return false;
    }

    private void refreshUi() {

        if (!isAdded()) {
            return;
        }

        // When the selected volume has no location, the summary and enabled state are left
        // unchanged.
        StorageLocation storageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
        if (storageLocation == null) {
            return;
        }

        if (storageLocation.isInternal()) {
            _storageLocationPreference.setSummary(R.string.settings_storage_location_internal);
        }

        else if (storageLocation.canWrite()) {
            // The two parts of the readable-size pair fill the two placeholders of the size
            // description string.
            _storageLocationPreference.setSummary(String.format(getResources().getString(R.string.settings_storage_size_description),
                    _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first,
                    _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second));
        }

        else {
            _storageLocationPreference.setSummary(R.string.settings_storage_size_error);
        }

        List<File> storageDirs = _storageUtils.getExternalStorageDirs();
        // Null entries are dropped before counting. The entry stays enabled if any external
        // directory exists or the selection is not internal.
        storageDirs.removeAll(Collections.singleton(null));
        _storageLocationPreference.setEnabled(storageDirs.size() > 0 || !storageLocation.isInternal());
    }
}
