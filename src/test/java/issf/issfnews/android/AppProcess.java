package issf.issfnews.android;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Gives each test a fresh app process. On a device the app's Application is created once per
 * process, and the app keeps process-wide state in static fields that rely on that: the one
 * database helper allowed, the DAOs cached for it, the image loader set up with the first
 * Application. Robolectric creates a new Application for every test in the same JVM, so before each
 * test this resets that state as a new process would have it. Registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class AppProcess implements TestEnvironmentLifecyclePlugin
{
    /**
     * Classes that cache a DAO of the previous process's database in a static field _dao.
     */
    private static final String[] DAO_HOLDERS = {
        "issf.issfnews.android.model.Folio",
        "issf.issfnews.android.model.Article",
        "issf.issfnews.android.model.Section",
        "issf.issfnews.android.model.OtherFolioPart",
        "issf.issfnews.android.model.Subscription",
        "issf.issfnews.android.library.operation.FolioDownload",
        "issf.issfnews.android.library.operation.FolioUpdate",
        "issf.issfnews.android.library.operation.FolioArchive",
        "issf.issfnews.android.library.operation.SectionDownload",
        "issf.issfnews.android.library.operation.SectionUpdate",
    };

    @Override
    public void onSetupApplicationState()
    {
        try
        {
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            ((AtomicInteger) staticField(loader, "issf.issfnews.android.persistence.ApplicationOpenHelper", "_instanceCount").get(null)).set(0);
            for (String holder : DAO_HOLDERS)
            {
                staticField(loader, holder, "_dao").set(null, null);
            }
            final Class<?> imageLoaderClass = Class.forName("com.nostra13.universalimageloader.core.ImageLoader", true, loader);
            final Object imageLoader = imageLoaderClass.getMethod("getInstance").invoke(null);
            if ( (Boolean) imageLoaderClass.getMethod("isInited").invoke(imageLoader) )
            {
                imageLoaderClass.getMethod("destroy").invoke(imageLoader);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("The app's process state could not be reset", e);
        }
    }

    private static Field staticField(ClassLoader loader, String className, String name) throws ReflectiveOperationException
    {
        final Field field = Class.forName(className, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
