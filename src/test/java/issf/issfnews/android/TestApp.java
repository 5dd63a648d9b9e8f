package issf.issfnews.android;

import dagger.Module;

import issf.issfnews.android.foliomodel.parser.FolioXmlReader;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The running application as tests reach it.
 */
public final class TestApp
{
    /**
     * The app's singletons that no entry point of ApplicationModule hands out.
     */
    @Module(injects = {FolioXmlReader.class, OperationFactory.class, FolioFactory.class, LibraryModel.class, BackgroundExecutor.class},
            addsTo = ApplicationModule.class, library = true, complete = false)
    static class EntryPoints
    {
    }

    private TestApp()
    {
    }

    /**
     * The instance the application's object graph holds (bindings it has already made are shared).
     */
    public static <T> T get(Class<T> type)
    {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().plus(new EntryPoints()).get(type);
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
