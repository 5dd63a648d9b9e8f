package issf.issfnews.android.utils;

import android.content.SharedPreferences;

import issf.issfnews.android.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wraps the default shared preferences and addresses each entry by a string resource id, which is
 * resolved to the key.
 */
@Singleton
public class PreferencesService{

    private SharedPreferences _sharedPreferences=null;

    private SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public PreferencesService( SharedPreferencesFactory sharedPreferencesFactory)
    {
        this._sharedPreferencesFactory=sharedPreferencesFactory;
    }

    /**
     * Get the shared preferences object.
     *
     * @return all available shared preferences
     */
    public SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null) {
            // Fetched from the factory on first use, then the same instance is returned.
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    /**
     * Store a boolean preference.
     *
     * @param resourceId string resource id naming the preference
     * @param value to store
     */


    public void setBoolean(int resourceId, boolean value) {
        String key = MainApplication.getAppContext().getString(resourceId);
        // apply() updates the in-memory values at once and writes to disk in the background.
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Get a boolean preference.
     *
     * @param resourceId string resource id naming the preference
     * @param defValue boolean value used for default in case the preference does not exist yet
     * @return stored value or default value
     */

   public boolean getBoolean(int resourceId, boolean defValue) {
        String key = MainApplication.getAppContext().getString(resourceId);
        return getSharedPreferences().getBoolean(key, defValue);
    }



    /**
     * Get a boolean preference.
     *
     * @param resourceId string resource id naming the preference
     * @return stored value or {@code null} if not yet set
     */

    public Boolean getBoolean(int resourceId) {
        String key = MainApplication.getAppContext().getString(resourceId);
        // Null means the key was never set. The false passed here is only read when the key
        // exists.
        return getSharedPreferences().contains(key) ? getSharedPreferences().getBoolean(key, false) : null;
    }

    /**
     * Register a listener on shared preference change.
     *
     * @param listener listener to register
     */
    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps listeners only weakly, so the caller must hold its own
        // reference.
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

}
