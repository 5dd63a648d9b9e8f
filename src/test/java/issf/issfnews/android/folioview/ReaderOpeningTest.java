package issf.issfnews.android.folioview;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import issf.issfnews.android.R;
import issf.issfnews.android.model.Folio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the reader opens a folio by: what it refuses, and where it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderOpeningTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * A folio that supports no orientation, or a folder without a Folio.xml, is not opened: the
     * reader closes (the first with the not-supported message) and is destroyed cleanly, as the
     * system destroys an activity that finishes in onCreate.
     */
    @Test
    public void aFolioThatCannotBeShownIsNotOpened() throws Exception
    {
        final File never = Reader.copyOfSample(_folder.newFolder("never"));
        final File manifest = new File(never, "Folio.xml");
        Files.writeString(manifest.toPath(), Files.readString(manifest.toPath()).replace("orientation=\"portrait\"", "orientation=\"never\""));
        final ActivityController<FolioActivity> unsupported = create(never);
        assertTrue(unsupported.get().isFinishing());
        assertEquals(unsupported.get().getString(R.string.folio_not_supported_text), ShadowToast.getTextOfLatestToast());
        unsupported.destroy();

        final ActivityController<FolioActivity> empty = create(_folder.newFolder("empty"));
        assertTrue(empty.get().isFinishing());
        empty.destroy();
    }

    /**
     * The reading position is saved when the reader pauses, and a folio opened by its id (as the
     * library opens it) starts where it was left, also once the process has forgotten it.
     */
    @Test
    public void theReadingPositionIsKeptForTheNextOpening() throws Exception
    {
        final File folioDir = Reader.copyOfSample(_folder.getRoot());
        final ActivityController<FolioActivity> first = Robolectric.buildActivity(FolioActivity.class,
            Reader.intentFor(folioDir)).setup();
        final FolioActivity reader = first.get();
        final View page = reader.findViewById(R.id.folio_view);
        final Folio folio = reader._viewModel.getCurrentFolio();
        Reader.waitFor(reader, "page 1", () -> Reader.colorAt(page) == Reader.sampleColor("overlays/page1.png"));
        Reader.swipe(reader, 300, 250, 20, 250);
        Reader.waitFor(reader, "the PDF article", () -> folio.getScrollPosition().getFocusIndex() == 1);
        first.pause().stop().destroy();
        Reader.waitFor(reader, "the folio saved", () -> readBack(folio) != null && readBack(folio).getScrollPosition().getFocusIndex() == 1);
        Folio.getDao().getObjectCache().clearAll();

        final Intent byId = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
        byId.putExtra("folioId", folio.getId());
        final FolioActivity again = Robolectric.buildActivity(FolioActivity.class, byId).setup().get();
        final View pageAgain = again.findViewById(R.id.folio_view);
        Reader.waitFor(again, "the PDF page", () -> Reader.colorAt(pageAgain) == Color.WHITE);
        assertEquals(1, again._viewModel.getCurrentFolio().getScrollPosition().getFocusIndex());
    }

    private static Folio readBack(Folio folio)
    {
        try
        {
            Folio.getDao().getObjectCache().clearAll();
            return Folio.getDao().queryForId(folio.getLocalStorageId());
        }
        catch (java.sql.SQLException e)
        {
            throw new AssertionError(e);
        }
    }

    private static ActivityController<FolioActivity> create(File folioDir)
    {
        return Robolectric.buildActivity(FolioActivity.class, Reader.intentFor(folioDir)).create();
    }
}
