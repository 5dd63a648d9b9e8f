package issf.issfnews.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import issf.issfnews.android.folioview.FolioActivity;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, against the server stand-in. It starts the
 * server, launches the manifest's launcher activity with the app's own Application, lets it run
 * (driving the main looper until the screen has settled), prints what the screen shows and saves
 * a screenshot. Not a test: its name keeps it out of the default test run.
 *
 * <pre>mvn -B -ntp test -Dtest=AppStart</pre>
 *
 * System properties: start.out (folder for screenshots, default target/start), start.timeout
 * (seconds to wait for the app to settle, default 30), start.network (wifi, mobile or none; default
 * wifi), start.qualifiers (device configuration, e.g. w800dp-h1280dp-xhdpi), start.log (true: print
 * the app's log and the requests the server answered), start.htmlLibrary (true: the sample
 * publisher library page stubs/data/html-library is in the assets, so the launcher shows it
 * instead of the native library), start.folio (a folder holding a Folio.xml, e.g.
 * stubs/data/folios/sample: after the library the reader opens it, and its page is saved as
 * folio.png).
 */
@RunWith(RobolectricTestRunner.class)
// The manifest's application, not the tests' TestMainApplication: the start runs alone.
@Config(application = MainApplication.class)
public class AppStart
{
    private final File _out = new File(System.getProperty("start.out", "target/start"));
    private final long _timeoutMs = Long.getLong("start.timeout", 30) * 1000;
    private final boolean _log = Boolean.getBoolean("start.log");

    @After
    public void stopServer()
    {
        StubServer.stop();
    }

    @Test
    public void start() throws Exception
    {
        if ( _log )
        {
            ShadowLog.stream = System.out;
        }
        final StubServer server = StubServer.start();
        say("Server stand-in on " + server.getBaseUrl());

        AppDriver.setNetwork(System.getProperty("start.network", "wifi"));
        say("Network: " + System.getProperty("start.network", "wifi"));
        if ( System.getProperty("start.qualifiers") != null )
        {
            RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"));
        }

        if ( Boolean.getBoolean("start.htmlLibrary") )
        {
            HtmlLibrarySample.install(RuntimeEnvironment.getApplication());
            say("HTML library: stubs/data/html-library/index.html as assets/library/index.html");
        }
        final Activity activity = AppDriver.launch();
        say("Launched " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
        settle(activity);
        show(activity, "library");

        if ( System.getProperty("start.folio") != null )
        {
            // The folio in that folder opens as SdcardBrowserActivity opens it (FolioOpenController).
            final File folioDir = new File(System.getProperty("start.folio")).getAbsoluteFile();
            final Intent open = new Intent(activity, FolioActivity.class);
            open.putExtra("folio_dir", Uri.fromFile(folioDir));
            final Activity reader = Robolectric.buildActivity(FolioActivity.class, open).setup().get();
            say("Opened the folio in " + folioDir);
            settleAndSaveWindow(reader, "folio");
        }

        say("Requests the server answered: " + server.getRequests().size());
        if ( _log )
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
     * Runs the main looper until no progress bar shows and the screen has stayed the same for a
     * second, or the timeout passes.
     */
    private void settle(Activity activity) throws InterruptedException
    {
        final String[] last = { null };
        final long[] stableSince = { 0 };
        final boolean settled = AppDriver.waitUntil(() ->
        {
            final String now = describe(activity);
            final boolean busy = !AppDriver.findAll(activity.getWindow().getDecorView(), ProgressBar.class).isEmpty();
            if ( busy || !now.equals(last[0]) )
            {
                last[0] = now;
                stableSince[0] = System.currentTimeMillis();
                return false;
            }
            return System.currentTimeMillis() - stableSince[0] >= 1000;
        }, _timeoutMs);
        if ( !settled )
        {
            say("(still changing after " + _timeoutMs / 1000 + " s)");
        }
    }

    /**
     * Runs the main looper, drawing the window, until what it draws has stayed the same for a
     * second (the reader draws its pages from background work), or the timeout passes; then saves
     * the window alone (not the dialogs of the activity below) as {name}.png.
     */
    private void settleAndSaveWindow(Activity activity, String name) throws Exception
    {
        final View decor = activity.getWindow().getDecorView();
        final Bitmap[] last = { null };
        final long[] stableSince = { 0 };
        final boolean settled = AppDriver.waitUntil(() ->
        {
            final Bitmap now = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(now));
            if ( (last[0] == null) || !now.sameAs(last[0]) )
            {
                last[0] = now;
                stableSince[0] = System.currentTimeMillis();
                return false;
            }
            return System.currentTimeMillis() - stableSince[0] >= 1000;
        }, _timeoutMs);
        if ( !settled )
        {
            say("(still changing after " + _timeoutMs / 1000 + " s)");
        }
        save(last[0], name);
    }

    /**
     * Prints the screen and saves it as {name}.png in the output folder.
     */
    private void show(Activity activity, String name) throws Exception
    {
        say("Screen (" + name + "):");
        System.out.print(describe(activity));

        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Dialogs have windows of their own: they are drawn centred, in the order shown, over the
        // dimmed screen.
        if ( !AppDriver.showingDialogs().isEmpty() )
        {
            canvas.drawColor(0x99000000);
        }
        for (Dialog dialog : AppDriver.showingDialogs())
        {
            final View dialogDecor = dialog.getWindow().getDecorView();
            dialogDecor.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(bitmap.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
            dialogDecor.layout(0, 0, dialogDecor.getMeasuredWidth(), dialogDecor.getMeasuredHeight());
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialogDecor.getWidth()) / 2f, (bitmap.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        save(bitmap, name);
    }

    /**
     * Saves the bitmap as {name}.png in the output folder.
     */
    private void save(Bitmap bitmap, String name) throws Exception
    {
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
     * texts, and the open dialogs.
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
        for (String cover : AppDriver.covers(activity))
        {
            text.append("  cover: ").append(cover).append('\n');
        }
        final List<String> others = new ArrayList<String>();
        collectOtherTexts(activity.getWindow().getDecorView(), others);
        for (String other : others)
        {
            text.append("  text: ").append(other).append('\n');
        }
        for (Dialog dialog : AppDriver.showingDialogs())
        {
            text.append("  dialog: ").append(String.join(" | ", AppDriver.texts(dialog.getWindow().getDecorView()))).append('\n');
        }
        return text.toString();
    }

    /**
     * The visible texts outside the covers.
     */
    private static void collectOtherTexts(View view, List<String> texts)
    {
        if ( view.getVisibility() != View.VISIBLE || view instanceof issf.issfnews.android.library.CoverView )
        {
            return;
        }
        if ( view instanceof ViewGroup )
        {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectOtherTexts(group.getChildAt(i), texts);
            }
        }
        else
        {
            texts.addAll(AppDriver.texts(view));
        }
    }

    private static void say(String line)
    {
        System.out.println(line);
    }
}
