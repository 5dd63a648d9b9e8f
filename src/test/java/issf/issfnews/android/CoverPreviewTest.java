/*
 * Checks that previews reach the library's covers and that FolioPreviewProvider looks in memory,
 * then on disk, then on the server. Each test gets a running stub server and a launched library.
 * The second test takes the provider from the native library fragment, builds a descriptor for the
 * sample folio at the shown cover width, stops the server, and asks three times: a memory hit, a
 * disk hit after the memory cache is cleared, and a wider size that only the server can give.
 */
package issf.issfnews.android;

import android.content.Context;

import issf.issfnews.android.library.CoverGroup;
import issf.issfnews.android.library.preview.FolioPreviewProvider;
import issf.issfnews.android.library.preview.PreviewDescriptor;
import issf.issfnews.android.library.preview.PreviewLoadPriority;
import issf.issfnews.android.model.Orientation;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Cover previews load into the covers, from memory, disk or the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverPreviewTest
{
    /**
     * The sample folio's portrait preview request, as the stub server records it with its status.
     */
    private static final String PREVIEW_REQUEST = "GET /edge/folios/sample/preview/portrait -> 200";

    private LibraryActivity _activity;

    @Before
    public void setUp() throws Exception
    {
        StubServer.start();
        AppDriver.setNetwork("wifi");
        _activity = (LibraryActivity) AppDriver.launch();
    }

    @After
    public void tearDown()
    {
        StubServer.stop();
    }

    @Test
    public void coverShowsThePreviewFromTheServer() throws Exception
    {
        assertTrue(AppDriver.waitUntil(() -> AppDriver.covers(_activity).contains("Issue 1 | Jan 1, 2015 | [Download] [preview]"), 20000));
        // The request list is the failure message, so a missing preview request shows what the
        // server did answer.
        assertTrue(StubServer.get().getRequests().toString(), StubServer.get().getRequests().contains(PREVIEW_REQUEST));
    }

    @Test
    public void previewComesFromMemoryThenDiskThenTheServer() throws Exception
    {
        final File diskCache = _activity.getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
        // Both conditions are needed: the preview is on the cover and a file is in the disk cache
        // folder, so the disk step below has something to read.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.covers(_activity).contains("Issue 1 | Jan 1, 2015 | [Download] [preview]")
            && diskCache.list().length > 0, 20000));
        final NativeLibraryFragment library = (NativeLibraryFragment) _activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
        final FolioPreviewProvider provider = library._previewProvider;
        // The width of the first CoverGroup matches the size the library asked for, so the
        // descriptor matches what the caches hold.
        final int coverWidth = AppDriver.findAll(_activity.getWindow().getDecorView(), CoverGroup.class).get(0).getCoverWidth();
        final PreviewDescriptor shown = new PreviewDescriptor(_activity._libraryModel.getFolios().get("sample"), Orientation.PORTRAIT, coverWidth);
        // From here on the server is down, so a non-null result can only come from a cache.
        StubServer.stop();

        // Memory: a hit completes the request within submit.
        final FolioPreviewProvider.RequestFuture fromMemory = request(provider, shown);
        assertTrue(fromMemory.isDone());
        assertNotNull(fromMemory.get());

        // Disk: the memory cache is cleared, as when the library stops, and the server is down.
        provider.stopCachingAndClearMemoryCache();
        assertNotNull(request(provider, shown).get(10, TimeUnit.SECONDS));

        // Server: last, for a size neither cache holds.
        final PreviewDescriptor wider = new PreviewDescriptor(shown.folio, Orientation.PORTRAIT, coverWidth + 1);
        // With the server stopped, the wider size cannot be fetched and the future completes with
        // null, not an exception.
        assertNull(request(provider, wider).get(10, TimeUnit.SECONDS));
        StubServer.start();
        assertNotNull(request(provider, wider).get(10, TimeUnit.SECONDS));
        // Counted on the restarted server, a single preview request is the fetch for the wider
        // size.
        assertEquals(1, StubServer.get().getRequests().stream().filter(PREVIEW_REQUEST::equals).count());
    }

    /**
     * Asks the provider for a future at IN_VIEW priority and submits it; the caller reads the
     * result from the future, which a memory hit has already completed when submit returns.
     */
    private static FolioPreviewProvider.RequestFuture request(FolioPreviewProvider provider, PreviewDescriptor descriptor)
    {
        final FolioPreviewProvider.RequestFuture future = provider.getPreviewFuture(descriptor,
            new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW).next());
        provider.submit(future);
        return future;
    }
}
