/*
 * Checks that a failed purchase reaches the stub server as a logged client event. The paid folio
 * is offered as PurchaseTest sets it up, the buy button is clicked, and the first logged event's
 * code, account, description and data are checked.
 */
package issf.issfnews.android;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appstore.AppStore;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Error events go to the logging service. A purchase the store cannot make is one.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientEventLoggingTest
{
    private StubServer _server;

    @Before
    public void setUp() throws Exception
    {
        _server = StubServer.start();
        PurchaseTest.offerThePaidFolio(_server);
        AppDriver.setNetwork("wifi");
    }

    @After
    public void tearDown()
    {
        AppStore.reset();
        StubServer.stop();
    }

    @Test
    public void failedPurchaseIsLoggedWithTheLoggingService() throws Exception
    {
        final LibraryActivity activity = PurchaseTest.launch();
        // Launching logs nothing, so any event seen after the click comes from the purchase.
        assertTrue(_server.getLoggedEvents().isEmpty());

        PurchaseTest.buyButton(activity).performClick();

        // waitUntil yields false if no event arrives within 20 seconds, and the assertion fails
        // there instead of reading index 0 of an empty list.
        assertTrue(AppDriver.waitUntil(() -> !_server.getLoggedEvents().isEmpty(), 20000));
        final Map<String, String> event = _server.getLoggedEvents().get(0);
        assertEquals("ViewerFolioPurchaseError", event.get("code"));
        assertEquals("issf-local-account", event.get("accountId"));
        assertTrue(event.get("description").contains("errorType=unavailable"));
        assertTrue(event.get("data").contains("underlayingReason=BillingServiceFailure"));
        assertTrue(event.get("data").contains("message=issf.sample.paid"));
    }
}
