/*
 * Checks that the external-storage folder browser lists a copied sample folio inside a "magazines"
 * folder, marks its row green, and that clicking that row starts FolioActivity with the copied
 * folder as its current folio. The started intent is taken from the browser's shadow and used to
 * build the reader, so the whole path from the listing to the reader's model is covered.
 */
package issf.issfnews.android.folioview;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import issf.issfnews.android.R;
import issf.issfnews.android.placeholder.SdcardBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderFolioTest
{
    /**
     * The folder browser lists the folders of the external storage; a folder without a
     * Folio.xml is entered, one holding a Folio.xml is marked and opens in the reader.
     */
    @Test
    public void opensAFolioFromAFolder() throws Exception
    {
        final File magazines = new File(Environment.getExternalStorageDirectory(), "magazines");
        // "other" has no Folio.xml, so the listing holds a plain folder beside the folio folder.
        new File(magazines, "other").mkdirs();
        // The returned folder is the one whose absolute path the reader must report at the end.
        final File folioDir = Reader.copyOfSample(magazines);

        final SdcardBrowserActivity browser = Robolectric.setupActivity(SdcardBrowserActivity.class);
        final ListView list = Reader.find(browser.getWindow().getDecorView(), ListView.class).get(0);
        // Clicking row 0 enters the first listed folder, which here must be "magazines", the only
        // folder the test creates at the storage root.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The new listing may not be in place right after the click, so the test polls until
        // exactly two rows show, the folio folder at position 1.
        Reader.waitFor(browser, "the folders in magazines", () -> list.getChildCount() == 2);
        final TextView row = (TextView) list.getChildAt(1);
        assertEquals("sample", row.getText().toString());
        // The cast to ColorDrawable fails if the row's background is any other drawable.
        assertEquals(Color.GREEN, ((ColorDrawable) row.getBackground()).getColor());

        Reader.screenshot(browser, "j14-browser");
        list.performItemClick(row, 1, list.getItemIdAtPosition(1));
        // The click does not open the reader inside this activity; it only starts an intent, which
        // is captured here and replayed below.
        final Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());

        final FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        final View page = reader.findViewById(R.id.folio_view);
        // The page counts as shown once the color sampled from the view equals the one sampled
        // from the sample's first page image.
        Reader.waitFor(reader, "the folio's first page", () -> Reader.colorAt(page) == Reader.sampleColor("overlays/page1.png"));
        assertEquals(folioDir.getAbsolutePath(), reader._viewModel.getCurrentFolio().getRoot().getAbsolutePath());
    }
}
