package issf.issfnews.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.model.Orientation;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facts about the device and this installation: ids, versions, screen and orientation.
 */
@Singleton
public class DeviceUtils
{
    /**
     * Application meta-data in the manifest that locks the library's orientation; its value is a
     * SupportedOrientations name ("portrait", "landscape", "always").
     */
    static final String ORIENTATION_LOCK_META_DATA = "OrientationLock";

    private static final String PREFS_NAME = "DevicePrefs";
    private static final String KEY_DEVICE_ID = "deviceId";

    private final Context _context;
    private final SharedPreferencesFactory _sharedPreferencesFactory;
    private String _deviceId;

    @Inject
    public DeviceUtils(Context context, SharedPreferencesFactory sharedPreferencesFactory)
    {
        _context = context;
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public String getApplicationId()
    {
        return _context.getPackageName();
    }

    /**
     * The version name of the installed package, or null when it has none.
     */
    public String getMarketingVersion()
    {
        try
        {
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * The version of the viewer itself; never null.
     */
    public String getClientVersion()
    {
        return MainApplication.VIEWER_VERSION.toString();
    }

    /**
     * A random id made on first use and kept for this installation.
     */
    public synchronized String getDeviceId()
    {
        if (_deviceId == null)
        {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            _deviceId = prefs.getString(KEY_DEVICE_ID, null);
            if (_deviceId == null)
            {
                _deviceId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_ID, _deviceId).apply();
            }
        }
        return _deviceId;
    }

    public String getDeviceName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public Orientation getCurrentOrientation()
    {
        return _context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The orientation the device has at its natural rotation.
     */
    public Orientation getDefaultOrientation()
    {
        int rotation = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        boolean landscapeNow = getCurrentOrientation() == Orientation.LANDSCAPE;
        return landscapeNow != rotated ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    /**
     * The screen in pixels as held in portrait: the short edge wide.
     */
    public Dimension getPortraitDisplaySpace()
    {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return new Dimension(Math.min(metrics.widthPixels, metrics.heightPixels), Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * The screen in pixels as held in landscape: the long edge wide.
     */
    public Dimension getLandscapeDisplaySpace()
    {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return new Dimension(Math.max(metrics.widthPixels, metrics.heightPixels), Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * The memory class of the app, in megabytes.
     */
    public int getMaxMemory()
    {
        return ((ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /**
     * The height of the soft navigation bar in pixels, 0 when the platform gives none.
     */
    public int getSoftNavigationBarHeight()
    {
        int id = _context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? _context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Immersive full screen exists from KitKat on.
     */
    public boolean isImmersiveModeEnabled()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Applies the orientation lock that the manifest's application meta-data names, if any.
     */
    public void setOrientationFromManifestLock(Activity activity)
    {
        try
        {
            ApplicationInfo info = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String lock = metaData == null ? null : metaData.getString(ORIENTATION_LOCK_META_DATA);
            if (lock != null)
            {
                setRequestedOrientation(activity, SupportedOrientations.fromString(lock), false);
            }
        }
        catch (PackageManager.NameNotFoundException | IllegalArgumentException e)
        {
            DpsLog.w(DpsLogCategory.UTILS, e, "No usable orientation lock in the manifest");
        }
    }

    /**
     * Asks the activity for the orientations that the content supports.
     *
     * @param useSensor true to follow the sensor within the allowed orientations (both ways up).
     */
    public void setRequestedOrientation(Activity activity, SupportedOrientations orientations, boolean useSensor)
    {
        int requested;
        switch (orientations)
        {
            case PORTRAIT_ONLY:
                requested = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case LANDSCAPE_ONLY:
                requested = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            default:
                requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        activity.setRequestedOrientation(requested);
    }
}
