package issf.issfnews.android;

import issf.issfnews.android.persistence.ApplicationOpenHelper;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application Robolectric builds for each test in place of MainApplication (it looks for
 * "Test" + the manifest's application class). Robolectric keeps one class loader for all tests,
 * so the process-wide state a new process starts without is set back before each test's object
 * graph is built: the database helper's instance count, which lets only one helper be built in a
 * process, and the DAOs the model and operation classes keep, bound to the last test's database.
 * Before that, it waits until the last test's background work (its BackgroundExecutor's tasks)
 * has ended, since a new process starts without it: a library update still running from the last
 * test would otherwise write its folios into this test's database or ask this test's server.
 * Nothing else differs.
 */
public class TestMainApplication extends MainApplication
{
    private static final String[] CLASSES_KEEPING_A_DAO = {
        "model.Folio", "model.Article", "model.OtherFolioPart", "model.Section", "model.Subscription",
        "library.operation.FolioDownload", "library.operation.FolioUpdate", "library.operation.FolioArchive",
        "library.operation.SectionDownload", "library.operation.SectionUpdate"
    };

    private static ThreadPoolExecutor _lastTestsPool;

    @Override
    public void onCreate()
    {
        try
        {
            final long end = System.currentTimeMillis() + 20000;
            while ( _lastTestsPool != null && _lastTestsPool.getActiveCount() > 0 )
            {
                if ( System.currentTimeMillis() > end )
                {
                    throw new IllegalStateException("The last test's background work did not end");
                }
                Thread.sleep(10);
            }
            Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
            count.setAccessible(true);
            ((AtomicInteger) count.get(null)).set(0);
            for (String name : CLASSES_KEEPING_A_DAO)
            {
                Field dao = Class.forName("issf.issfnews.android." + name).getDeclaredField("_dao");
                dao.setAccessible(true);
                dao.set(null, null);
            }
        }
        catch (ReflectiveOperationException | InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        try
        {
            Field pool = BackgroundExecutor.class.getDeclaredField("_instance");
            pool.setAccessible(true);
            _lastTestsPool = (ThreadPoolExecutor) pool.get(TestApp.get(BackgroundExecutor.class));
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
