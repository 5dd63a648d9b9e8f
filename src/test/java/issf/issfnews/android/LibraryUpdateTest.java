/*
 * Robolectric tests of the library update against a stub server that always has the paid folio on
 * offer. Each test sets a network type, launches LibraryActivity, then checks covers, dialogs, or
 * the folio-list requests the server recorded, as filtered by folioListRequests. They cover a wifi
 * update, the metered prompt before any request and again after recreation, recovery once the
 * network and server return, a 500 answer, and a second update answered 304.
 */
package issf.issfnews.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import appstore.AppStore;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The library update fetches the folio list and shows each folio as a cover; the metered
 * prompt; failures and the not-modified answer.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest
{
    private StubServer _server;

    @Before
    public void setUp() throws Exception
    {
        _server = StubServer.start();
        // Done here so that every test that reaches the covers expects PurchaseTest.FOR_SALE.
        PurchaseTest.offerThePaidFolio(_server);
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

        assertTrue(AppDriver.waitUntil(() -> PurchaseTest.FOR_SALE.equals(AppDriver.coverTexts(activity)), 20000));
    }

    @Test
    public void meteredNetworkAsksBeforeTheFirstUpdate() throws Exception
    {
        AppDriver.setNetwork("mobile");
        final Activity activity = AppDriver.launch();

        // On a mobile network the prompt is up right after launch and no folio list has been
        // requested: the update waits for the answer.
        final Dialog prompt = AppDriver.dialogWith(activity.getString(R.string.metered_alert_title));
        assertNotNull(prompt);
        assertTrue(folioListRequests().isEmpty());

        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only after the positive button does the update run and the covers appear.
        assertTrue(AppDriver.waitUntil(() -> PurchaseTest.FOR_SALE.equals(AppDriver.coverTexts(activity)), 20000));
    }

    @Test
    public void meteredPromptAsksAgainAfterRotation() throws Exception
    {
        AppDriver.setNetwork("mobile");
        // Built through a controller so that recreate can stand for a rotation.
        final ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        final String title = controller.get().getString(R.string.metered_alert_title);
        final Dialog first = AppDriver.dialogWith(title);
        assertNotNull(first);

        // recreate destroys the activity; assertNotSame shows the new one raises its own prompt
        // rather than keeping the first dialog.
        controller.recreate();
        final Activity activity = controller.get();
        final Dialog prompt = AppDriver.dialogWith(title);
        assertNotNull(prompt);
        assertNotSame(first, prompt);

        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls the recreated activity, since the first one is gone.
        assertTrue(AppDriver.waitUntil(() -> PurchaseTest.FOR_SALE.equals(AppDriver.coverTexts(activity)), 20000));
    }

    @Test
    public void withoutNetworkTheFailureShowsAndTheLibraryUpdatesWhenTheNetworkReturns() throws Exception
    {
        AppDriver.setNetwork("none");
        // Both the network and the server are down, and the same error_distribution_generic
        // message as for a 500 is expected.
        StubServer.stop();
        final Activity activity = AppDriver.launch();

        final String message = activity.getString(R.string.error_distribution_generic);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(message) != null, 20000));
        assertTrue(AppDriver.coverTexts(activity).isEmpty());

        // Nothing is tapped after this: the library updates on its own once the server is back and
        // wifi is set.
        _server = StubServer.start();
        AppDriver.setNetwork("wifi");
        assertTrue(AppDriver.waitUntil(() -> PurchaseTest.FOR_SALE.equals(AppDriver.coverTexts(activity)), 20000));
    }

    @Test
    public void failingServerShowsTheFailure() throws Exception
    {
        AppDriver.setNetwork("wifi");
        _server.failWith(500);
        final Activity activity = AppDriver.launch();

        final String message = activity.getString(R.string.error_distribution_generic);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(message) != null, 20000));
        // The first recorded folio-list request must have been answered 500.
        assertTrue(folioListRequests().get(0).endsWith("-> 500"));
    }

    @Test
    public void notModifiedListKeepsTheLibrary() throws Exception
    {
        AppDriver.setNetwork("wifi");
        final LibraryActivity activity = (LibraryActivity) AppDriver.launch();
        assertTrue(AppDriver.waitUntil(() -> PurchaseTest.FOR_SALE.equals(AppDriver.coverTexts(activity))
            && AppDriver.idle(activity), 20000));
        // Counted first so the wait below can tell when the explicit update has made a new
        // request.
        final int requests = folioListRequests().size();

        assertNotNull(activity._libraryModel.update());
        assertTrue(AppDriver.waitUntil(() -> folioListRequests().size() > requests
            && AppDriver.idle(activity), 20000));

        final List<String> lists = folioListRequests();
        // The last list request was answered 304, and the covers stay as they were.
        assertTrue(lists.get(lists.size() - 1).endsWith("-> 304"));
        assertEquals(PurchaseTest.FOR_SALE, AppDriver.coverTexts(activity));
    }

    /**
     * Keeps the server's recorded order, so the last entry is the latest request.
     */
    private List<String> folioListRequests()
    {
        final List<String> lists = new java.util.ArrayList<String>();
        for (String request : _server.getRequests())
        {
            if ( request.startsWith("GET /origin/folios?") )
            {
                lists.add(request);
            }
        }
        return lists;
    }
}
