/*
 * Tests NavigationController's moves on the sample folio opened by SampleFolioReader, whose two
 * articles are "overlays" with two pages and "pdf". follow routes a link string to the controller
 * by scheme and lets the UI settle, while article and page read focus indices from the folio
 * model, so most assertions check navigation state and a few check scroll offsets. The last test
 * walks the saved positions back through the Back menu item.
 */
package issf.issfnews.android.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import issf.issfnews.android.R;
import issf.issfnews.android.folioview.controller.NavigationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * NavigationController's moves in the open sample folio, and the Back menu item that returns
 * through the saved positions (FolioBackStackManager).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
    /**
     * Both fields are set again before every test, so each test starts on a newly opened folio at
     * article 0, page 0.
     */
    private SampleFolioReader _reader;
    private NavigationController _navigation;

    @Before
    public void openSampleFolio() throws Exception
    {
        _reader = new SampleFolioReader();
        _navigation = _reader.activity._navigationController;
    }

    /**
     * A "goto" scheme goes to handleGoToUri and any other scheme, such as navto, to
     * handleNavToUri; idling afterwards lets the move settle before the caller asserts.
     */
    private void follow(String link)
    {
        final Uri uri = Uri.parse(link);
        if ("goto".equals(uri.getScheme()))
        {
            _navigation.handleGoToUri(uri);
        }
        else
        {
            _navigation.handleNavToUri(uri);
        }
        SampleFolioReader.idle();
    }

    private int article()
    {
        // Index of the article in view: 0 for "overlays", 1 for "pdf".
        return _reader.folio.getScrollPosition().getFocusIndex();
    }

    private int page(int article)
    {
        // Index of the page in view within the given article, read from that article's own scroll
        // position.
        return _reader.article(article).getScrollPosition().getFocusIndex();
    }

    @Test
    public void relativeLinksGoThroughTheArticlesAndStopAtTheEnds()
    {
        // One article's width is the folio's scroll step, so showing article 1 means a horizontal
        // offset equal to this width.
        final int articleWidth = _reader.folioScrollView().getWidth();

        // At article 0, previous stays at 0; later, next at article 1 stays at 1, so neither end
        // wraps round.
        follow("navto://relative/previous");
        assertEquals(0, article());
        follow("navto://relative/next");
        assertEquals(1, article());
        assertEquals("the folio view shows the second article", articleWidth, _reader.folioScrollView().getScrollX());
        follow("navto://relative/next");
        assertEquals(1, article());
        follow("navto://relative/first");
        assertEquals(0, article());
        assertEquals(0, _reader.folioScrollView().getScrollX());
        follow("navto://relative/last");
        assertEquals(1, article());
    }

    @Test
    public void articleLinksGoToAPageWithinTheArticle()
    {
        // One page's height is the article's scroll step; the check on it allows 1 pixel for
        // rounding.
        final int pageHeight = _reader.articleScrollView(0).getHeight();

        follow("navto://pdf");
        assertEquals(1, article());
        follow("navto://overlays#1");
        assertEquals(0, article());
        assertEquals(1, page(0));
        assertEquals("the article view shows its second page", pageHeight, _reader.articleScrollView(0).getScrollY(), 1);
        follow("navto://overlays#7");
        // Page 7 of a two-page article is clamped to the last page, index 1.
        assertEquals("a page past the end is the last page", 1, page(0));
        follow("navto://overlays");
        assertEquals("an article link without a page goes to its start", 0, page(0));
        // An unknown article and a goto into another folio leave the position unchanged; a goto
        // whose folio name matches the open folio, "sample", moves within it.
        follow("navto://nosuch#1");
        follow("goto://other/pdf");
        assertEquals("unknown targets are ignored", 0, article());
        follow("goto://sample/pdf");
        assertEquals("a goto link into this folio moves within it", 1, article());
    }

    @Test
    public void backReturnsThroughTheSavedPositionsLatestFirst()
    {
        follow("navto://overlays#1");
        follow("navto://pdf");
        follow("navto://relative/first");

        // Each pair is {article, page of article 0} after one more Back: first the position before
        // relative/first, then the one before pdf, then the opening one.
        final int[][] expected = {{1, 0}, {0, 1}, {0, 0}};
        for (int[] position : expected)
        {
            assertTrue(_navigation.canGoToPreviousReadingPosition());
            // Back is taken through the menu item, as a reader would take it, rather than by
            // calling the controller.
            shadowOf(_reader.activity).clickMenuItem(R.id.folio_menu_back);
            SampleFolioReader.idle();
            assertEquals(position[0], article());
            assertEquals(position[1], page(0));
        }
        // After three Backs no saved position is left.
        assertFalse(_navigation.canGoToPreviousReadingPosition());
    }
}
