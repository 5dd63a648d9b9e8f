package issf.issfnews.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import issf.issfnews.android.library.CoverView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, against the server stand-in. It starts the
 * server, launches the manifest's launcher activity with the app's own Application, lets it run
 * (driving the main looper until the library has settled), prints what the screen shows and saves
 * a screenshot. Not a test: its name keeps it out of the default test run.
 *
 * <pre>mvn -B -ntp test -Dtest=AppStart</pre>
 *
 * System properties: start.out (folder for screenshots, default target/start), start.timeout
 * (seconds to wait for the app to settle, default 30), start.network (wifi, mobile or none; default
 * wifi), start.qualifiers (device configuration, e.g. w800dp-h1280dp-xhdpi), start.log (true: print the app's log and the requests the server answered).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    private final File _out = new File(System.getProperty("start.out", "target/start"));
    private final long _timeoutMs = Long.getLong("start.timeout", 30) * 1000;

    @After
    public void stopServer()
    {
        StubServer.stop();
    }

    @Test
    public void start() throws Exception
    {
        if ( Boolean.getBoolean("start.log") )
        {
            ShadowLog.stream = System.out;
        }
        final StubServer server = StubServer.start();
        say("Server stand-in on " + server.getBaseUrl());

        final Application application = RuntimeEnvironment.getApplication();
        setNetwork(application, System.getProperty("start.network", "wifi"));
        if ( System.getProperty("start.qualifiers") != null )
        {
            RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"));
        }
        final Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        say("Launching " + launcher.getName() + " in " + application.getClass().getName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        settle(activity);
        show(activity, "library");

        say("Requests the server received: " + server.getRequests().size());
        if ( Boolean.getBoolean("start.log") )
        {
            for (String request : server.getRequests())
            {
                say("  " + request);
            }
        }
        say("Client events logged by the server: " + server.getLoggedEvents().size());
        for (Map<String, String> event : server.getLoggedEvents())
        {
            say("  " + event);
        }
    }

    /**
     * The device's network: wifi, mobile (metered) or none.
     */
    private static void setNetwork(Application application, String network)
    {
        final ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        final int type = network.equals("mobile") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        final boolean connected = !network.equals("none");
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected,
            connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        say("Network: " + network);
    }

    /**
     * Runs the main looper until no operation changes the library and the screen has stayed the
     * same for a second, or the timeout passes.
     */
    private void settle(Activity activity) throws InterruptedException
    {
        final long deadline = System.currentTimeMillis() + _timeoutMs;
        String last = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline)
        {
            ShadowLooper.idleMainLooper();
            final String now = describe(activity);
            if ( !now.equals(last) || isBusy(activity.getWindow().getDecorView()) )
            {
                last = now;
                stableSince = System.currentTimeMillis();
            }
            else if ( System.currentTimeMillis() - stableSince >= 1000 )
            {
                return;
            }
            Thread.sleep(50);
        }
        say("(still changing after " + _timeoutMs / 1000 + " s)");
    }

    /**
     * True while a progress bar shows.
     */
    private static boolean isBusy(View view)
    {
        if ( view.getVisibility() != View.VISIBLE )
        {
            return false;
        }
        if ( view instanceof android.widget.ProgressBar )
        {
            return true;
        }
        if ( view instanceof ViewGroup )
        {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                if ( isBusy(group.getChildAt(i)) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Prints the screen and saves it as {name}.png in the output folder.
     */
    private void show(Activity activity, String name) throws Exception
    {
        say("Screen (" + name + "):");
        say(describe(activity));

        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Dialogs have windows of their own: each is drawn centred over a dimmed screen.
        for (android.app.Dialog dialog : showingDialogs())
        {
            final View dialogDecor = dialog.getWindow().getDecorView();
            dialogDecor.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(bitmap.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
            dialogDecor.layout(0, 0, dialogDecor.getMeasuredWidth(), dialogDecor.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialogDecor.getWidth()) / 2f, (bitmap.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        _out.mkdirs();
        final File file = new File(_out, name + ".png");
        try (OutputStream stream = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        say("Screenshot: " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * The options menu, each cover (title, date, and the state control shown), the other visible
     * texts, and an open dialog.
     */
    private static String describe(Activity activity)
    {
        final StringBuilder text = new StringBuilder();
        final Menu menu = shadowOf(activity).getOptionsMenu();
        if ( menu != null )
        {
            final List<String> items = new ArrayList<String>();
            for (int i = 0; i < menu.size(); i++)
            {
                final MenuItem item = menu.getItem(i);
                if ( item.isVisible() )
                {
                    items.add(String.valueOf(item.getTitle()));
                }
            }
            text.append("  menu: ").append(String.join(" | ", items)).append('\n');
        }
        describe(activity.getWindow().getDecorView(), text);
        for (android.app.Dialog dialog : showingDialogs())
        {
            final List<String> texts = new ArrayList<String>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            text.append("  dialog: ").append(String.join(" | ", texts)).append('\n');
        }
        return text.toString();
    }

    private static List<android.app.Dialog> showingDialogs()
    {
        final List<android.app.Dialog> showing = new ArrayList<android.app.Dialog>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if ( dialog.isShowing() )
            {
                showing.add(dialog);
            }
        }
        return showing;
    }

    private static void describe(View view, StringBuilder text)
    {
        if ( view.getVisibility() != View.VISIBLE )
        {
            return;
        }
        if ( view instanceof CoverView )
        {
            final List<String> texts = new ArrayList<String>();
            collectTexts(view, texts);
            final android.widget.ImageView preview = (android.widget.ImageView) view.findViewById(R.id.cover_preview);
            final boolean hasPreview = preview != null && preview.getDrawable() != null;
            final android.widget.ProgressBar progress = (android.widget.ProgressBar) view.findViewById(R.id.cover_progress);
            final String busy = progress != null && progress.getVisibility() == View.VISIBLE ? " (in progress)" : "";
            text.append("  cover: ").append(String.join(" | ", texts)).append(busy)
                .append(hasPreview ? " [preview]" : " [no preview]").append('\n');
        }
        else if ( view instanceof TextView )
        {
            final CharSequence value = ((TextView) view).getText();
            if ( value != null && value.length() > 0 )
            {
                text.append("  text: ").append(value).append('\n');
            }
        }
        else if ( view instanceof ViewGroup )
        {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                describe(group.getChildAt(i), text);
            }
        }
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
                texts.add(view instanceof android.widget.Button ? "[" + value + "]" : value.toString());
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

    private static void say(String line)
    {
        System.out.println(String.format("[%tT.%<tL] ", System.currentTimeMillis()) + line);
    }
}
