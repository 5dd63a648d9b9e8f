package issf.issfnews.android.folioview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.Assert.fail;

/**
 * Drives the reader as a user does: opens the sample folio, touches the screen, waits for the
 * background work and takes screenshots.
 */
public final class Reader
{
    public static final File SAMPLE = new File("stubs/data/folios/sample");

    /** The window as last drawn by waitFor. */
    private static Bitmap _frame = null;
    /** The colour sampleColor found for each image path (the sample's images never change). */
    private static final Map<String, Integer> _sampleColors = new HashMap<String, Integer>();

    private Reader()
    {
    }

    /** A copy of the sample folio in a fresh folder, so a test may change it. */
    public static File copyOfSample(File parent) throws IOException
    {
        final Path target = new File(parent, "sample").toPath();
        try (Stream<Path> paths = Files.walk(SAMPLE.toPath()))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                final Path copy = target.resolve(SAMPLE.toPath().relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(copy);
                }
                else
                {
                    Files.copy(path, copy);
                }
            }
        }
        return target.toFile();
    }

    /**
     * Opens the folio in the given folder in FolioActivity, as a folder folio.
     */
    static FolioActivity openFolder(File folioDir)
    {
        return Robolectric.buildActivity(FolioActivity.class, intentFor(folioDir)).setup().get();
    }

    /**
     * The intent that opens the folio in the given folder. The host's media player plays every
     * medium for 5 seconds, as it knows none by itself.
     */
    static Intent intentFor(File folioDir)
    {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
        intent.putExtra("folio_dir", folioDir.getAbsolutePath());
        return intent;
    }

    /**
     * Runs the main looper, draws the window (the host draws no frames by itself, and animations
     * such as the drawer's go on while drawing) and lets background work go on, until the
     * condition holds.
     */
    static void waitFor(Activity activity, String what, BooleanSupplier condition)
    {
        final long end = System.currentTimeMillis() + 30000;
        while (true)
        {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            _frame = draw(activity);
            if (condition.getAsBoolean())
            {
                return;
            }
            if (System.currentTimeMillis() > end)
            {
                fail("Timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger moving from (x0, y0) to (x1, y1) in 100 ms, in window pixels. */
    static void swipe(Activity activity, float x0, float y0, float x1, float y1)
    {
        move(activity, x0, y0, x1, y1, 0);
    }

    /** As swipe, but the finger rests at (x1, y1) for 100 ms before it is lifted: hardly a fling. */
    static void drag(Activity activity, float x0, float y0, float x1, float y1)
    {
        move(activity, x0, y0, x1, y1, 100);
    }

    private static void move(Activity activity, float x0, float y0, float x1, float y1, long restMs)
    {
        final long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; ++i)
        {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            touch(activity, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        for (long rest = 0; rest < restMs; rest += 10)
        {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            touch(activity, down, MotionEvent.ACTION_MOVE, x1, y1);
        }
        touch(activity, down, MotionEvent.ACTION_UP, x1, y1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** A single tap at (x, y), window pixels, confirmed as single. */
    static void tap(Activity activity, float x, float y)
    {
        final long down = SystemClock.uptimeMillis();
        touch(activity, down, MotionEvent.ACTION_DOWN, x, y);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        touch(activity, down, MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** A single tap at the centre of the view. */
    static void tap(View view)
    {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        tap(activityOf(view), location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
    }

    private static void touch(Activity activity, long downTime, int action, float x, float y)
    {
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Activity activityOf(View view)
    {
        return (Activity) view.getContext();
    }

    private static Bitmap draw(Activity activity)
    {
        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the window and saves it as target/screenshots/name.png. */
    static Bitmap screenshot(Activity activity, String name) throws IOException
    {
        final Bitmap bitmap = draw(activity);
        final File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /** The colour at the centre of the view in the window as last drawn by waitFor. */
    static int colorAt(View view)
    {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        return _frame.getPixel(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }

    /** The colour at the centre of an image of the sample folio, decoded once per image. */
    static int sampleColor(String path)
    {
        return _sampleColors.computeIfAbsent(path, key ->
        {
            final Bitmap bitmap = BitmapFactory.decodeFile(new File(SAMPLE, key).getAbsolutePath());
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        });
    }

    /** The overlay view with the given label (its content description). */
    static View labelled(View root, String label)
    {
        final ArrayList<View> views = new ArrayList<View>();
        root.findViewsWithText(views, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : views)
        {
            if (label.contentEquals(view.getContentDescription()))
            {
                return view;
            }
        }
        throw new AssertionError("No view labelled " + label);
    }

    /** The views of the given class under the root, in drawing order. */
    static <T> List<T> find(View root, Class<T> type)
    {
        final List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found)
    {
        if (type.isInstance(view))
        {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
            {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
