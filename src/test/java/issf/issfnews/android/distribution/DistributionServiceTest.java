/*
 * Exercises DistributionService.getFolios against StubServer, whose catalog holds a free and a
 * paid folio. The first call sends no date and reads both descriptors. The second call sends back
 * the list's lastModified and gets 304 with no descriptors. After the server raises a folio's
 * version, the same date brings a full 200 list again. setUp starts the server before taking the
 * service from the app's graph through TestApp.
 */
package issf.issfnews.android.distribution;

import issf.issfnews.android.TestApp;
import issf.issfnews.android.model.vo.FolioDescriptor;
import issf.issfnews.android.utils.Version;

import java.net.HttpURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DistributionServiceTest
{
    private DistributionService _distributionService;
    private StubServer _server;

    @Before
    public void setUp() throws Exception
    {
        _server = StubServer.start();
        _distributionService = TestApp.get(DistributionService.class);
    }

    @After
    public void tearDown()
    {
        StubServer.stop();
    }

    /**
     * The folio list is requested with the account and renditions and read into descriptors; its
     * Last-Modified comes back as If-Modified-Since, answered 304 until a folio changes.
     */
    @Test
    public void folioListIsRequestedAndReadAndAnswers304UntilAFolioChanges()
    {
        final DistributionService.GetFoliosResponse list = _distributionService.getFolios(null, "1024x768");

        assertEquals(200, list.responseCode);
        // The last recorded request shows the query the service built from the account and the
        // rendition argument.
        assertEquals("GET /origin/folios?accountId=issf-local-account&renditions=1024x768 -> 200", _server.getRequests().get(_server.getRequests().size() - 1));
        assertEquals(2, list.descriptors.size());
        final FolioDescriptor free = list.descriptors.get(0);
        assertEquals("sample", free.id);
        assertEquals(Boolean.TRUE, free.isFree);
        assertNull(free.productId);
        assertEquals("sample-issue-1", free.issueId);
        assertEquals(Integer.valueOf(1), free.serverVersion);
        assertEquals(new Version(2, 0), free.formatVersion);
        assertEquals("Issue 1", free.folioNumber);
        assertNotNull(free.date);
        final FolioDescriptor paid = list.descriptors.get(1);
        assertEquals("issf.sample.paid", paid.productId);
        assertEquals(Boolean.FALSE, paid.isFree);
        assertNotNull(list.lastModified);

        // Passing lastModified back makes the request conditional.
        final DistributionService.GetFoliosResponse unchanged = _distributionService.getFolios(list.lastModified, "1024x768");
        assertEquals(HttpURLConnection.HTTP_NOT_MODIFIED, unchanged.responseCode);
        assertNull(unchanged.descriptors);

        // Raising the free folio's version changes the list, so the old date no longer matches.
        _server.raiseVersion("sample");
        final DistributionService.GetFoliosResponse changed = _distributionService.getFolios(list.lastModified, "1024x768");
        assertEquals(200, changed.responseCode);
        // The free folio's serverVersion went from 1 to 2.
        assertEquals(Integer.valueOf(2), changed.descriptors.get(0).serverVersion);
    }
}
