/*
 * Exercises Folio and Article updates made through FolioFactory. Each change must pass the
 * object's modificationKey, and a folio descriptor must carry the folio's id. ChangeRecorder shows
 * which property names each update reports, including derived ones such as canDownload,
 * canPurchase and isCompatible. The manifest tests check three things: indexed descriptors become
 * articles ordered by index and binding, unindexed ones become other parts, and parts that a later
 * manifest leaves out get server version -1, both in memory and after a persist and reload.
 */
package issf.issfnews.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import issf.issfnews.android.TestApp;
import issf.issfnews.android.model.vo.ArticleDescriptor;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.model.vo.SectionDescriptor;
import issf.issfnews.android.utils.ModificationKey;
import issf.issfnews.android.utils.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the library, download and update operations change on a folio, and what it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioChangesTest
{
    @Test
    public void updatesReportTheChangedAndTheCalculatedProperties()
    {
        // A paid folio with format version 1.5 and target viewer version 30.0, which the folio
        // still counts as compatible.
        FolioDescriptor listed = folio("f1");
        listed.isFree = false;
        listed.price = "$1.99";
        listed.formatVersion = new Version(1, 5);
        listed.targetViewerVersion = new Version(30, 0);
        Folio folio = TestApp.get(FolioFactory.class).createFolio(listed);
        ChangeRecorder<Folio> changes = new ChangeRecorder<Folio>();
        folio.getChangedSignal().add(changes);
        // Without an entitlement the folio can be bought but not downloaded.
        assertTrue(folio.canPurchase());
        assertFalse(folio.canDownload());
        // An old format is refused by the download's own check, not counted as a too new folio.
        assertTrue(folio.isCompatible());

        FolioDescriptor entitled = folio("f1");
        entitled.entitlementType = "receipt";
        // updateWith returns true when something changed. The derived properties are reported
        // after the property that changed.
        assertTrue(folio.updateWith(folio.modificationKey, entitled));
        assertEquals(Arrays.asList("entitlementType", "canDownload", "canPurchase"), changes.takeNames());
        // The same descriptor again changes nothing, so updateWith returns false and reports
        // nothing.
        assertFalse(folio.updateWith(folio.modificationKey, entitled));
        assertEquals(Collections.emptyList(), changes.takeNames());

        FolioDescriptor newer = folio("f1");
        // Raising the target viewer version from 30.0 to 33.0 makes the folio incompatible, so
        // isCompatible is reported along with it.
        newer.targetViewerVersion = new Version(33, 0);
        folio.updateWith(folio.modificationKey, newer);
        assertEquals(Arrays.asList("targetViewerVersion", "isCompatible"), changes.takeNames());
        assertFalse(folio.isCompatible());

        // setViewable also needs the key, and it reports only isViewable.
        folio.setViewable(folio.modificationKey, true);
        assertEquals(Arrays.asList("isViewable"), changes.takeNames());
    }

    @Test
    public void changesWithAnotherKeyOrForAnotherFolioAreRefused()
    {
        Folio folio = TestApp.get(FolioFactory.class).createFolio(folio("f1"));
        FolioDescriptor manifest = folio("f1");
        // One article is added so the article-level calls below have a target.
        manifest.articleDescriptors.add(article("a", 0, null));
        folio.updateWith(folio.modificationKey, manifest);
        ChangeRecorder<Folio> changes = new ChangeRecorder<Folio>();
        // The recorder is added after setup, so only the refused calls below could report
        // anything.
        folio.getChangedSignal().add(changes);

        FolioDescriptor free = folio("f1");
        free.isFree = true;
        FolioDescriptor other = folio("f2");
        other.isFree = true;
        ArticleDescriptor titled = article("a", 0, null);
        titled.title = "Title";
        Article article = folio.getArticles().get(0);
        // Each call passes either a fresh ModificationKey or a descriptor for another folio id,
        // and must throw IllegalArgumentException. The AssertionError from fail() is not caught,
        // so a call that returns fails the test.
        for (Runnable change : Arrays.<Runnable>asList(
                () -> folio.updateWith(new ModificationKey(), free),
                () -> folio.updateWith(folio.modificationKey, other),
                () -> folio.setViewable(new ModificationKey(), true),
                () -> article.updateWith(new ModificationKey(), titled),
                () -> article.setInstalled(new ModificationKey(), true)))
        {
            try
            {
                change.run();
                fail();
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        // Nothing carried by a refused call was applied, and nothing was reported.
        assertFalse(folio.isFree());
        assertFalse(folio.isViewable());
        assertNull(article.getTitle());
        assertFalse(article.isInstalled());
        assertEquals(Collections.emptyList(), changes.takeNames());
    }

    /**
     * A manifest brings sections and parts: indexed parts are articles (in reading order, from the
     * right for right binding), others are other parts. A later manifest updates the known parts,
     * adds new ones and marks the ones it no longer lists for deletion.
     */
    @Test
    public void manifestsCreateUpdateAndDropParts()
    {
        FolioDescriptor listed = folio("f1");
        listed.isRightBinding = true;
        Folio folio = TestApp.get(FolioFactory.class).createFolio(listed);
        FolioDescriptor manifest = folio("f1");
        SectionDescriptor section = new SectionDescriptor();
        section.name = "s1";
        section.serverVersion = 1;
        manifest.sectionDescriptors.add(section);
        // a is at index 0, b at index 1, and shared has no index.
        manifest.articleDescriptors.addAll(Arrays.asList(article("a", 0, "s1"), article("b", 1, "s1"), article("shared", null, "s1")));
        assertTrue(folio.updateWith(folio.modificationKey, manifest));

        // With right binding the articles read from the right, so the higher index comes first.
        assertEquals(Arrays.asList("b", "a"), ids(folio.getArticles()));
        FolioPart<?> shared = folio.getPartsMap().get("shared");
        assertTrue(shared instanceof OtherFolioPart);
        assertSame(folio.getSections().get("s1"), shared.getSection());
        // The section holds all three parts: both articles and the other part.
        assertEquals(3, folio.getSections().get("s1").getPartsMap().size());

        Article a = (Article) folio.getPartsMap().get("a");
        // Installed at version 1, so server version 2 below makes an update available.
        a.setInstalledVersion(folio.modificationKey, 1);
        a.setInstalled(folio.modificationKey, true);
        ArticleDescriptor newerA = article("a", 0, "s1");
        newerA.serverVersion = 2;
        FolioDescriptor update = folio("f1");
        // The update lists a at version 2 and a new article c at index 2, and leaves out b and
        // shared.
        update.articleDescriptors.addAll(Arrays.asList(newerA, article("c", 2, "s1")));
        assertTrue(folio.updateWith(folio.modificationKey, update));

        assertTrue(a.canUpdate());
        // c has the highest index, so it comes first under right binding.
        assertEquals(Arrays.asList("c", "b", "a"), ids(folio.getArticles()));
        // Parts that are no longer listed keep their objects but get server version -1, the mark
        // for deletion.
        assertEquals(-1, folio.getPartsMap().get("b").getCurrentServerVersion());
        assertEquals(-1, shared.getCurrentServerVersion());
    }

    @Test
    public void aDroppedPartIsStoredAsMarkedForDeletion() throws Exception
    {
        Folio folio = TestApp.get(FolioFactory.class).createFolio(folio("f1"));
        FolioDescriptor manifest = folio("f1");
        manifest.articleDescriptors.addAll(Arrays.asList(article("a", 0, null), article("b", 1, null)));
        folio.updateWith(folio.modificationKey, manifest);
        // Persisted once with both parts, so the update below changes stored state.
        folio.persist();

        FolioDescriptor update = folio("f1");
        update.articleDescriptors.add(article("a", 0, null));
        assertTrue(folio.updateWith(folio.modificationKey, update));
        folio.persist();
        // Clearing the DAO's object cache makes the query build a new folio from storage instead
        // of returning the cached one.
        Folio.getDao().getObjectCache().clearAll();

        Folio loaded = Folio.getDao().queryForId(folio.getLocalStorageId());
        // b, left out of the update, reloads with -1, while a keeps version 1.
        assertEquals(-1, loaded.getPartsMap().get("b").getCurrentServerVersion());
        assertEquals(1, loaded.getPartsMap().get("a").getCurrentServerVersion());
    }

    @Test
    public void manifestsThatMoveArticlesOrFlipTheBindingReorderThem()
    {
        Folio folio = TestApp.get(FolioFactory.class).createFolio(folio("f1"));
        FolioDescriptor manifest = folio("f1");
        manifest.isRightBinding = false;
        manifest.articleDescriptors.addAll(Arrays.asList(article("a", 0, null), article("b", 1, null)));
        folio.updateWith(folio.modificationKey, manifest);
        assertEquals(Arrays.asList("a", "b"), ids(folio.getArticles()));

        FolioDescriptor moved = folio("f1");
        moved.isRightBinding = false;
        // With left binding, swapping the indexes swaps the order.
        moved.articleDescriptors.addAll(Arrays.asList(article("a", 1, null), article("b", 0, null)));
        assertTrue(folio.updateWith(folio.modificationKey, moved));
        assertEquals(Arrays.asList("b", "a"), ids(folio.getArticles()));

        moved.isRightBinding = true;
        // The same descriptor with right binding reverses the order again and counts as a change.
        assertTrue(folio.updateWith(folio.modificationKey, moved));
        assertEquals(Arrays.asList("a", "b"), ids(folio.getArticles()));
    }

    private static FolioDescriptor folio(String id)
    {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = id;
        return descriptor;
    }

    private static ArticleDescriptor article(String id, Integer index, String section)
    {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.id = id;
        descriptor.index = index;
        descriptor.section = section;
        // Every article starts at server version 1. A null index makes it a part other than an
        // article.
        descriptor.serverVersion = 1;
        return descriptor;
    }

    /**
     * The ids in list order, used to compare orderings.
     */
    private static List<String> ids(List<Article> articles)
    {
        List<String> ids = new ArrayList<String>();
        for (Article article : articles)
        {
            ids.add(article.getId());
        }
        return ids;
    }
}
