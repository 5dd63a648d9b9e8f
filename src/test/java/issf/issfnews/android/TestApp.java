package issf.issfnews.android;

import dagger.Module;
import dagger.ObjectGraph;

import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.distribution.DistributionService;
import issf.issfnews.android.foliomodel.parser.FolioXmlReader;
import issf.issfnews.android.library.model.LibraryModel;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioFactory;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The running application as tests reach it.
 */
public final class TestApp
{
    /**
     * The app's singletons that no entry point of ApplicationModule hands out.
     */
    @Module(injects = {FolioXmlReader.class, OperationFactory.class, FolioFactory.class, LibraryModel.class, BackgroundExecutor.class,
            StorageUtils.class, TrackerService.class, DistributionService.class},
            addsTo = ApplicationModule.class, library = true, complete = false)
    static class EntryPoints
    {
    }

    private TestApp()
    {
    }

    private static ObjectGraph _appGraph;
    private static ObjectGraph _graph;

    /**
     * The instance the application's object graph holds, or, for a class it has not made yet, one
     * made once per application start.
     */
    public static synchronized <T> T get(Class<T> type)
    {
        ObjectGraph appGraph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
        if (appGraph != _appGraph)
        {
            _appGraph = appGraph;
            _graph = appGraph.plus(new EntryPoints());
        }
        return _graph.get(type);
    }

    /**
     * The library's folio with the id, or null.
     */
    public static Folio folio(String folioId)
    {
        return get(LibraryModel.class).getFolios().get(folioId);
    }

    /**
     * Runs the main looper until the condition holds, for at most thirty seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        if (!AppDriver.waitUntil(condition, 30000))
        {
            throw new AssertionError("timed out");
        }
    }
}
