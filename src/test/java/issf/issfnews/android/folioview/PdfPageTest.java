/*
 * Renders the first portrait tile of the sample folio's second article through the reader's own
 * renderer factory at half scale and checks the bitmap's size, its white paper and its dark text.
 * It also checks that the reader's PDF library opens no non-PDF file. Both tests get their
 * renderer from halfSizePageRenderer, which needs a SampleFolioReader whose articles are already
 * parsed.
 */
package issf.issfnews.android.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import issf.issfnews.android.content.AbstractRenderer;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.content.delegates.IContentLifecycle;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.PdfAsset;
import issf.issfnews.android.foliomodel.ScalingBehavior;
import issf.issfnews.android.image.RefCountedBitmap;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.pdf.PdfDocument;
import issf.issfnews.android.pdf.PdfLibrary;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sample's PDF page (stubs/data/folios/sample/pdf/page.pdf: one 768x1024 page with "Sample
 * PDF page" in 40 pt black type, its baseline 560 pt from the bottom at x 120) rendered through
 * the reader's renderer, PDF library and document.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfPageTest
{
    @Test
    public void thePdfPageRendersAtItsSizeWithItsText() throws Exception
    {
        final SampleFolioReader reader = new SampleFolioReader();
        // renderAsync returns a future, and get waits at most 60 seconds for the rendered page
        // before it fails with a timeout.
        final RefCountedBitmap page = halfSizePageRenderer(reader).renderAsync(null).get(60, TimeUnit.SECONDS);
        final Bitmap bitmap = page.getBitmap();
        // The 768x1024 page at a scaling factor of 0.5 in each direction gives 384x512 pixels.
        assertEquals(384, bitmap.getWidth());
        assertEquals(512, bitmap.getHeight());
        assertEquals("the page is white", Color.WHITE, bitmap.getPixel(10, 10));
        int dark = 0;
        // The baseline sits 1024 - 560 = 464 pt from the top, which is 232 px at half size. Rows
        // 212 to 234 therefore span the glyphs of the 40 pt type above it, and the text's left
        // edge at x 120 pt becomes column 60.
        for (int y = 212; y < 235; ++y)
        {
            for (int x = 60; x < 200; ++x)
            {
                // Black type has a red channel near 0 and the white page has 255, so a red value
                // under 100 counts a pixel as ink.
                dark += (Color.red(bitmap.getPixel(x, y)) < 100) ? 1 : 0;
            }
        }
        // The window holds 23 x 140 = 3220 pixels, and more than 200 of them must be ink.
        assertTrue("the text is drawn where the page has it: " + dark, dark > 200);

        // The renderer's bitmap is reference counted, so the test gives its reference back once it
        // is done reading pixels.
        page.release();

        final PdfLibrary library = reader.activity._pdfManager.getPdfLibrary();
        final PdfDocument notPdf = library.newPdfDocument(
            new File(Reader.SAMPLE, "pdf/thumb.png").getAbsolutePath());
        assertFalse("a file that is not a PDF does not open", notPdf.isOpened());
        // The document is handed back to the library even though it never opened.
        library.releasePdfDocument(notPdf);
    }

    @Test
    public void anOverlayPageWithoutAWindowSizeRendersFromItsCorner() throws Exception
    {
        final AbstractRenderer renderer = halfSizePageRenderer(new SampleFolioReader());
        renderer.setScalingBehavior(ScalingBehavior.ISOMORPHIC);
        // An isomorphic scaling with a zero window size still yields the 384-pixel half-size
        // width.
        renderer.setWindowSize(new Dimension(0, 0));

        final RefCountedBitmap page = renderer.renderAsync(null).get(60, TimeUnit.SECONDS);
        assertEquals(384, page.getBitmap().getWidth());
        page.release();
    }

    /**
     * A renderer of the sample's PDF page at half its size, in view.
     */
    private static AbstractRenderer halfSizePageRenderer(SampleFolioReader reader)
    {
        final Article article = reader.article(1);
        // The cast holds only while that tile's content is a PdfAsset, otherwise it throws
        // ClassCastException.
        final PdfAsset asset = (PdfAsset) article.getPortraitTiles().get(0).content;
        final AbstractRenderer renderer = reader.activity._rendererFactory.rendererForAsset(article, asset);
        renderer.setScalingFactor(0.5f, 0.5f);
        renderer.setLoadPriority(new LoadPriority(LoadPriority.ContentType.TILE_FOREGROUND,
            IContentLifecycle.LifecycleState.IN_VIEW, 0));
        return renderer;
    }
}
