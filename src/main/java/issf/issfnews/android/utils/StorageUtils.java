package issf.issfnews.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.signal.SignalFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The storage locations that folios can be kept in: the internal one (the app's primary external
 * files directory, volume id "internal") and one per removable volume. Remembers the user's
 * choice (internal is stored as no id and read back as "internal") and signals when volumes come
 * or go or the choice changes. A chosen volume that is not mounted stays known, without a
 * directory, under the capacity recorded when it was chosen.
 */
@Singleton
public class StorageUtils
{
    private static final String PREFS_NAME = "StoragePrefs";
    private static final String KEY_SELECTED_VOLUME_ID = "selectedVolumeId";
    private static final String KEY_SELECTED_CAPACITY = "selectedCapacity";

    private final Context _context;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private final StorageLocationFactory _storageLocationFactory;
    private final SignalFactory.SignalImpl<Void> _storageChangedSignal;

    @Inject
    public StorageUtils(Context context, SharedPreferencesFactory sharedPreferencesFactory,
                        StorageLocationFactory storageLocationFactory, SignalFactory signalFactory)
    {
        _context = context;
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _storageLocationFactory = storageLocationFactory;
        _storageChangedSignal = signalFactory.createSignal();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        _context.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                DpsLog.d(DpsLogCategory.UTILS, "Storage changed: %s", intent.getAction());
                _storageChangedSignal.dispatch(null);
            }
        }, filter);
    }

    /**
     * The app's files directories on removable volumes; an entry is null where a volume is not
     * available. The list is new and may be changed by the caller.
     */
    public List<File> getExternalStorageDirs()
    {
        File[] dirs = ContextCompat.getExternalFilesDirs(_context, null);
        List<File> result = new ArrayList<File>();
        if (dirs.length > 1)
        {
            result.addAll(Arrays.asList(dirs).subList(1, dirs.length));
        }
        return result;
    }

    /**
     * The internal location first, then every mounted removable one, then the chosen volume if it
     * is not mounted.
     */
    public List<StorageLocation> getLocations()
    {
        List<StorageLocation> locations = new ArrayList<StorageLocation>();
        StorageLocation internal = _storageLocationFactory.createStorageLocation(_context.getExternalFilesDir(null));
        if (internal != null)
        {
            locations.add(internal);
        }
        for (File dir : getExternalStorageDirs())
        {
            if (dir != null)
            {
                StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
                if (location != null)
                {
                    locations.add(location);
                }
            }
        }
        String selected = getSelectedLocationVolumeId();
        if (selected != null && find(locations, selected) == null)
        {
            locations.add(_storageLocationFactory.createStorageLocation(selected, getSelectedLocationCapacity()));
        }
        return locations;
    }

    /**
     * The location of the volume, the internal one for a null id; null for an unknown volume.
     */
    public StorageLocation getLocation(String volumeId)
    {
        List<StorageLocation> locations = getLocations();
        if (volumeId == null)
        {
            return locations.isEmpty() || !locations.get(0).isInternal() ? null : locations.get(0);
        }
        return find(locations, volumeId);
    }

    public String getSelectedLocationVolumeId()
    {
        return getPrefs().getString(KEY_SELECTED_VOLUME_ID, "internal");
    }

    public void setSelectedLocationVolumeId(String volumeId)
    {
        getPrefs().edit().putString(KEY_SELECTED_VOLUME_ID, volumeId).commit();
        _storageChangedSignal.dispatch(null);
    }

    /**
     * Records the capacity of the chosen volume; null forgets it.
     */
    public void setSelectedLocationCapacity(Long capacity)
    {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (capacity == null)
        {
            editor.remove(KEY_SELECTED_CAPACITY);
        }
        else
        {
            editor.putLong(KEY_SELECTED_CAPACITY, capacity);
        }
        editor.commit();
    }

    public Signal<Void> getStorageChangedSignal()
    {
        return _storageChangedSignal;
    }

    private long getSelectedLocationCapacity()
    {
        return getPrefs().getLong(KEY_SELECTED_CAPACITY, 0L);
    }

    private static StorageLocation find(List<StorageLocation> locations, String volumeId)
    {
        for (StorageLocation location : locations)
        {
            if (volumeId.equals(location.getVolumeId()))
            {
                return location;
            }
        }
        return null;
    }

    private SharedPreferences getPrefs()
    {
        return _sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
