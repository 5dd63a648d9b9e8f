/*
 * Drives the library's Buy button and the subscribe path under Robolectric against StubServer and
 * AppStore, then checks which dialog appears, which receipts reach the server and that covers and
 * entitlements stay unchanged. setUp starts the server before offering the paid folio, because
 * offerThePaidFolio reads the server's catalog. tearDown resets AppStore and stops the server, so
 * each test begins with no products, purchases or purchase answer. launch waits until the covers
 * read FOR_SALE and idle holds. Every test waits on that same idle check before it asserts.
 */
package issf.issfnews.android;

import android.app.Activity;
import android.view.View;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import issf.issfnews.android.library.CoverView;
import issf.issfnews.android.purchasing.PurchasingService;
import issf.issfnews.android.purchasing.Receipt;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appstore.AppStore;
import server.Catalog;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cover's Buy button runs the store flow. The store stand-in answers unpaid unless a test
 * says otherwise, and the server stand-in refuses every receipt, since no paid store issued it.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    /**
     * Expected cover texts in the order they are shown: the paid issue shows its price on the
     * button and the free one shows Download. Tests compare the whole list, so any change in a
     * cover's text or order fails them.
     */
    static final List<String> FOR_SALE = Arrays.asList(
        "Issue 2 | Feb 1, 2015 | [$1.99]",
        "Issue 1 | Jan 1, 2015 | [Download]");

    private StubServer _server;

    @Before
    public void setUp() throws Exception
    {
        _server = StubServer.start();
        // The server must already be running, since the product offered is built from its catalog
        // entry.
        offerThePaidFolio(_server);
        // Sets the network to wifi before any launch, so the app starts online.
        AppDriver.setNetwork("wifi");
    }

    @After
    public void tearDown()
    {
        // AppStore is reached only through static calls, so its products, purchases and answer are
        // cleared here to keep them out of the next test.
        AppStore.reset();
        StubServer.stop();
    }

    @Test
    public void buyWithoutAPaidStoreShowsBillingUnavailable() throws Exception
    {
        final LibraryActivity activity = launch();

        buyButton(activity).performClick();

        final String unavailable = activity.getString(R.string.purchasing_billing_unavailable_user_facing_message);
        // The dialog alone is not enough: idle also waits until the paid folio's purchase
        // operation has ended. That way the covers and receipts below are read after the flow has
        // finished.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(unavailable) != null && idle(activity), 20000));
        assertEquals(FOR_SALE, AppDriver.coverTexts(activity));
        // No store purchase was made, so no receipt was sent to the server.
        assertTrue(_server.getReceipts().isEmpty());
    }

    @Test
    public void storeReceiptIsRegisteredAndItsRefusalShownWithNothingUnlocked() throws Exception
    {
        final LibraryActivity activity = launch();
        // The store answers this purchase as bought and reports the purchase, so the flow has a
        // receipt to send.
        AppStore.setPurchaseAnswer(AppStore.Answer.PURCHASED);
        AppStore.addPurchase(purchase());

        buyButton(activity).performClick();

        final String invalid = activity.getString(R.string.error_invalid_purchase);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(invalid) != null && idle(activity), 20000));
        // The first receipt the server recorded. Its fields come from the store purchase's product
        // and from the folio whose Buy button was clicked.
        final Map<String, String> receipt = _server.getReceipts().get(0);
        assertEquals("GOOGLE", receipt.get("marketplace"));
        assertEquals("issf.sample.paid", receipt.get("productId"));
        assertEquals("sample-paid", receipt.get("folioId"));
        // The server refused the receipt, so the paid cover still shows its price.
        assertEquals(FOR_SALE, AppDriver.coverTexts(activity));
    }

    @Test
    public void ownedPurchaseIsRegisteredByTheLibraryUpdateAndItsRefusalUnlocksNothing() throws Exception
    {
        // The purchase is added before launch, so the library update that launch waits on finds it
        // already owned.
        AppStore.addPurchase(purchase());

        final LibraryActivity activity = launch();

        assertEquals("issf.sample.paid", _server.getReceipts().get(0).get("productId"));
        // After the refusal, the folio's entitlement type stays empty.
        assertEquals("", activity._libraryModel.getFolios().get("sample-paid").getEntitlementType());
    }

    @Test
    public void refusedSubscriptionReceiptShowsInvalidPurchaseAndAddsNoSubscription() throws Exception
    {
        final LibraryActivity activity = launch();
        // What the library's Subscribe item hands on from a store that sold the subscription.
        final Receipt receipt = new Receipt(new com.amazon.inapp.purchasing.Receipt("issf.sample.subscription",
            Item.ItemType.SUBSCRIPTION, "token-2", new SubscriptionPeriod(new Date(1420070400000L), null)), "store-user");

        // Calls the model as the Subscribe item would after an OK store response, without going
        // through any store screen.
        activity._libraryModel.subscribe("issf.sample.subscription", new PurchasingService.PurchaseResponse(PurchasingService.Response.OK, receipt));

        final String invalid = activity.getString(R.string.error_invalid_purchase);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(invalid) != null && idle(activity), 20000));
        // This receipt wraps a com.amazon.inapp.purchasing.Receipt, so its marketplace differs
        // from the one the Buy-button test expects.
        assertEquals("AMAZON", _server.getReceipts().get(0).get("marketplace"));
        assertFalse(activity._libraryModel.isCurrentlySubscribed());
    }

    /**
     * Launches the library and waits up to 20 seconds for the FOR_SALE covers and idle. The
     * launch's library update is also what sends an already owned purchase to the server, as the
     * owned-purchase test relies on.
     */
    static LibraryActivity launch() throws Exception
    {
        final LibraryActivity activity = (LibraryActivity) AppDriver.launch();
        assertTrue(AppDriver.waitUntil(() -> FOR_SALE.equals(AppDriver.coverTexts(activity)) && idle(activity), 20000));
        return activity;
    }

    /**
     * The store sells the paid folio's product at the catalog's price.
     */
    static void offerThePaidFolio(StubServer server)
    {
        final Catalog.ServedFolio paid = server.getCatalog().get("sample-paid");
        // The product id and price come from the server's catalog, so the store sells what the
        // paid cover offers; the other values are fixed.
        AppStore.addProduct(new AppStore.Product(paid.productId, paid.price, "1990000", "USD", "Sample issue, paid"));
    }

    /**
     * A Google purchase of the paid folio's product, as the store would report it.
     */
    private static AppStore.Purchase purchase()
    {
        // The JSON's productId matches the paid folio's catalog product, which the receipt test
        // reads back as productId.
        return AppStore.Purchase.google("{\"productId\":\"issf.sample.paid\",\"purchaseToken\":\"token-1\",\"orderId\":\"order-1\","
            + "\"packageName\":\"issf.issfnews.android\",\"purchaseTime\":1422748800000,\"purchaseState\":0,\"developerPayload\":\"\"}", "signature-1");
    }

    static View buyButton(Activity activity)
    {
        // Scans every CoverView under the window and returns the Buy button of the one showing
        // Issue 2, the paid entry in FOR_SALE; the test fails if no such cover is shown.
        for (CoverView cover : AppDriver.findAll(activity.getWindow().getDecorView(), CoverView.class))
        {
            if ( AppDriver.texts(cover).contains("Issue 2") )
            {
                return cover.findViewById(R.id.cover_buy_button);
            }
        }
        throw new AssertionError("No cover for Issue 2");
    }

    static boolean idle(LibraryActivity activity)
    {
        // Idle means the app's own idle check and no state-changing operation on the paid folio,
        // so a purchase or update still running keeps callers waiting.
        return AppDriver.idle(activity)
            && activity._libraryModel.getFolios().get("sample-paid").getCurrentStateChangingOperation() == null;
    }
}
