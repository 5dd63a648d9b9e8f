package issf.issfnews.android.folioview.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import issf.issfnews.android.configuration.SettingsService;
import issf.issfnews.android.model.Folio;

/**
 * The reader's heads-up display: the action bar (folio title, up to the library, the folio menu)
 * over the pages. While it is hidden the window is full screen. Once shown it hides itself again
 * after a while. Use on the UI thread.
 */
public class HudViewController
{
    /** Time the HUD stays up once shown. */
    private static final int HUD_TIMEOUT_MS = 5000;

    private final Activity _activity;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _visible = true;

    private final Runnable _hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hideHud();
        }
    };

    HudViewController(Activity activity, SettingsService settingsService)
    {
        _activity = activity;
    }

    /**
     * Shows the folio's title in the HUD, with "up" leading to the library.
     */
    void initWithFolio(Folio folio)
    {
        final ActionBar actionBar = _activity.getActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(folio.getMagazineTitle());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void hideHud()
    {
        _handler.removeCallbacks(_hideRunnable);
        final ActionBar actionBar = _activity.getActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }
        _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        _visible = false;
    }

    public void showHud()
    {
        _activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final ActionBar actionBar = _activity.getActionBar();
        if (actionBar != null)
        {
            actionBar.show();
        }
        _visible = true;
        startHudTimer();
    }

    public boolean hudIsVisible()
    {
        return _visible;
    }

    /**
     * (Re)starts the countdown after which a shown HUD hides itself.
     */
    public void startHudTimer()
    {
        _handler.removeCallbacks(_hideRunnable);
        if (_visible)
        {
            _handler.postDelayed(_hideRunnable, HUD_TIMEOUT_MS);
        }
    }
}
