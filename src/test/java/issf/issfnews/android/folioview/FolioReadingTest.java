/*
 * Drives FolioActivity over a fresh copy of the sample folio with swipes, taps, menu items and
 * navigation URIs, waiting on each result by polling the page's sampled color or the folio model's
 * focus indices through Reader.waitFor. The second test first edits Folio.xml to add an HTML
 * article, then plays the web engine's part by calling onPageFinished itself.
 */
package issf.issfnews.android.folioview;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import issf.issfnews.android.R;
import issf.issfnews.android.content.HtmlAssetView;
import issf.issfnews.android.folioview.toc.TocListView;
import issf.issfnews.android.folioview.view.FolioDrawerLayout;
import issf.issfnews.android.model.Folio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolioReadingTest
{
    /**
     * Each test gets its own root for the copied sample, so the manifest edits in anHtmlPageShows
     * never reach readsTheSampleFolio.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * The sample folio opens from its folder; its raster pages and its PDF page show; a swipe
     * up turns the page, a swipe left goes to the next article; a tap shows the HUD, whose table
     * of contents leads back to the first article; the folio's orientation is requested.
     */
    @Test
    public void readsTheSampleFolio() throws Exception
    {
        final FolioActivity activity = Reader.openFolder(Reader.copyOfSample(_folder.getRoot()));
        final View page = activity.findViewById(R.id.folio_view);
        // Expected colors are sampled from the sample's own page images, so the checks follow
        // those images.
        final int page1 = Reader.sampleColor("overlays/page1.png");
        final int page2 = Reader.sampleColor("overlays/page2.png");

        Reader.waitFor(activity, "page 1", () -> Reader.colorAt(page) == page1);
        // SENSOR_PORTRAIT keeps the folio in portrait while still letting the sensor pick between
        // the two portrait ways up.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        Reader.screenshot(activity, "j8-page1");

        // A vertical swipe, from y 400 up to y 100 at x 160, turns the page within the current
        // article.
        Reader.swipe(activity, 160, 400, 160, 100);
        final Folio folio = activity._viewModel.getCurrentFolio();
        // The color shows that page 2 is drawn; focus index 1 on article 0 shows that the
        // article's saved reading position moved with it.
        Reader.waitFor(activity, "page 2, the article's reading position following it", () -> (Reader.colorAt(page) == page2)
            && (folio.getArticles().get(0).getScrollPosition().getFocusIndex() == 1));
        Reader.screenshot(activity, "j8-page2");

        // A horizontal swipe, from x 300 to x 20, moves to the next article, the PDF one, so the
        // folio's focus index becomes 1.
        Reader.swipe(activity, 300, 250, 20, 250);
        // A white page alone could be a blank page, so the screenshot is also checked for dark
        // text pixels.
        Reader.waitFor(activity, "the PDF page", () -> (Reader.colorAt(page) == Color.WHITE)
            && (folio.getScrollPosition().getFocusIndex() == 1));
        final Bitmap pdf = Reader.screenshot(activity, "j8-pdf");
        assertTrue("the PDF page's text is drawn", hasDarkPixel(pdf));

        Reader.tap(activity, 160, 300);
        assertTrue(activity.getActionBar().isShowing());
        // The table of contents is opened through the menu item the HUD's action bar offers.
        shadowOf(activity).clickMenuItem(R.id.folio_menu_toc);
        // The drawer is found as the folio view's parent, so this cast depends on that layout
        // nesting.
        final FolioDrawerLayout drawer = (FolioDrawerLayout) activity.findViewById(R.id.folio_view).getParent();
        Reader.waitFor(activity, "the table of contents", () -> drawer.isDrawerOpen(Gravity.LEFT));
        Reader.screenshot(activity, "j8-toc");
        final TocListView toc = activity.findViewById(R.id.toc_list_view);
        toc.performItemClick(toc.getChildAt(0), 0, toc.getItemIdAtPosition(0));
        // Choosing the first entry must close the drawer, draw page 1 again and set the folio's
        // focus back to 0; all three are checked together.
        Reader.waitFor(activity, "the first article", () -> !drawer.isDrawerVisible(Gravity.LEFT)
            && (Reader.colorAt(page) == page1) && (folio.getScrollPosition().getFocusIndex() == 0));
        assertFalse(activity.isFinishing());
    }

    /**
     * An HTML page (a copy of the sample with a third article, one web page) loads when its article
     * comes into view, and shows once loaded with the bridge scripts in. The host's web view
     * loads nothing, so the test reports the page loaded as the engine would.
     */
    @Test
    public void anHtmlPageShows() throws Exception
    {
        final File folioDir = Reader.copyOfSample(_folder.getRoot());
        final File manifest = new File(folioDir, "Folio.xml");
        // The edit needs the literal "</contentStacks>" in the sample manifest; without it nothing
        // is added and the later wait for the HTML article never succeeds.
        Files.writeString(manifest.toPath(), Files.readString(manifest.toPath()).replace("</contentStacks>",
            "<contentStack id=\"html\" subfolio=\"html\" section=\"main\"/></contentStacks>"));
        final File html = new File(folioDir, "html");
        html.mkdirs();
        Files.writeString(new File(html, "index.html").toPath(), "<html><body>HTML page</body></html>");
        // The subfolio's own manifest holds one portrait asset with a single web rendition,
        // index.html, sized 768x1024.
        Files.writeString(new File(html, "Folio.xml").toPath(), "<contentStack id=\"html\" formatVersion=\"2.0\""
            + " orientation=\"portrait\" layout=\"vertical\" targetDimensions=\"1024x768\"><assets orientation=\"portrait\">"
            + "<asset><rendition role=\"content\" type=\"web\" source=\"index.html\" width=\"768\" height=\"1024\"/></asset>"
            + "</assets></contentStack>");

        final FolioActivity activity = Reader.openFolder(folioDir);
        final Folio folio = activity._viewModel.getCurrentFolio();
        // The jump to the HTML article is issued only once the first article's manifest has
        // loaded.
        Reader.waitFor(activity, "the first article", () -> folio.getArticles().get(0).isArticleManifestLoaded());
        // "html" is the contentStack id added to the folio manifest above.
        activity._navigationController.handleNavToUri(Uri.parse("navto://html"));
        final View page = activity.findViewById(R.id.folio_view);
        // Both checks are needed: the HtmlAssetView can appear before it has been asked to load
        // anything.
        Reader.waitFor(activity, "the HTML article", () -> !Reader.find(page, HtmlAssetView.class).isEmpty()
            && shadowOf(Reader.find(page, HtmlAssetView.class).get(0)).getLastLoadedUrl() != null);
        final HtmlAssetView web = Reader.find(page, HtmlAssetView.class).get(0);
        final String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(Uri.fromFile(new File(html, "index.html")).toString(), url);
        // Until its page reports loaded, the view stays invisible.
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Reporting the page finished must inject the bridge scripts, which contain
        // openInNewWindow, and then make the view visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("openInNewWindow"));
        Reader.waitFor(activity, "the HTML page shown", () -> web.getVisibility() == View.VISIBLE);
    }

    /**
     * Visits every second pixel in each direction and returns true at the first whose red channel
     * is below 64; only red is read, so a pure green or blue pixel also counts. On a 320x480
     * bitmap that is 160 x 240 = 38400 pixels at most; an empty bitmap gives false.
     */
    private static boolean hasDarkPixel(Bitmap bitmap)
    {
        for (int y = 0; y < bitmap.getHeight(); y += 2)
        {
            for (int x = 0; x < bitmap.getWidth(); x += 2)
            {
                if (Color.red(bitmap.getPixel(x, y)) < 64)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
