package issf.issfnews.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.library.CoverView;
import issf.issfnews.android.library.operation.BaseFolioDownload;
import issf.issfnews.android.library.operation.FolioDownloadProgress;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.PartDownload;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.model.FolioPart;
import issf.issfnews.android.model.PropertyChange;
import issf.issfnews.android.model.Section;
import issf.issfnews.android.signal.Signal;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A folio downloads from its cover, part by part, with progress on the cover and in the
 * notification, and opens in the reader; then what a download goes through: no network, a part
 * resumed at its end (416), a damaged part, downloads refused, pause and resume, cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    private static final List<String> DOWNLOADABLE = Arrays.asList("Issue 1 | Jan 1, 2015 | [Download]");
    private static final List<String> DOWNLOADING = Arrays.asList("Issue 1 | Jan 1, 2015 (in progress)");
    private static final List<String> VIEWABLE = Arrays.asList("Issue 1 | Jan 1, 2015 | [View]");

    /**
     * Signals hold their handlers weakly: the hooks a test sets stay here until it ends, or a
     * collection could drop them before they run.
     */
    private static final List<Object> HOOKS = new ArrayList<Object>();

    private StubServer _server;

    @Before
    public void setUp() throws Exception
    {
        _server = StubServer.start();
        AppDriver.mountStorage(1L << 30);
        AppDriver.setNetwork("wifi");
    }

    @After
    public void tearDown()
    {
        // A download that a failed test leaves paused or running ends here, so that the next
        // test's application does not wait for it.
        final Folio sample = TestApp.folio("sample");
        final Operation<?> left = sample == null ? null : sample.getCurrentStateChangingOperation();
        if ( left != null )
        {
            left.cancel();
        }
        HOOKS.clear();
        StubServer.stop();
    }

    @Test
    public void aFolioDownloadsFromItsCoverAndOpensInTheReader() throws Exception
    {
        final Activity library = openLibrary();

        tap(library, R.id.cover_download_button);
        assertEquals(DOWNLOADING, AppDriver.coverTexts(library));
        assertTrue(AppDriver.waitUntil(() -> VIEWABLE.equals(AppDriver.coverTexts(library)), 30000));

        assertEquals(Arrays.asList("overlays -> 206", "pdf -> 206"), partRequests());
        final Notification done = notification();
        assertEquals(library.getString(R.string.app_download_complete), done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_statusbar_complete, done.getSmallIcon().getResId());
        assertEquals("sample", shadowOf(done.contentIntent).getSavedIntent().getStringExtra("folioId"));

        tap(library, R.id.cover_view_button);
        final Intent[] open = { null };
        assertTrue(AppDriver.waitUntil(() -> (open[0] = shadowOf(library).getNextStartedActivity()) != null, 30000));
        assertEquals(FolioActivity.class.getName(), open[0].getComponent().getClassName());
        final Activity reader = Robolectric.buildActivity(FolioActivity.class, open[0]).setup().get();
        // The reader parses each article's Folio.xml from the downloaded parts.
        assertTrue(AppDriver.waitUntil(() -> Arrays.asList("Overlays", "PDF page").equals(articleTitles()), 30000));
        assertFalse(reader.isFinishing());
    }

    @Test
    public void aPausedDownloadIsOfferedOnItsCoverAndResumesWhereItsPartsStopped() throws Exception
    {
        final Activity library = openLibrary();
        // The notification as the parts start (its builder goes on changing it).
        final List<Object> whileDownloading = new ArrayList<Object>();
        // Paused once the pdf part's bytes are all in, before its end of stream is read.
        final BaseFolioDownload<?> download = downloadAndPause(library, "pdf", () -> whileDownloading.addAll(Arrays.asList(
            notification().extras.getString(Notification.EXTRA_TEXT), notification().getSmallIcon().getResId())));

        assertEquals(Arrays.asList(library.getString(R.string.app_downloading), R.drawable.ic_statusbar_download), whileDownloading);
        assertTrue(AppDriver.waitUntil(() -> DOWNLOADABLE.equals(AppDriver.coverTexts(library)) && notification() == null, 30000));

        tap(library, R.id.cover_download_button);
        assertTrue(AppDriver.waitUntil(() -> VIEWABLE.equals(AppDriver.coverTexts(library)), 30000));
        assertTrue(download.isDone());
        // The part goes on from the bytes it has: a range past its end, which the server
        // answers 416, and the part is validated and unpacked from what is on disk.
        assertEquals(Arrays.asList("pdf -> 206", "pdf -> 416"), partRequests("pdf"));
        assertTrue(new File(part("pdf").getRoot(), "Folio.xml").exists());
    }

    @Test
    public void aProgressThatArrivesAfterThePauseDoesNotBringTheNotificationBack() throws Exception
    {
        final BaseFolioDownload<?> download = downloadAndPause(openLibrary(), "pdf", () -> {});
        assertTrue(AppDriver.waitUntil(() -> notification() == null, 30000));

        // Another part's progress, let through while the download was active, reaches the
        // download's listeners only now, one level on.
        final FolioDownloadProgress now = download.getProgress();
        final Method update = Operation.class.getDeclaredMethod("updateProgress", Object.class);
        update.setAccessible(true);
        update.invoke(download, now.cloneForUpdate(null, null, now.getBytesDownloaded() + now.getTotalBytes() / 1000 + 1, null, null, null));
        assertNull(notification());
    }

    @Test
    public void withoutNetworkTheDownloadFailsAndGoesOnFromTheBytesOnDiskWhenItReturns() throws Exception
    {
        final Activity library = openLibrary();
        final String message = library.getString(R.string.error_network_unavailable);
        AppDriver.setNetwork("none");
        tap(library, R.id.cover_download_button);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(message) != null, 30000));
        assertEquals(DOWNLOADABLE, AppDriver.coverTexts(library));
        AppDriver.dialogWith(message).dismiss();

        // The network goes as the parts start: the first to start finds no server.
        AppDriver.setNetwork("wifi");
        atPartDownload("overlays", partDownload -> StubServer.stop());
        tap(library, R.id.cover_download_button);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(message) != null, 30000));
        assertEquals(DOWNLOADABLE, AppDriver.coverTexts(library));

        // Half of the pdf part had come in before the connection dropped.
        final byte[] zip = _server.getCatalog().get("sample").getPart("pdf").zip;
        final File onDisk = tempFile("pdf");
        Files.write(onDisk.toPath(), Arrays.copyOf(zip, zip.length / 2));
        _server = StubServer.start();
        tap(library, R.id.cover_download_button);
        assertTrue(AppDriver.waitUntil(() -> VIEWABLE.equals(AppDriver.coverTexts(library)), 30000));
        // One request for the rest of the part: a range from its first byte would have doubled
        // the bytes on disk and failed the MD5 check.
        assertEquals(Arrays.asList("pdf -> 206"), partRequests("pdf"));
        assertFalse(onDisk.exists());
    }

    @Test
    public void aDamagedPartFailsItsMd5CheckAndIsDownloadedAgainWhole() throws Exception
    {
        final byte[] zip = _server.getCatalog().get("sample").getPart("pdf").zip;
        zip[zip.length / 2] ^= 1;
        final Activity library = openLibrary();

        tap(library, R.id.cover_download_button);
        final String message = library.getString(R.string.error_invalid_md5);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(message) != null, 30000));
        assertEquals(DOWNLOADABLE, AppDriver.coverTexts(library));
        assertNull(tempFile("pdf"));
        assertFalse(part("pdf").isInstalled());

        zip[zip.length / 2] ^= 1;
        tap(library, R.id.cover_download_button);
        assertTrue(AppDriver.waitUntil(() -> VIEWABLE.equals(AppDriver.coverTexts(library)), 30000));
        assertEquals(Arrays.asList("pdf -> 206", "pdf -> 206"), partRequests("pdf"));
    }

    @Test
    public void whenTheServerRefusesDownloadsNoPartIsFetched() throws Exception
    {
        _server.setDownloadsAllowed(false);
        final Activity library = openLibrary();

        tap(library, R.id.cover_download_button);
        final String message = library.getString(R.string.error_download_failed);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(message) != null, 30000));
        assertEquals(DOWNLOADABLE, AppDriver.coverTexts(library));
        assertTrue(_server.getRequests().contains("GET /origin/downloadAllowed?accountId=issf-local-account -> 403"));
        assertEquals(Collections.emptyList(), partRequests());
    }

    @Test
    public void aCancelledDownloadLeavesNothingAndTheCoverDownloadable() throws Exception
    {
        final Activity library = openLibrary();
        final BaseFolioDownload<?> download = downloadAndPause(library, "pdf", () -> { });

        assertTrue(download.cancel());
        assertTrue(AppDriver.waitUntil(() -> DOWNLOADABLE.equals(AppDriver.coverTexts(library)) && download.isDone(), 30000));
        assertNull(notification());
        assertNull(tempFile("pdf"));
        assertFalse(TestApp.folio("sample").isInstalled());
        for (FolioPart<?> part : TestApp.folio("sample").getPartsMap().values())
        {
            assertFalse(part.getId(), part.getRoot().exists());
        }
    }

    /**
     * Starts the library on wifi and waits for the free folio's cover.
     */
    @Test
    public void aSectionThatFailsBeforeTheWorkLoopWaitsShowsItsError() throws Exception
    {
        final byte[] zip = _server.getCatalog().get("sample").getPart("pdf").zip;
        zip[zip.length / 2] ^= 1;
        final Activity library = openLibrary();
        holdTheWorkLoopAsTheSectionStarts();
        tap(library, R.id.cover_download_button);
        final String message = library.getString(R.string.error_invalid_md5);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(message) != null, 30000));
    }

    /**
     * When the folio download makes its section's download (on the work loop's thread), another
     * thread takes the loop's lock and gives it back only once the loop and the ended section's
     * thread both wait for it: the section ends before the loop has come to wait.
     */
    private static void holdTheWorkLoopAsTheSectionStarts()
    {
        final Signal.Handler<List<PropertyChange<Object>>> sectionDownloadMade = changes -> {
            for (PropertyChange<Object> change : changes)
            {
                if ( change.getNewValue() instanceof Operation )
                {
                    holdTheWorkLoop(Thread.currentThread(), (Operation<?>) change.getNewValue());
                }
            }
        };
        final Signal.Handler<Operation<FolioDownloadProgress>> sectionsKnown = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> download)
            {
                if ( TestApp.folio("sample").getSections().get("main") != null )
                {
                    download.getProgressSignal().remove(this);
                    ((Section) TestApp.folio("sample").getSections().get("main")).getChangedSignal().add((Signal.Handler) sectionDownloadMade);
                }
            }
        };
        final Signal.Handler<List<PropertyChange<Folio>>> downloadMade = changes -> {
            for (PropertyChange<Folio> change : changes)
            {
                if ( change.getNewValue() instanceof BaseFolioDownload )
                {
                    ((BaseFolioDownload<?>) change.getNewValue()).getProgressSignal().add(sectionsKnown);
                }
            }
        };
        HOOKS.addAll(Arrays.asList(sectionDownloadMade, sectionsKnown, downloadMade));
        TestApp.folio("sample").getChangedSignal().add(downloadMade);
    }

    private static void holdTheWorkLoop(final Thread loop, final Operation<?> section)
    {
        final Object download = TestApp.folio("sample").getCurrentStateChangingOperation();
        final String sectionThread = section.getClass().getSimpleName() + "@" + Integer.toHexString(section.hashCode());
        final CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            try
            {
                final Field workLock = BaseFolioDownload.class.getDeclaredField("_workLock");
                workLock.setAccessible(true);
                synchronized ( workLock.get(download) )
                {
                    held.countDown();
                    final long end = System.currentTimeMillis() + 20000;
                    while ( System.currentTimeMillis() < end && (loop.getState() != Thread.State.BLOCKED || Thread.getAllStackTraces().keySet().stream()
                        .noneMatch(thread -> thread.getName().equals(sectionThread) && thread.getState() == Thread.State.BLOCKED)) )
                    {
                        Thread.sleep(10);
                    }
                }
            }
            catch (ReflectiveOperationException | InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }).start();
        try
        {
            held.await();
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private Activity openLibrary() throws Exception
    {
        final Activity library = AppDriver.launch();
        assertTrue(AppDriver.waitUntil(() -> DOWNLOADABLE.equals(AppDriver.coverTexts(library)), 20000));
        return library;
    }

    /**
     * Taps Download and pauses the download once the part has received all its bytes, on the
     * part's own thread, before its end of stream is read. atStart runs as the part's download is
     * about to start. Returns the paused download.
     */
    private BaseFolioDownload<?> downloadAndPause(Activity library, final String partId, final Runnable atStart) throws Exception
    {
        final long size = partSize(partId);
        final Signal.Handler<Operation<PartDownload.Progress>> atAllBytes = new Signal.Handler<Operation<PartDownload.Progress>>()
        {
            @Override
            public void onDispatch(Operation<PartDownload.Progress> partDownload)
            {
                if ( partDownload.getProgress().getBytesDownloaded() == size )
                {
                    partDownload.getProgressSignal().remove(this);
                    TestApp.folio("sample").getCurrentStateChangingOperation().pause();
                }
            }
        };
        atPartDownload(partId, partDownload ->
        {
            atStart.run();
            partDownload.getProgressSignal().add(atAllBytes);
        });
        tap(library, R.id.cover_download_button);
        final BaseFolioDownload<?> download = (BaseFolioDownload<?>) TestApp.folio("sample").getCurrentStateChangingOperation();
        assertTrue(AppDriver.waitUntil(download::isPaused, 30000));
        return download;
    }

    /**
     * Runs the action once, on the section download's thread, when the folio download (the one
     * running or paused, else the next one made) has made the part's download, before it starts.
     * The part is there once the manifest is in, before any section starts; a download registers
     * with its folio or part before it starts.
     */
    private static void atPartDownload(final String partId, final Consumer<PartDownload> action)
    {
        final Signal.Handler<List<PropertyChange<Object>>> partDownloadMade = new Signal.Handler<List<PropertyChange<Object>>>()
        {
            @Override
            public void onDispatch(List<PropertyChange<Object>> changes)
            {
                for (PropertyChange<Object> change : changes)
                {
                    if ( change.getNewValue() instanceof PartDownload )
                    {
                        ((FolioPart) part(partId)).getChangedSignal().remove(this);
                        action.accept((PartDownload) change.getNewValue());
                    }
                }
            }
        };
        final Signal.Handler<Operation<FolioDownloadProgress>> partsAboutToStart = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> download)
            {
                if ( part(partId) != null )
                {
                    download.getProgressSignal().remove(this);
                    ((FolioPart) part(partId)).getChangedSignal().add(partDownloadMade);
                }
            }
        };
        HOOKS.add(partsAboutToStart);
        if ( TestApp.folio("sample").getCurrentStateChangingOperation() instanceof BaseFolioDownload )
        {
            ((BaseFolioDownload<?>) TestApp.folio("sample").getCurrentStateChangingOperation()).getProgressSignal().add(partsAboutToStart);
            return;
        }
        final Signal.Handler<List<PropertyChange<Folio>>> downloadMade = new Signal.Handler<List<PropertyChange<Folio>>>()
        {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes)
            {
                for (PropertyChange<Folio> change : changes)
                {
                    if ( change.getNewValue() instanceof BaseFolioDownload )
                    {
                        TestApp.folio("sample").getChangedSignal().remove(this);
                        ((BaseFolioDownload<?>) change.getNewValue()).getProgressSignal().add(partsAboutToStart);
                    }
                }
            }
        };
        HOOKS.add(downloadMade);
        TestApp.folio("sample").getChangedSignal().add(downloadMade);
    }

    private static void tap(Activity library, int buttonId)
    {
        final CoverView cover = AppDriver.findAll(library.getWindow().getDecorView(), CoverView.class).get(0);
        assertTrue(cover.findViewById(buttonId).performClick());
    }

    private static FolioPart<?> part(String partId)
    {
        return TestApp.folio("sample").getPartsMap().get(partId);
    }

    private long partSize(String partId)
    {
        return _server.getCatalog().get("sample").getPart(partId).zip.length;
    }

    private static List<String> articleTitles()
    {
        final List<String> titles = new ArrayList<String>();
        for (Article article : TestApp.folio("sample").getArticles())
        {
            titles.add(article.getTitle());
        }
        return titles;
    }

    /**
     * The part's download file in the app's cache, or null.
     */
    private static File tempFile(String partId)
    {
        final String prefix = part(partId).getLocalStorageId();
        final File[] files = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith(prefix));
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * The download notification showing, or null.
     */
    private static Notification notification()
    {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(0);
    }

    /**
     * "part -> status" of each part request to the server, in the order answered, sorted when no
     * part is named (parts download side by side).
     */
    private List<String> partRequests(String... partIds)
    {
        final List<String> requests = new ArrayList<String>();
        for (String request : _server.getRequests())
        {
            final String prefix = "GET /edge/folios/sample/parts/";
            if ( request.startsWith(prefix) && (partIds.length == 0 || request.startsWith(prefix + partIds[0] + " ")) )
            {
                requests.add(request.substring(prefix.length()));
            }
        }
        if ( partIds.length == 0 )
        {
            Collections.sort(requests);
        }
        return requests;
    }
}
