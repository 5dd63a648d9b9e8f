/*
 * Feeds XML strings through FolioXmlReader, taken from the app graph, and checks what it rejects
 * and how it lays out pages. The first test expects FolioReaderException for each malformed
 * article or folio document, and calls fail with the offending XML if one is accepted. The second
 * reads a horizontal landscape article made of two paginated PDF pages and a web page. It checks
 * tile bounds, PDF page indexes, asset URIs resolved against ROOT, and which tile each overlay
 * lands on.
 */
package issf.issfnews.android.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.net.Uri;

import issf.issfnews.android.TestApp;
import issf.issfnews.android.foliomodel.HtmlAsset;
import issf.issfnews.android.foliomodel.HyperlinkOverlay;
import issf.issfnews.android.foliomodel.LayoutType;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.Tile;
import issf.issfnews.android.model.vo.ArticleDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest
{
    /**
     * Base directory that asset sources resolve against, as the doc.pdf URI check shows.
     */
    private static final File ROOT = new File("/folio/article");
    /**
     * An opening tag with every attribute an article needs; the cases built on it each break one
     * later part.
     */
    private static final String STACK = "<contentStack id=\"a\" formatVersion=\"2.0\" orientation=\"portrait\">";
    /**
     * One raster content page, 768 wide and 1024 high.
     */
    private static final String PAGE = "<asset><rendition role=\"content\" type=\"raster\" source=\"p.png\" width=\"768\" height=\"1024\"/></asset>";

    @Test
    public void malformedOrIncompleteFolioXmlIsRejected()
    {
        FolioXmlReader reader = TestApp.get(FolioXmlReader.class);
        // In order: unclosed tags, no formatVersion, a folio root, an unknown orientation, a
        // rendition without source, a non-numeric width, only a thumbnail and no content page, and
        // a button action of an unknown kind.
        String[] articles = {
            STACK + "<assets orientation=\"portrait\">" + PAGE,
            "<contentStack id=\"a\" orientation=\"portrait\"><assets>" + PAGE + "</assets></contentStack>",
            "<folio id=\"a\" formatVersion=\"2.0\" orientation=\"portrait\"/>",
            "<contentStack id=\"a\" formatVersion=\"2.0\" orientation=\"sideways\"/>",
            STACK + "<assets><asset><rendition role=\"content\" type=\"raster\" width=\"768\" height=\"1024\"/></asset></assets></contentStack>",
            STACK + "<assets><asset><rendition role=\"content\" type=\"raster\" source=\"p.png\" width=\"wide\" height=\"1024\"/></asset></assets></contentStack>",
            STACK + "<assets><asset><rendition role=\"thumbnail\" type=\"raster\" source=\"t.png\" width=\"96\" height=\"128\"/></asset></assets></contentStack>",
            STACK + "<assets>" + PAGE + "</assets><overlays><overlay type=\"button\" id=\"b\"><bounds x=\"0\" y=\"0\" width=\"9\" height=\"9\"/>"
                    + "<bindings><onEvent type=\"click\"><explode/></onEvent></bindings></overlay></overlays></contentStack>"
        };
        for (String article : articles)
        {
            try
            {
                reader.readArticleFolioXml(stream(article), ROOT, false);
                // Reaching fail means the reader accepted the XML, which becomes the failure
                // message.
                fail(article);
            }
            catch (FolioReaderException expected)
            {
            }
        }

        // Folio cases: no id, a content stack entry with only an id, and a date that does not
        // parse.
        String[] folios = {
            "<folio formatVersion=\"2.0\" orientation=\"portrait\"/>",
            "<folio id=\"f\" formatVersion=\"2.0\" orientation=\"portrait\"><contentStacks><contentStack id=\"a\"/></contentStacks></folio>",
            "<folio id=\"f\" formatVersion=\"2.0\" orientation=\"portrait\"><metadata><date>yesterday</date></metadata></folio>"
        };
        for (String folio : folios)
        {
            try
            {
                // Top-level documents take the root as a file Uri rather than a File.
                reader.readTopLevelFolioXml(stream(folio), Uri.fromFile(ROOT));
                fail(folio);
            }
            catch (FolioReaderException expected)
            {
            }
        }
    }

    /**
     * Horizontal pages of a right-bound folio run from the right; a paginated PDF gives its pages
     * in order; overlays go to the page under their corner, and those of unknown types are left out.
     */
    @Test
    public void horizontalRightBoundPagesOfOnePdf() throws Exception
    {
        String pdfPage = "<asset><rendition role=\"content\" type=\"pdf\" source=\"doc.pdf\" width=\"1024\" height=\"768\" paginated=\"true\"/></asset>";
        ArticleDescriptor article = TestApp.get(FolioXmlReader.class).readArticleFolioXml(stream(
                "<contentStack id=\"h\" formatVersion=\"2.0\" orientation=\"landscape\" layout=\"horizontal\"><assets orientation=\"landscape\">"
                + pdfPage + pdfPage + "<asset><rendition role=\"content\" type=\"web\" source=\"end.html\" width=\"1024\" height=\"768\"/></asset></assets>"
                + "<overlays><overlay type=\"hyperlink\" id=\"l\" url=\"navto://other\"><bounds orientation=\"landscape\" x=\"10\" y=\"10\" width=\"50\" height=\"20\"/></overlay>"
                + "<overlay type=\"hologram\" id=\"m\"><bounds orientation=\"landscape\" x=\"10\" y=\"10\" width=\"5\" height=\"5\"/></overlay></overlays></contentStack>"),
                ROOT, true);

        assertEquals(LayoutType.HORIZONTAL, article.landscapeLayoutPolicy);
        // Only landscape assets were given, so there are no portrait tiles.
        assertNull(article.portraitTiles);
        List<Tile> tiles = article.landscapeTiles;
        // Each page is 1024 wide and right-bound order runs from the right: the first page spans x
        // 2048 to 3072, and the third, the web page, spans 0 to 1024.
        assertEquals(new Rect(2048, 0, 3072, 768), tiles.get(0).bounds);
        assertEquals(new Rect(0, 0, 1024, 768), tiles.get(2).bounds);
        // The two renditions of the same PDF become pages 1 and 2 in document order.
        assertEquals(1, ((PdfAsset) tiles.get(0).content).pageIndex);
        assertEquals(2, ((PdfAsset) tiles.get(1).content).pageIndex);
        assertEquals(Uri.fromFile(new File(ROOT, "doc.pdf")), tiles.get(1).content.uri);
        assertTrue(tiles.get(2).content instanceof HtmlAsset);
        // The hyperlink's corner at 10,10 lies within x 0 to 1024, so it goes to tile 2. The
        // hologram, an unknown type, appears on no tile.
        assertEquals(1, tiles.get(2).overlays.size());
        assertEquals(Uri.parse("navto://other"), ((HyperlinkOverlay) tiles.get(2).overlays.get(0)).uri);
        assertTrue(tiles.get(0).overlays.isEmpty() && tiles.get(1).overlays.isEmpty());
    }

    private static InputStream stream(String xml)
    {
        // Encodes as UTF-8 so the reader gets the exact characters of the string.
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
