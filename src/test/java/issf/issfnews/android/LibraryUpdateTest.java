package issf.issfnews.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appstore.AppStore;
import server.Catalog;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J2: the library update fetches the folio list and shows each folio as a cover; the metered
 * prompt; failures and the not-modified answer.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest
{
    private static final List<String> COVERS = Arrays.asList(
        "Issue 2 | Feb 1, 2015 | [$1.99]",
        "Issue 1 | Jan 1, 2015 | [Download]");

    private StubServer _server;

    @Before
    public void setUp() throws Exception
    {
        _server = StubServer.start();
        // The store offers the paid folio at the catalog's price.
        final Catalog.ServedFolio paid = _server.getCatalog().get("sample-paid");
        AppStore.addProduct(new AppStore.Product(paid.productId, paid.price, "1990000", "USD", "Sample issue, paid"));
    }

    @After
    public void tearDown()
    {
        AppStore.reset();
        StubServer.stop();
    }

    @Test
    public void eachFolioOnOfferShowsAsACoverWithTitleDateAndStateButton() throws Exception
    {
        AppDriver.setNetwork("wifi");
        final Activity activity = AppDriver.launch();

        assertTrue(AppDriver.waitUntil(() -> COVERS.equals(coverTexts(activity)), 20000));
    }

    @Test
    public void meteredNetworkAsksBeforeTheFirstUpdate() throws Exception
    {
        AppDriver.setNetwork("mobile");
        final Activity activity = AppDriver.launch();

        final Dialog prompt = AppDriver.dialogWith(activity.getString(R.string.metered_alert_title));
        assertNotNull(prompt);
        assertTrue(folioListRequests().isEmpty());

        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.waitUntil(() -> COVERS.equals(coverTexts(activity)), 20000));
    }

    @Test
    public void withoutNetworkTheFailureShowsAndTheLibraryUpdatesWhenTheNetworkReturns() throws Exception
    {
        AppDriver.setNetwork("none");
        StubServer.stop();
        final Activity activity = AppDriver.launch();

        final String message = activity.getString(R.string.error_distribution_generic);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(message) != null, 20000));
        assertTrue(coverTexts(activity).isEmpty());

        _server = StubServer.start();
        AppDriver.setNetwork("wifi");
        assertTrue(AppDriver.waitUntil(() -> COVERS.equals(coverTexts(activity)), 20000));
    }

    @Test
    public void failingServerShowsTheFailure() throws Exception
    {
        AppDriver.setNetwork("wifi");
        _server.failWith(500);
        final Activity activity = AppDriver.launch();

        final String message = activity.getString(R.string.error_distribution_generic);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(message) != null, 20000));
        assertTrue(folioListRequests().get(0).endsWith("-> 500"));
    }

    @Test
    public void notModifiedListKeepsTheLibrary() throws Exception
    {
        AppDriver.setNetwork("wifi");
        final LibraryActivity activity = (LibraryActivity) AppDriver.launch();
        assertTrue(AppDriver.waitUntil(() -> COVERS.equals(coverTexts(activity))
            && activity._libraryModel.getCurrentStateChangingOperation() == null, 20000));
        final int requests = folioListRequests().size();

        assertNotNull(activity._libraryModel.update());
        assertTrue(AppDriver.waitUntil(() -> folioListRequests().size() > requests
            && activity._libraryModel.getCurrentStateChangingOperation() == null, 20000));

        final List<String> lists = folioListRequests();
        assertTrue(lists.get(lists.size() - 1).endsWith("-> 304"));
        assertEquals(COVERS, coverTexts(activity));
    }

    /**
     * The covers without their preview and progress marks.
     */
    private static List<String> coverTexts(Activity activity)
    {
        final List<String> covers = AppDriver.covers(activity);
        covers.replaceAll(cover -> cover.replace(" [preview]", ""));
        return covers;
    }

    private List<String> folioListRequests()
    {
        final List<String> lists = new java.util.ArrayList<String>();
        for (String request : StubServer.get() == null ? _server.getRequests() : StubServer.get().getRequests())
        {
            if ( request.startsWith("GET /origin/folios?") )
            {
                lists.add(request);
            }
        }
        return lists;
    }
}
