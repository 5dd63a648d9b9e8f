/*
 * Reads the sample folio folder with FolioXmlReader and runs FolioParse over it. The tests check
 * the resulting articles, tiles, assets and overlays, how the parse waits for installs and
 * downloads, how it fails, and a persist and reload through the DAOs. The parse helper marks every
 * part installed and then runs the parse on the calling thread. The waiting tests instead start
 * the parse on the BackgroundExecutor and find its waiting thread by name and state. Asset URIs
 * are checked as file URIs under the sample folder that point at existing files.
 */
package issf.issfnews.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.net.Uri;

import issf.issfnews.android.TestApp;
import issf.issfnews.android.foliomodel.Asset;
import issf.issfnews.android.foliomodel.AudioOverlay;
import issf.issfnews.android.foliomodel.ButtonOverlay;
import issf.issfnews.android.foliomodel.HyperlinkOverlay;
import issf.issfnews.android.foliomodel.ImagePanOverlay;
import issf.issfnews.android.foliomodel.ImageSequenceOverlay;
import issf.issfnews.android.foliomodel.MultiStateOverlay;
import issf.issfnews.android.foliomodel.Overlay;
import issf.issfnews.android.foliomodel.PanoramaOverlay;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.RasterAsset;
import issf.issfnews.android.foliomodel.ScrollableFrameOverlay;
import issf.issfnews.android.foliomodel.SupportedOrientations;
import issf.issfnews.android.foliomodel.Tile;
import issf.issfnews.android.foliomodel.VideoOverlay;
import issf.issfnews.android.foliomodel.WebviewOverlay;
import issf.issfnews.android.foliomodel.parser.FolioXmlReader;
import issf.issfnews.android.folioview.Reader;
import issf.issfnews.android.library.operation.FolioParse;
import issf.issfnews.android.library.operation.Operation;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.library.operation.OperationState;
import issf.issfnews.android.library.operation.PartDownload;
import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.utils.Version;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample folio (stubs/data/folios/sample) read the way the reader opens a folio folder, then
 * parsed article by article by FolioParse.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleFolioTest
{
    /**
     * Absolute, so the folder's file URIs and the File checks below do not depend on the working
     * directory.
     */
    private static final File SAMPLE = Reader.SAMPLE.getAbsoluteFile();

    /**
     * Each test gets a fresh folder, deleted afterwards, for a copy of the sample that it may
     * change.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private static Folio readFolio(File dir) throws Exception
    {
        // Only the top-level Folio.xml is read here, together with the folder's URI, under which
        // the asset URIs checked below are built. The article manifests are left to FolioParse.
        return TestApp.get(FolioXmlReader.class).readTopLevelFolioXml(new FileInputStream(new File(dir, "Folio.xml")), Uri.fromFile(dir));
    }

    /**
     * Reads a folio folder's top-level Folio.xml, marks its parts installed as FolioActivity does
     * for a folder, and runs FolioParse over it.
     */
    private static FolioParse parse(File dir) throws Exception
    {
        Folio folio = readFolio(dir);
        for (FolioPart<?> part : folio.getPartsMap().values())
        {
            part.setInstalled(folio.modificationKey, true);
        }
        FolioParse parse = TestApp.get(OperationFactory.class).createFolioParse(folio, 0);
        // run() parses on the calling thread, so the state and any throwable are ready when it
        // returns.
        parse.run();
        return parse;
    }

    private static Folio parseSample() throws Exception
    {
        FolioParse parse = parse(SAMPLE);
        // A null throwable means the parse succeeded. The parsed folio is the operation's owner.
        assertNull(parse.getThrowable());
        return (Folio) parse.getOwner();
    }

    @Test
    public void sampleFolioParsesIntoArticlesTilesAssetsAndOverlays() throws Exception
    {
        Folio folio = parseSample();
        assertEquals("sample", folio.getId());
        assertEquals(1, folio.getCurrentServerVersion());
        assertEquals(SupportedOrientations.PORTRAIT_ONLY, folio.getSupportedOrientations());
        assertEquals(Arrays.asList("main"), new ArrayList<String>(folio.getSections().keySet()));

        List<Article> articles = folio.getArticles();
        assertEquals(2, articles.size());
        // Articles come in index order: overlays first, then pdf.
        Article overlays = articles.get(0);
        Article pdf = articles.get(1);
        assertEquals("overlays", overlays.getId());
        assertEquals("pdf", pdf.getId());
        for (Article article : articles)
        {
            assertTrue(article.isArticleManifestLoaded());
            assertSame(folio.getSections().get("main"), article.getSection());
            assertEquals(SupportedOrientations.PORTRAIT_ONLY, article.getOrientations());
            assertNull(article.getLandscapeTiles());
        }
        assertEquals("Overlays", overlays.getTitle());
        assertEquals("Sample", overlays.getKicker());
        assertFile("overlays/page1-thumb.png", overlays.getTocThumbnail());

        // Raster pages laid downwards, each with its thumbnail.
        List<Tile> tiles = overlays.getPortraitTiles();
        // Tiles stack downwards. Each 768 by 1024 page starts where the previous one ends, so page
        // 2 spans y 1024 to 2048.
        assertEquals(2, overlays.getPortraitPages());
        assertEquals(new Rect(0, 0, 768, 1024), tiles.get(0).bounds);
        assertEquals(new Rect(0, 1024, 768, 2048), tiles.get(1).bounds);
        assertTrue(tiles.get(1).content instanceof RasterAsset);
        assertFile("overlays/page2.png", tiles.get(1).content.uri);
        assertFile("overlays/page2-thumb.png", tiles.get(1).browseThumbnail.uri);

        // Each overlay on the page holding its top-left corner; a slideshow adds one button per slide.
        assertEquals(Arrays.<Class<?>>asList(HyperlinkOverlay.class, MultiStateOverlay.class, ButtonOverlay.class, ButtonOverlay.class,
                ButtonOverlay.class, ImagePanOverlay.class, ImageSequenceOverlay.class, WebviewOverlay.class), typesOf(tiles.get(0)));
        assertEquals(Arrays.<Class<?>>asList(MultiStateOverlay.class, ButtonOverlay.class, ScrollableFrameOverlay.class,
                PanoramaOverlay.class, AudioOverlay.class, VideoOverlay.class), typesOf(tiles.get(1)));
        List<Overlay> page1 = tiles.get(0).overlays;
        // Indexes into page1 follow the type order asserted above: 0 is the hyperlink, 1 the
        // slideshow, 3 its second button, 6 the image sequence and 7 the web view.
        assertEquals(Uri.parse("http://www.example.com/"), ((HyperlinkOverlay) page1.get(0)).uri);
        assertEquals(Arrays.asList("slide1", "slide2", "slide3"), new ArrayList<String>(((MultiStateOverlay) page1.get(1)).states.keySet()));
        // The second slide button spans 40 by 40 pixels from 220,390, ending at 260,430.
        assertEquals(new Rect(220, 390, 260, 430), page1.get(3).portraitBounds);
        assertEquals(4, ((ImageSequenceOverlay) page1.get(6)).portraitAssets.size());
        assertFile("overlays/web/index.html", ((WebviewOverlay) page1.get(7)).uri);
        List<Overlay> page2 = tiles.get(1).overlays;
        MultiStateOverlay multiState = (MultiStateOverlay) page2.get(0);
        // On page 2 the multi-state overlay's default is its first state.
        assertSame(multiState.states.get("first"), multiState.defaultState);
        assertEquals("state2-image", multiState.states.get("second").portraitChildren.get(0).id);
        for (Asset face : ((PanoramaOverlay) page2.get(3)).portraitAssets)
        {
            // Each panorama face must be a file on disk.
            assertTrue(new File(face.uri.getPath()).isFile());
        }
        assertFile("overlays/media/tone.wav", ((AudioOverlay) page2.get(4)).uri);

        // A PDF page: page numbers start at 1.
        Tile pdfPage = pdf.getPortraitTiles().get(0);
        assertEquals(1, ((PdfAsset) pdfPage.content).pageIndex);
        assertFile("pdf/page.pdf", pdfPage.content.uri);
        // The PDF page's size gives the same 768 width as the raster pages.
        assertEquals(768, pdfPage.content.size.width);
    }

    /**
     * As during a download: the parse waits for each article to be installed, then parses it. The
     * article reports the changes its observers look for (FolioParse, the table of contents, the
     * article view).
     */
    @Test
    public void parseWaitsForArticlesToBeInstalled() throws Exception
    {
        // Read without marking any part installed, so the parse has to wait.
        Folio folio = readFolio(SAMPLE);
        Article overlays = folio.getArticles().get(0);
        ChangeRecorder<Article> changes = new ChangeRecorder<Article>();
        // Subscribed before the parse starts, so every change the parse causes is recorded.
        overlays.getChangedSignal().add(changes);

        FolioParse parse = TestApp.get(OperationFactory.class).createFolioParse(folio, 0);
        // Started on the background executor, so the test thread can install the articles while
        // the parse waits.
        parse.start(TestApp.get(BackgroundExecutor.class));
        // isWaiting finds the parse's own thread in WAITING, blocked on the first article's
        // install.
        TestApp.waitUntil(() -> isWaiting(parse));
        assertFalse(overlays.isArticleManifestLoaded());
        for (Article article : folio.getArticles())
        {
            article.setInstalled(folio.modificationKey, true);
        }
        TestApp.waitUntil(parse::isDone);

        assertEquals(OperationState.COMPLETED, parse.getState());
        assertTrue(folio.getArticles().get(1).isArticleManifestLoaded());
        List<String> names = changes.takeNames();
        // containsAll is used because other properties may be reported too. The recorded list is
        // the failure message.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("isInstalled", "title", "kicker", "tocThumbnail", "isArticleManifestLoaded")));
    }

    /**
     * An article already installed while its download is still ending when the parse reaches it
     * is parsed once that download is removed.
     */
    @Test
    public void parseWaitsForTheDownloadOfAnInstalledArticleToEnd() throws Exception
    {
        Folio folio = readFolio(SAMPLE);
        // All articles are installed up front, so only the pending download can hold the parse.
        for (Article article : folio.getArticles())
        {
            article.setInstalled(folio.modificationKey, true);
        }
        Article overlays = folio.getArticles().get(0);
        // The download is created but never started, and that alone makes the parse wait for the
        // article.
        PartDownload ending = TestApp.get(OperationFactory.class).createPartDownload(overlays);

        FolioParse parse = TestApp.get(OperationFactory.class).createFolioParse(folio, 0);
        parse.start(TestApp.get(BackgroundExecutor.class));
        TestApp.waitUntil(() -> isWaiting(parse));
        assertFalse(overlays.isArticleManifestLoaded());

        // Suspending the download removes it, which lets the parse go on to the article.
        ending.suspend();
        TestApp.waitUntil(parse::isDone);
        assertEquals(OperationState.COMPLETED, parse.getState());
        assertTrue(overlays.isArticleManifestLoaded());
    }

    private static boolean isWaiting(Operation<?> operation)
    {
        // Relies on operation threads being named with the simple class name, @ and the hex hash
        // code, the form of Object.toString. If the naming differs, no thread matches and the wait
        // that uses this never succeeds.
        String name = operation.getClass().getSimpleName() + "@" + Integer.toHexString(operation.hashCode());
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            // Only WAITING counts, so a thread in a timed wait is not matched.
            if (thread.getName().equals(name) && thread.getState() == Thread.State.WAITING)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The parse stops at an article it cannot use: one without its Folio.xml, or one whose
     * orientations are not the folio's.
     */
    @Test
    public void parseFailsOnAnArticleWithoutManifestOrWithOtherOrientations() throws Exception
    {
        // Works on a copy, because the test deletes and rewrites the pdf article's manifest.
        File folio = Reader.copyOfSample(_temp.getRoot());
        Path pdfManifest = new File(folio, "pdf/Folio.xml").toPath();
        // The original bytes are kept so a changed version can be written back below.
        byte[] pdfXml = Files.readAllBytes(pdfManifest);
        Files.delete(pdfManifest);
        FolioParse parse = parse(folio);
        assertEquals(OperationState.FAILED, parse.getState());
        // A missing article manifest fails the parse with a FileNotFoundException.
        assertTrue(parse.getThrowable() instanceof FileNotFoundException);

        // Changing the pdf article's orientation from portrait to always makes it differ from the
        // portrait-only folio, so the parse fails with an IllegalStateException.
        Files.write(pdfManifest, new String(pdfXml, StandardCharsets.UTF_8).replace("orientation=\"portrait\" layout", "orientation=\"always\" layout").getBytes(StandardCharsets.UTF_8));
        parse = parse(folio);
        assertEquals(OperationState.FAILED, parse.getState());
        assertTrue(parse.getThrowable() instanceof IllegalStateException);
    }

    /**
     * The parsed sample, with a manifest part that has no index (an OtherFolioPart), a reading
     * position and a viewed page, written through the DAOs and read back after the object cache
     * forgot it.
     */
    @Test
    public void folioWithItsPartsIsPersistedAndReadBack() throws Exception
    {
        Folio folio = parseSample();
        // A part with no index and an md5 becomes an OtherFolioPart. Adding it leaves the two
        // articles in place.
        ArticleDescriptor shared = new ArticleDescriptor();
        shared.id = "shared";
        shared.section = "main";
        shared.md5 = "0123456789abcdef";
        FolioDescriptor manifest = new FolioDescriptor();
        manifest.id = "sample";
        manifest.articleDescriptors.add(shared);
        assertTrue(folio.updateWith(folio.modificationKey, manifest));
        assertTrue(folio.getPartsMap().get("shared") instanceof OtherFolioPart);
        assertEquals(2, folio.getArticles().size());

        // The scroll position is checked after the reload through its focus index, 1.
        folio.setScrollPosition(new ScrollPosition(0, 1, 1, 1), this, false);
        Article pdf = folio.getArticles().get(1);
        pdf.getPagesViewed().set(0);
        // The bit set is changed in place, and pagesViewedWasModified is called for it before
        // persist.
        pdf.pagesViewedWasModified();
        folio.persist();
        String folioStorageId = folio.getLocalStorageId();
        // Clearing the object cache makes queryForId build new objects from storage.
        Folio.getDao().getObjectCache().clearAll();

        Folio loaded = Folio.getDao().queryForId(folioStorageId);
        assertNotSame(folio, loaded);
        assertEquals("sample", loaded.getId());
        assertEquals("Sample Magazine", loaded.getMagazineTitle());
        assertEquals(folio.getDate(), loaded.getDate());
        assertEquals(SupportedOrientations.PORTRAIT_ONLY, loaded.getSupportedOrientations());
        assertEquals(new Version(2, 0), loaded.getFormatVersion());
        assertEquals(1, loaded.getScrollPosition().getFocusIndex());
        assertTrue(loaded.isCompatible());

        assertEquals(Arrays.asList("main"), new ArrayList<String>(loaded.getSections().keySet()));
        // Three parts: the two articles and the shared part.
        assertEquals(3, loaded.getPartsMap().size());
        assertEquals("0123456789abcdef", ((OtherFolioPart) loaded.getPartsMap().get("shared")).getMd5());
        List<Article> articles = loaded.getArticles();
        assertEquals(Arrays.asList("overlays", "pdf"), Arrays.asList(articles.get(0).getId(), articles.get(1).getId()));
        Article loadedPdf = articles.get(1);
        assertNotSame(pdf, loadedPdf);
        // The reloaded article points back to the reloaded folio, not the original one.
        assertSame(loaded, loadedPdf.getFolio());
        assertEquals("main", loadedPdf.getSection().getName());
        assertEquals(1, loadedPdf.getIndex());
        assertEquals("PDF page", loadedPdf.getTitle());
        // The article's root is the pdf folder inside the sample.
        assertEquals(new File(SAMPLE, "pdf"), loadedPdf.getRoot());
        assertTrue(loadedPdf.isInstalled());
        assertTrue(loadedPdf.getPagesViewed().get(0));
        // Tiles are kept in memory only: the article manifest is parsed again.
        assertFalse(loadedPdf.isArticleManifestLoaded());
    }

    private static void assertFile(String relativePath, Uri uri)
    {
        // The URI must equal the file URI under the sample and must also name an existing file.
        assertEquals(Uri.fromFile(new File(SAMPLE, relativePath)), uri);
        assertTrue(uri + " exists", new File(uri.getPath()).isFile());
    }

    private static List<Class<?>> typesOf(Tile tile)
    {
        List<Class<?>> types = new ArrayList<Class<?>>();
        for (Overlay overlay : tile.overlays)
        {
            // Concrete classes in the tile's overlay order, so a subclass mismatch shows in the
            // comparison.
            types.add(overlay.getClass());
        }
        return types;
    }
}
