/*
 * Checks that the endpoint settings come from the configuration service on the stub server. One
 * test compares each endpoint with the server's base URL plus a fixed path, then toggles the
 * network to show no second fetch. The other starts with the server down, restarts it and shows
 * that a library update fetches the configuration again.
 */
package issf.issfnews.android;

import issf.issfnews.android.configuration.SettingsService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The endpoints are fetched from the configuration service and merged into the settings:
 * the service names each endpoint's host, the settings file keeps its path.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationServiceTest
{
    /**
     * The request line as the stub server records it; the tests append " -> 200", the status it
     * answered.
     */
    private static final String CONFIG_REQUEST = "GET /config/1/accounts/issf-local-account?role=viewer&integratorId=issf-local-integrator";

    private StubServer _server;

    @Before
    public void setUp() throws Exception
    {
        _server = StubServer.start();
    }

    @After
    public void tearDown()
    {
        StubServer.stop();
    }

    @Test
    public void endpointsAreFetchedAtStartAndMergedIntoTheSettings() throws Exception
    {
        AppDriver.setNetwork("wifi");
        final LibraryActivity activity = (LibraryActivity) AppDriver.launch();
        assertTrue(AppDriver.waitUntil(() -> !AppDriver.covers(activity).isEmpty() && AppDriver.idle(activity), 20000));

        // Index 0: the configuration request is answered before any other, including the folio
        // list.
        assertEquals(CONFIG_REQUEST + " -> 200", _server.getRequests().get(0));
        final SettingsService settings = activity._settingsService;
        final String base = _server.getBaseUrl();
        assertEquals(base + "/origin", settings.getString("Endpoints/FulfillmentOrigin"));
        assertEquals(base + "/edge", settings.getString("Endpoints/FulfillmentEdge"));
        assertEquals(base + "/entitlement", settings.getString("Endpoints/EntitlementOrigin"));
        assertEquals(base + "/exploded", settings.getString("Endpoints/ExplodedContentService"));
        assertEquals(base + "/loggingservice", settings.getString("Endpoints/LoggingService"));
        assertEquals(base + "/direct", settings.getString("Endpoints/DirectEntitlement"));
        assertEquals(Integer.valueOf(2), settings.getInteger("Endpoints/DirectEntitlementVersion"));

        // Fetched once: a later change of network asks no more.
        AppDriver.setNetwork("none");
        // Going from none back to wifi is a network change that could start another fetch; the
        // count below shows it started none.
        AppDriver.setNetwork("wifi");
        // Waiting for idle lets any fetch the change started reach the server before the requests
        // are counted.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.idle(activity), 20000));
        assertEquals(1, configRequests().size());
    }

    @Test
    public void unreachableServiceIsAskedAgainAtTheNextEndpointRead() throws Exception
    {
        // With no server at launch, the configuration fetch fails and the app shows the generic
        // distribution error.
        StubServer.stop();
        AppDriver.setNetwork("wifi");
        final LibraryActivity activity = (LibraryActivity) AppDriver.launch();
        final String failure = activity.getString(R.string.error_distribution_generic);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(failure) != null && AppDriver.idle(activity), 20000));

        _server = StubServer.start();
        // The update needs the endpoints, so it asks the configuration service again now that the
        // server is up.
        activity._libraryModel.update();

        assertTrue(AppDriver.waitUntil(() -> !AppDriver.covers(activity).isEmpty() && AppDriver.idle(activity), 20000));
        final List<String> requests = _server.getRequests();
        // The restarted server records only its own requests, so index 0 is the retried
        // configuration fetch and index 1 the folio list from the origin.
        assertEquals(CONFIG_REQUEST + " -> 200", requests.get(0));
        assertTrue(requests.get(1).startsWith("GET /origin/folios?"));
    }

    private List<String> configRequests()
    {
        final List<String> config = new ArrayList<String>();
        for (String request : _server.getRequests())
        {
            if ( request.startsWith("GET /config/") )
            {
                config.add(request);
            }
        }
        return config;
    }
}
