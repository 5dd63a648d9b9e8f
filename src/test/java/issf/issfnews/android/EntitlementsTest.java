/*
 * Robolectric tests that a signed-in reader's entitled folio becomes downloadable, run against a
 * stub server started for each test. Each test launches the library and polls until the cover
 * texts equal an expected list and AppDriver.idle reports the activity idle, then signs in and
 * checks the folio kept under "sample-paid" in the library model. Two tests sign in through the
 * activity and sign out through the model; the third signs in on the model alone and looks the
 * folio up by product with a GetFolioInfo run on the app's BackgroundExecutor.
 */
package issf.issfnews.android;

import issf.issfnews.android.library.operation.GetFolioInfo;
import issf.issfnews.android.library.operation.OperationFactory;
import issf.issfnews.android.library.operation.OperationState;
import issf.issfnews.android.model.Folio;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appstore.AppStore;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A signed-in user's entitled folios become downloadable. The server's user reader is
 * entitled to the paid folio's product.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementsTest
{
    /**
     * Compared with equals, so the order counts: in ENTITLED the paid Issue 2 comes before the
     * free Issue 1.
     */
    private static final List<String> FREE_ONLY = Collections.singletonList("Issue 1 | Jan 1, 2015 | [Download]");
    private static final List<String> ENTITLED = Arrays.asList(
        "Issue 2 | Feb 1, 2015 | [Download]",
        "Issue 1 | Jan 1, 2015 | [Download]");

    private StubServer _server;

    @Before
    public void setUp() throws Exception
    {
        // Kept so the first test can hand it to PurchaseTest.offerThePaidFolio.
        _server = StubServer.start();
        AppDriver.setNetwork("wifi");
    }

    @After
    public void tearDown()
    {
        // Reset before the server stops, so store state from one test does not carry into the
        // next.
        AppStore.reset();
        StubServer.stop();
    }

    @Test
    public void signedInReadersEntitledFolioShowsDownloadInPlaceOfItsPriceUntilSignOut() throws Exception
    {
        // With the paid folio on offer the covers before sign-in are PurchaseTest.FOR_SALE, and
        // after sign-in both read [Download].
        PurchaseTest.offerThePaidFolio(_server);
        final LibraryActivity activity = launch(PurchaseTest.FOR_SALE);

        activity.signIn("reader", "reader-pass");
        assertTrue(AppDriver.waitUntil(() -> ENTITLED.equals(AppDriver.coverTexts(activity)) && AppDriver.idle(activity), 20000));
        // The entitlement type is read only once the activity is idle, so the update that brought
        // it has been applied.
        assertEquals("integrator", paidFolio(activity).getEntitlementType());

        // Sign-out goes through the model; the covers must return to the for-sale list.
        activity._libraryModel.signOut();
        assertTrue(AppDriver.waitUntil(() -> PurchaseTest.FOR_SALE.equals(AppDriver.coverTexts(activity)) && AppDriver.idle(activity), 20000));
    }

    @Test
    public void entitledFolioWhoseProductTheStoreDoesNotSellShowsOnlyWhileEntitled() throws Exception
    {
        final LibraryActivity activity = launch(FREE_ONLY);

        activity.signIn("reader", "reader-pass");
        assertTrue(AppDriver.waitUntil(() -> ENTITLED.equals(AppDriver.coverTexts(activity)) && AppDriver.idle(activity), 20000));
        // The store does not sell this product, so the folio shows with an empty price and only
        // because of the entitlement.
        assertEquals("", paidFolio(activity).getPrice());

        activity._libraryModel.signOut();
        // After sign-out the paid folio's cover goes away entirely, leaving FREE_ONLY.
        assertTrue(AppDriver.waitUntil(() -> FREE_ONLY.equals(AppDriver.coverTexts(activity)) && AppDriver.idle(activity), 20000));
    }

    @Test
    public void folioInfoByProductIdBringsTheSignedInUsersEntitlement() throws Exception
    {
        final LibraryActivity activity = launch(FREE_ONLY);
        // As the JavaScript API's sign-in and folio-info transactions do: the model signs in
        // without a library update, then one folio is looked up by its product.
        activity._libraryModel.signIn("reader", "reader-pass");
        // No library update follows this sign-in, so the entitlement type is still the empty
        // string here.
        assertTrue(AppDriver.waitUntil(() -> activity._libraryModel.isSignedIn() && AppDriver.idle(activity), 20000));
        assertEquals("", paidFolio(activity).getEntitlementType());

        // The null first argument leaves the lookup to the product id "issf.sample.paid" alone.
        final GetFolioInfo info = TestApp.get(OperationFactory.class).createGetFolioInfo(null, "issf.sample.paid", activity._libraryModel);
        info.start(TestApp.get(BackgroundExecutor.class));
        assertTrue(AppDriver.waitUntil(() -> info.getState() == OperationState.COMPLETED, 20000));
        // assertSame: the lookup fills in the model's existing Folio rather than a copy, which is
        // why paidFolio sees the entitlement.
        assertSame(paidFolio(activity), info.getFolio());
        assertEquals("integrator", paidFolio(activity).getEntitlementType());
        assertTrue(info.getFolio().canDownload());
    }

    /**
     * Cast to LibraryActivity because the tests use its signIn and _libraryModel.
     */
    private static LibraryActivity launch(List<String> covers) throws Exception
    {
        final LibraryActivity activity = (LibraryActivity) AppDriver.launch();
        assertTrue(AppDriver.waitUntil(() -> covers.equals(AppDriver.coverTexts(activity)) && AppDriver.idle(activity), 20000));
        return activity;
    }

    private static Folio paidFolio(LibraryActivity activity)
    {
        return activity._libraryModel.getFolios().get("sample-paid");
    }
}
