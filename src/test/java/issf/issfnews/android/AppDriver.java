package issf.issfnews.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import issf.issfnews.android.library.CoverView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user's device would, for the start and the tests: launches the manifest's
 * launcher activity, sets the network, runs the main looper while background work goes on, and
 * reads what the screen shows.
 */
final class AppDriver
{
    private AppDriver()
    {
    }

    /**
     * Creates, starts, resumes and shows the activity that the manifest names as launcher, in the
     * app's own Application.
     */
    static Activity launch() throws ClassNotFoundException
    {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /**
     * The device's active network: wifi, mobile (metered) or none. Registered receivers hear of
     * the change.
     */
    static void setNetwork(String network)
    {
        final Application application = RuntimeEnvironment.getApplication();
        final ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        final int type = network.equals("mobile") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        final boolean connected = !network.equals("none");
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected,
            connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The device's storage, where the app keeps its folios, as mounted and with the given free
     * space (a host without a device reports none).
     */
    static void mountStorage(long freeBytes)
    {
        final File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, (int) (freeBytes / ShadowStatFs.BLOCK_SIZE), (int) (freeBytes / ShadowStatFs.BLOCK_SIZE),
            (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
    }

    /**
     * Runs the main looper until the condition holds; false when it still does not after the
     * timeout.
     */
    static boolean waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException
    {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            ShadowLooper.idleMainLooper();
            if ( condition.getAsBoolean() )
            {
                return true;
            }
            if ( System.currentTimeMillis() > deadline )
            {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * The visible covers of the screen, each as "title | date | [button]", with " [preview]" when
     * its preview image shows and " (in progress)" while its progress bar shows.
     */
    static List<String> covers(Activity activity)
    {
        final List<String> covers = new ArrayList<String>();
        for (View view : findAll(activity.getWindow().getDecorView(), CoverView.class))
        {
            final ImageView preview = (ImageView) view.findViewById(R.id.cover_preview);
            final boolean inProgress = view.findViewById(R.id.cover_progress).getVisibility() == View.VISIBLE;
            covers.add(String.join(" | ", texts(view)) + (inProgress ? " (in progress)" : "")
                + (preview.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) preview.getDrawable()).getBitmap() != null ? " [preview]" : ""));
        }
        return covers;
    }

    /**
     * The covers without their preview marks.
     */
    static List<String> coverTexts(Activity activity)
    {
        final List<String> covers = covers(activity);
        covers.replaceAll(cover -> cover.replace(" [preview]", ""));
        return covers;
    }

    /**
     * No library operation (an update, a sign-in or sign-out) is running.
     */
    static boolean idle(LibraryActivity activity)
    {
        return activity._libraryModel.getCurrentStateChangingOperation() == null;
    }

    /**
     * The dialogs showing now, in the order shown.
     */
    static List<Dialog> showingDialogs()
    {
        final List<Dialog> showing = new ArrayList<Dialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if ( dialog.isShowing() )
            {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /**
     * The first showing dialog whose texts include the text, or null.
     */
    static Dialog dialogWith(String text)
    {
        for (Dialog dialog : showingDialogs())
        {
            if ( texts(dialog.getWindow().getDecorView()).contains(text) )
            {
                return dialog;
            }
        }
        return null;
    }

    /**
     * The visible, non-empty texts below the view, in layout order; button texts in brackets.
     */
    static List<String> texts(View view)
    {
        final List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if ( view.getVisibility() != View.VISIBLE )
        {
            return;
        }
        if ( view instanceof TextView )
        {
            final CharSequence value = ((TextView) view).getText();
            if ( value != null && value.length() > 0 )
            {
                texts.add(view instanceof Button ? "[" + value + "]" : value.toString());
            }
        }
        else if ( view instanceof ViewGroup )
        {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The visible views of the type below the view, in layout order.
     */
    static <T extends View> List<T> findAll(View view, Class<T> type)
    {
        final List<T> found = new ArrayList<T>();
        collect(view, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found)
    {
        if ( view.getVisibility() != View.VISIBLE )
        {
            return;
        }
        if ( type.isInstance(view) )
        {
            found.add(type.cast(view));
        }
        else if ( view instanceof ViewGroup )
        {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
