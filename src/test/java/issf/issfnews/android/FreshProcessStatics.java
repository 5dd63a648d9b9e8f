package issf.issfnews.android;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric keeps the app's classes loaded from one test to the next, and with them the static
 * state a process keeps: the ApplicationOpenHelper instance count, which lets only one helper be
 * made, and the DAOs the model classes cache, bound to the last test's database. Before each test
 * starts the application, they are set back to what a new process has.
 */
public class FreshProcessStatics implements TestEnvironmentLifecyclePlugin
{
    private static final String[] CLASSES_CACHING_A_DAO = {
        "issf.issfnews.android.model.Folio",
        "issf.issfnews.android.model.Article",
        "issf.issfnews.android.model.OtherFolioPart",
        "issf.issfnews.android.model.Section",
        "issf.issfnews.android.model.Subscription",
        "issf.issfnews.android.library.operation.FolioDownload",
        "issf.issfnews.android.library.operation.FolioUpdate",
        "issf.issfnews.android.library.operation.FolioArchive",
        "issf.issfnews.android.library.operation.SectionDownload",
        "issf.issfnews.android.library.operation.SectionUpdate"
    };

    @Override
    public void onSetupApplicationState()
    {
        reset();
    }

    /**
     * Also for a test that starts the application again over the data the last start left.
     */
    public static void reset()
    {
        try
        {
            ((AtomicInteger) staticField("issf.issfnews.android.persistence.ApplicationOpenHelper", "_instanceCount").get(null)).set(0);
            for (String className : CLASSES_CACHING_A_DAO)
            {
                staticField(className, "_dao").set(null, null);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Field staticField(String className, String name) throws ReflectiveOperationException
    {
        Field field = Class.forName(className, false, Thread.currentThread().getContextClassLoader()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
