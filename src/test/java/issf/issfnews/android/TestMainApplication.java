package issf.issfnews.android;

import issf.issfnews.android.persistence.ApplicationOpenHelper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application Robolectric builds for each test in place of MainApplication (it looks for
 * "Test" + the manifest's application class). Robolectric keeps one class loader for all tests,
 * so the database helper's process-wide instance count, which lets only one helper be built in
 * a process, is set back before each test's object graph is built. Nothing else differs.
 */
public class TestMainApplication extends MainApplication
{
    @Override
    public void onCreate()
    {
        try
        {
            Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
            count.setAccessible(true);
            ((AtomicInteger) count.get(null)).set(0);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
