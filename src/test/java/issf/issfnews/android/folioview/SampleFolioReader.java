package issf.issfnews.android.folioview;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.folioview.view.ScrollView2D;
import issf.issfnews.android.model.Article;
import issf.issfnews.android.model.Folio;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The reader opened on the sample folio (stubs/data/folios/sample) as a folder, the way
 * FolioOpenController.openFolio(File) starts it: two vertical articles, "overlays" (2 pages) and
 * "pdf" (1 page).
 */
final class SampleFolioReader
{
    final FolioActivity activity;
    final Folio folio;

    SampleFolioReader() throws InterruptedException
    {
        final Intent intent = new Intent(MainApplication.getAppContext(), FolioActivity.class);
        intent.putExtra("folio_dir", Uri.fromFile(Reader.SAMPLE.getAbsoluteFile()));
        activity = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        folio = activity._viewModel.getCurrentFolio();
        // The articles are parsed on a background thread.
        for (int i = 0; (i < 3000) && !allParsed(); ++i)
        {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("the sample's articles are parsed", allParsed());
        idle();
    }

    /** Runs the main looper, animations included. */
    static void idle()
    {
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    Article article(int index)
    {
        return folio.getArticles().get(index);
    }

    /** The folio's scroll view: one article per chunk, side by side. */
    ScrollView2D folioScrollView()
    {
        return (ScrollView2D) ((ViewGroup) activity.findViewById(R.id.folio_view)).getChildAt(0);
    }

    /** The scroll view of the article at the given index: its pages one under the other. */
    ScrollView2D articleScrollView(int index)
    {
        final View articleView = folioScrollView().findViewById(index);
        return (ScrollView2D) ((ViewGroup) articleView).getChildAt(0);
    }

    private boolean allParsed()
    {
        for (Article article : folio.getArticles())
        {
            if (!article.isArticleManifestLoaded())
            {
                return false;
            }
        }
        return true;
    }
}
