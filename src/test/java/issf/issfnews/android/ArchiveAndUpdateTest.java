package issf.issfnews.android;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import issf.issfnews.android.jsapi.JsApiMediator;
import issf.issfnews.android.model.FolioPart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Archive and update are transactions of the library page (a publisher's HTML
 * library, through the bridge's transactionManager). Archive removes a downloaded folio's content
 * and the folio is downloadable again; a newer version on the server is offered after a library
 * update, and the update brings the folio to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveAndUpdateTest
{
    private StubServer _server;
    private WebView _page;
    private JsApiMediator _bridge;
    /**
     * What native has sent the page, message by message, each with its op.
     */
    private final List<JSONObject> _received = new ArrayList<JSONObject>();
    private int _transactions = 0;

    @Before
    public void setUp() throws Exception
    {
        _server = StubServer.start();
        AppDriver.mountStorage(1L << 30);
        AppDriver.setNetwork("wifi");
    }

    @After
    public void tearDown()
    {
        StubServer.stop();
    }

    @Test
    public void archivingADownloadedFolioRemovesItsContentAndItIsDownloadableAgain() throws Exception
    {
        openLibraryPage();
        runTransaction("DownloadTransaction", "sample");
        assertEquals(1000, lastOf("sample", "state"));
        final List<File> roots = partRoots();
        assertTrue(roots.get(0).exists() && roots.get(1).exists());

        runTransaction("ArchiveTransaction", "sample");
        assertEquals(200, lastOf("sample", "state"));
        assertEquals(true, lastOf("sample", "isDownloadable"));
        assertFalse(roots.get(0).exists() || roots.get(1).exists());
        assertFalse(TestApp.folio("sample").isInstalled());
    }

    @Test
    public void aNewerVersionIsOfferedAfterTheLibraryUpdateAndTheUpdateBringsTheFolioToIt() throws Exception
    {
        openLibraryPage();
        runTransaction("DownloadTransaction", "sample");
        final List<File> oldRoots = partRoots();

        final int version = _server.raiseVersion("sample");
        runTransaction("LibraryUpdateTransaction", null);
        assertEquals(true, lastOf("sample", "isUpdatable"));

        final int requests = _server.getRequests().size();
        runTransaction("UpdateTransaction", "sample");
        assertEquals(false, lastOf("sample", "isUpdatable"));
        assertEquals(version, TestApp.folio("sample").getInstalledVersion());
        for (FolioPart<?> part : TestApp.folio("sample").getPartsMap().values())
        {
            assertEquals(version, part.getInstalledVersion());
            assertTrue(new File(part.getRoot(), "Folio.xml").exists());
        }
        assertFalse(oldRoots.get(0).exists() || oldRoots.get(1).exists());
        final List<String> parts = new ArrayList<String>();
        for (String request : _server.getRequests().subList(requests, _server.getRequests().size()))
        {
            if ( request.startsWith("GET /edge/folios/sample/parts/") )
            {
                parts.add(request);
            }
        }
        assertEquals(2, parts.size());
    }

    /**
     * Starts the app with the sample library page, which greets the bridge, and updates the
     * library (the page's Update button), which brings the free folio.
     */
    private void openLibraryPage() throws Exception
    {
        HtmlLibrarySample.install(RuntimeEnvironment.getApplication());
        final Activity library = AppDriver.launch();
        _page = (WebView) library.getFragmentManager().findFragmentByTag("libraryFragmentTag").getView();
        _bridge = (JsApiMediator) shadowOf(_page).getJavascriptInterface("_adobedps_native_bridge");
        send("[{event:{type:'BridgeInitialized',bridgeLocation:'window.bridge'}},{event:{type:'LibraryAPIReady',version:'2.0',id:'1'}}]");
        runTransaction("LibraryUpdateTransaction", null);
        assertTrue(TestApp.folio("sample").canDownload());
    }

    /**
     * Adds the transaction as the page does, starts it and waits until native removes it.
     */
    private void runTransaction(String type, String folioId) throws Exception
    {
        final String id = "1-" + (++_transactions);
        final String data = "{type:'" + type + "',id:'" + id + "'" + (folioId == null ? "" : ",folio:'" + folioId + "'") + "}";
        send("{event:{type:'LibraryAPIActions',actions:[{action:'add',path:'transactionManager._allTransactions',data:" + data + "}]}}");
        send("{event:{type:'LibraryAPIActions',actions:[{action:'call',path:\"transactionManager._allTransactions['" + id
            + "']\",data:{method:'start'}}]}}");
        waitUntil(() -> removed(id));
        for (JSONObject message : _received)
        {
            assertFalse(message.toString(), message.optJSONObject("update") != null && message.getJSONObject("update").has("error"));
        }
    }

    /**
     * The page's window._adobedps_native_bridge.out(json), made on a thread of the web view's own.
     */
    private void send(String json) throws Exception
    {
        final Thread thread = new Thread(() -> _bridge.out(json));
        thread.start();
        thread.join(30000);
        receive();
    }

    /**
     * Runs what was posted to the main thread one task at a time, keeping each message the page
     * was sent (javascript:window.bridge.input(messages,'op')).
     */
    private void receive() throws Exception
    {
        final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(_page).getLastLoadedUrl();
        while (!mainLooper.isIdle())
        {
            mainLooper.runOneTask();
            final String url = shadowOf(_page).getLastLoadedUrl();
            // Each load is a new string, even of the same text.
            if ( url != last && url.startsWith("javascript:window.bridge.input(") )
            {
                final int opStart = url.lastIndexOf(",'");
                final JSONArray messages = new JSONArray(url.substring("javascript:window.bridge.input(".length(), opStart));
                for (int i = 0; i < messages.length(); i++)
                {
                    _received.add(messages.getJSONObject(i));
                }
            }
            last = url;
        }
    }

    private void waitUntil(BooleanSupplier condition) throws Exception
    {
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out; the page was sent " + _received, System.currentTimeMillis() < end);
            receive();
            Thread.sleep(20);
        }
    }

    private boolean removed(String id)
    {
        for (JSONObject message : _received)
        {
            if ( id.equals(message.optString("remove")) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The last value the page was sent for the folio's property.
     */
    private Object lastOf(String folioId, String property) throws Exception
    {
        Object value = null;
        for (JSONObject message : _received)
        {
            final JSONObject update = message.optJSONObject("update");
            if ( ("libraryService.folioMap['" + folioId + "']").equals(message.optString("path")) && update != null && update.has(property) )
            {
                value = update.get(property);
            }
        }
        return value;
    }

    private static List<File> partRoots()
    {
        final List<File> roots = new ArrayList<File>();
        for (FolioPart<?> part : TestApp.folio("sample").getPartsMap().values())
        {
            roots.add(part.getRoot());
        }
        return roots;
    }
}
