/*
 * Drives the JavaScript bridges of the library page and of an HTML article as a page would. Each
 * message goes in through the mediator's out on a thread of its own. The test then runs the main
 * looper one task at a time and collects every javascript:window.bridge.input(...) URL loaded into
 * the WebView as parsed answers, each tagged with its op. The tests check the service list each
 * handshake returns, calls answered with their callbackIds, activities and dialogs started by
 * service calls, transaction state updates up to removal, input that gets no answer, and chunked
 * answers arriving whole.
 */
package issf.issfnews.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import issf.issfnews.android.HtmlLibrarySample;
import issf.issfnews.android.InAppBrowserActivity;
import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.content.HtmlAssetView;
import issf.issfnews.android.content.LoadPriority;
import issf.issfnews.android.foliomodel.Dimension;
import issf.issfnews.android.foliomodel.HtmlAsset;
import issf.issfnews.android.folioview.FolioActivity;
import issf.issfnews.android.folioview.Reader;
import issf.issfnews.android.library.settings.SettingsActivity;
import issf.issfnews.android.signal.SignalFactory;
import issf.issfnews.android.utils.ActivityLifecycleService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JsApiBridgeTest
{
    /**
     * This is the first event of every handshake that ready builds, and it names window.bridge,
     * which is the object answers expects each load to call.
     */
    private static final String BRIDGE_INITIALIZED = "{event:{type:'BridgeInitialized',bridgeLocation:'window.bridge'}}";

    /**
     * Runs the work on a thread of its own, as the web view's bridge thread or a background task
     * would, and returns what native answered the page with (javascript:window.bridge.input(
     * messages,'op')): each message, tagged with its op.
     */
    private static List<JSONObject> answersTo(Runnable work, WebView page) throws Exception
    {
        Thread thread = new Thread(work);
        thread.start();
        // The work runs off the main thread, so what it posts to the main looper waits in the
        // queue until answers runs it. If the work is still going after 30 seconds, whatever it
        // has posted so far is collected anyway.
        thread.join(30000);
        return answers(page);
    }

    /** The page's window._adobedps_native_bridge.out(json). */
    private static List<JSONObject> out(JsApiMediator bridge, WebView page, String json) throws Exception
    {
        return answersTo(() -> bridge.out(json), page);
    }

    /** Runs what was posted to the main thread, one task at a time, noting each page load it makes. */
    private static List<JSONObject> answers(WebView page) throws Exception
    {
        List<JSONObject> answers = new ArrayList<JSONObject>();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Loads are told apart by string identity, which is why the comparison below uses !=
        // rather than equals.
        String last = shadowOf(page).getLastLoadedUrl();
        while (!mainLooper.isIdle())
        {
            mainLooper.runOneTask();
            String url = shadowOf(page).getLastLoadedUrl();
            // Each load is a new string, even of the same text.
            if (url != last)
            {
                String prefix = "javascript:window.bridge.input(";
                // Every load must have the form javascript:window.bridge.input(<JSON
                // array>,'<op>'), and any other load fails the test.
                assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
                // For example, javascript:window.bridge.input([{...}],'_initialize') splits at its
                // last ",'". The text between the prefix and that point is parsed as the message
                // array, and the text from opStart + 2 up to the closing "')" gives the op
                // "_initialize".
                int opStart = url.lastIndexOf(",'");
                JSONArray messages = new JSONArray(url.substring(prefix.length(), opStart));
                for (int i = 0; i < messages.length(); i++)
                {
                    answers.add(messages.getJSONObject(i).put("op", url.substring(opStart + 2, url.length() - 2)));
                }
                last = url;
            }
        }
        return answers;
    }

    private static String ready(String type, String version)
    {
        // Builds a two-event array: the bridge initialization, then the ready event carrying the
        // API version and the id '1'.
        return "[" + BRIDGE_INITIALIZED + ",{event:{type:'" + type + "',version:'" + version + "',id:'1'}}]";
    }

    private static String action(String type, String action, String path, String data)
    {
        // The path is written in double quotes because paths such as
        // transactionManager._allTransactions['1-1'] contain single quotes. The data is inserted
        // as raw JSON text.
        return "{event:{type:'" + type + "',actions:[{action:'" + action + "',path:\"" + path + "\",data:" + data + "}]}}";
    }

    /** The messages whose key has the value given. */
    private static List<JSONObject> only(String key, String value, List<JSONObject> messages) throws Exception
    {
        List<JSONObject> only = new ArrayList<JSONObject>();
        for (JSONObject message : messages)
        {
            // optString gives "" for a missing key, so a message without the key is left out
            // whenever value is not empty.
            if (value.equals(message.optString(key)))
            {
                only.add(message);
            }
        }
        return only;
    }

    private static List<String> paths(List<JSONObject> messages) throws Exception
    {
        List<String> paths = new ArrayList<String>();
        for (JSONObject message : messages)
        {
            // getString throws JSONException if any message lacks a path.
            paths.add(message.getString("path"));
        }
        return paths;
    }

    private static JsApiMediator bridgeOf(WebView page)
    {
        // The mediator is found as the JavaScript interface registered on the WebView under the
        // bridge's name.
        return (JsApiMediator) shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");
    }

    private static WebView htmlLibrary(Activity activity)
    {
        return (WebView) activity.getFragmentManager().findFragmentByTag("libraryFragmentTag").getView();
    }

    @Test
    public void libraryPageReachesEachServiceAndGetsItsAnswers() throws Exception
    {
        // The sample HTML library is installed before the activity is built, so its fragment has a
        // page to show.
        HtmlLibrarySample.install(RuntimeEnvironment.getApplication());
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        WebView page = htmlLibrary(activity);
        JsApiMediator bridge = bridgeOf(page);

        // The handshake gets one answer per service, in this order. Index 0 is
        // authenticationService, index 1 is libraryService and index 4 is deviceService.
        List<JSONObject> services = out(bridge, page, ready("LibraryAPIReady", "2.0"));
        assertEquals("[authenticationService, libraryService, transactionManager, dialogService, deviceService,"
                + " configurationService, analyticsService, settingsService]", paths(services).toString());
        assertEquals("_initialize", services.get(0).getString("op"));
        assertEquals(false, services.get(0).getJSONObject("update").get("isUserAuthenticated"));
        assertNotNull(services.get(1).getJSONObject("update").getJSONArray("folioMap"));
        assertEquals(true, services.get(4).getJSONObject("update").get("isOnline"));

        // The answer to a call carries the call's callbackId back, here '7'.
        JSONObject answer = out(bridge, page, action("LibraryAPIActions", "call", "configurationService",
                "{method:'canOpenURL',url:'http://www.example.com/',callbackId:'7'}")).get(0);
        assertEquals("configurationService", answer.getString("path"));
        assertEquals("7", answer.getJSONObject("update").getString("callbackId"));

        // Opening a URL through dialogService starts InAppBrowserActivity with the URL as its
        // "url" extra.
        out(bridge, page, action("LibraryAPIActions", "call", "dialogService", "{method:'open',url:'http://www.example.com/help.html'}"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://www.example.com/help.html", browser.getStringExtra("url"));

        out(bridge, page, action("LibraryAPIActions", "call", "settingsService", "{method:'displaySettingsDialog'}"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The user opts in to analytics there, and the page hears of it.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The preference is committed on a thread of its own through answersTo, and the update the
        // page receives is collected like any other answer.
        JSONObject optIn = answersTo(() -> preferences.edit().putBoolean(activity.getString(R.string.pref_telemetry), true).commit(), page).get(0);
        assertEquals("settingsService.analytics", optIn.getString("path"));
        assertEquals(true, optIn.getJSONObject("update").get("isEnabled"));

        out(bridge, page, action("LibraryAPIActions", "call", "authenticationService", "{method:'displaySignIn'}"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("authDialog"));
    }

    @Test
    public void transactionFromThePageReportsItsStatesUntilRemoved() throws Exception
    {
        HtmlLibrarySample.install(RuntimeEnvironment.getApplication());
        WebView page = htmlLibrary(Robolectric.buildActivity(LibraryActivity.class).setup().get());
        JsApiMediator bridge = bridgeOf(page);
        // The handshake must come first; its answers are not checked here.
        out(bridge, page, ready("LibraryAPIReady", "2.0"));

        // A sign-in with neither credentials nor token needs no server: it completes at once.
        List<JSONObject> added = out(bridge, page, action("LibraryAPIActions", "add", "transactionManager._allTransactions",
                "{type:'UserSigninTransaction',id:'1-1'}"));
        assertEquals("[transactionManager._allTransactions['1-1']]", paths(added).toString());
        assertTrue(added.get(0).getJSONObject("update").has("state"));

        List<JSONObject> answers = out(bridge, page, action("LibraryAPIActions", "call", "transactionManager._allTransactions['1-1']",
                "{method:'start'}"));
        // The transaction's later states arrive from work off the main thread. The loop keeps
        // running the main looper every 10 ms until an answer removing "1-1" shows up or 30
        // seconds pass.
        for (long end = System.currentTimeMillis() + 30000; !answers.toString().contains("\"remove\":\"1-1\"")
                && System.currentTimeMillis() < end; )
        {
            Thread.sleep(10);
            answers.addAll(answers(page));
        }
        // The removal must be the last answer collected and the first answer must be for the
        // transaction's own path.
        assertEquals("transactionManager._allTransactions", answers.get(answers.size() - 1).getString("path"));
        assertEquals("1-1", answers.get(answers.size() - 1).getString("remove"));
        assertEquals("transactionManager._allTransactions['1-1']", answers.get(0).getString("path"));

        // A transaction native refuses (no such folio) is removed straight away.
        JSONObject refused = out(bridge, page, action("LibraryAPIActions", "add", "transactionManager._allTransactions",
                "{type:'DownloadTransaction',id:'1-2',folio:'none'}")).get(0);
        assertEquals("1-2", refused.getString("remove"));
    }

    @Test
    public void articlePageReachesTheReadingServices() throws Exception
    {
        // The reader opens the sample folio; an HTML article of it with trusted content gets the bridge.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
                .putExtra("folio_dir", Reader.SAMPLE.getAbsolutePath());
        // The activity is only created, and the article view below is built by hand on it.
        Activity activity = Robolectric.buildActivity(FolioActivity.class, open).create().get();
        SignalFactory signals = new SignalFactory();
        // HtmlAssetView is passed to bridgeOf and answers wherever a WebView is expected.
        HtmlAssetView article = new HtmlAssetView(activity, new HtmlAsset(Uri.parse("file:///article/index.html"), new Dimension(768, 1024)),
                LoadPriority.ContentType.TILE_FOREGROUND, null, true, signals, new ActivityLifecycleService(MainApplication.getApplication(), signals));
        JsApiMediator bridge = bridgeOf(article);

        // The reader's own operations may answer too: only the handshake's answer is looked at.
        List<JSONObject> services = only("op", "_initialize", out(bridge, article, ready("ReadingAPIReady", "2.0")));
        // The reading handshake lists seven services, a different set from the library's eight.
        assertEquals("[readingService, transactionManager, dialogService, deviceService, configurationService,"
                + " analyticsService, folioDataService]", paths(services).toString());
        assertEquals("sample", services.get(0).getJSONObject("update").getJSONObject("currentFolio").getString("id"));

        // Here callbackId is a number, and the answer gives it back as the number 3. The section
        // count of 2 matches the sample's two articles.
        JSONObject answer = only("path", "folioDataService", out(bridge, article, action("ReadingAPIActions", "call",
                "folioDataService", "{method:'getTotalArticlesInSection',callbackId:3}"))).get(0);
        assertEquals("{\"totalArticlesInSection\":2,\"status\":1,\"callbackId\":3}",
                answer.getJSONObject("update").toString());
    }

    @Test
    public void malformedJsonAndUnknownServicesOrActionsGetNoAnswer() throws Exception
    {
        // A plain WebView with a LibraryApiMediator built directly on it stands in for the library
        // page.
        WebView page = new WebView(Robolectric.buildActivity(LibraryActivity.class).setup().get());
        JsApiMediator bridge = new LibraryApiMediator(page);
        // No version, no answer; then the page's handshake.
        assertEquals(0, out(bridge, page, "[" + BRIDGE_INITIALIZED + ",{event:{type:'LibraryAPIReady',id:'1'}}]").size());
        assertEquals(8, out(bridge, page, ready("LibraryAPIReady", "2.0")).size());

        // Each of these gets no answer: truncated JSON, an event without the event wrapper, an
        // unknown service, a reading-API action type sent to the library bridge, a remove aimed at
        // a service, and an unknown method.
        assertEquals(0, out(bridge, page, "{event:{type:'LibraryAPIActions',actions:[").size());
        assertEquals(0, out(bridge, page, "{type:'LibraryAPIActions'}").size());
        assertEquals(0, out(bridge, page, action("LibraryAPIActions", "call", "noSuchService", "{method:'canOpenURL'}")).size());
        assertEquals(0, out(bridge, page, action("ReadingAPIActions", "call", "configurationService",
                "{method:'canOpenURL',url:'http://www.example.com/',callbackId:'1'}")).size());
        assertEquals(0, out(bridge, page, action("LibraryAPIActions", "remove", "configurationService",
                "{method:'canOpenURL',url:'http://www.example.com/',callbackId:'2'}")).size());
        assertEquals(0, out(bridge, page, action("LibraryAPIActions", "call", "configurationService", "{method:'noSuchMethod'}")).size());

        // The bridge still answers what it knows.
        assertEquals(1, out(bridge, page, action("LibraryAPIActions", "call", "configurationService",
                "{method:'canOpenURL',url:'http://www.example.com/',callbackId:'3'}")).size());
    }

    @Test
    public void pagesOfEveryApiVersionGetTheirAnswersWhole() throws Exception
    {
        Activity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        int chunkSize = JsApiMediator.MESSAGE_CHUNK_SIZE;
        // MESSAGE_CHUNK_SIZE is a mutable static, so shrinking it to 16 affects every mediator.
        // The finally block puts the old value back so later tests run with the normal size.
        JsApiMediator.MESSAGE_CHUNK_SIZE = 16;
        try
        {
            // Version 1.0 takes no partial input, later ones may: neither is sent a part.
            for (String version : new String[] { "1.0", "2.0" })
            {
                WebView page = new WebView(activity);
                // Each version gets a fresh WebView and mediator. All eight handshake answers must
                // still come back as whole JSON messages, because answers parses each load as one
                // complete array.
                assertEquals(8, only("op", "_initialize", out(new LibraryApiMediator(page), page, ready("LibraryAPIReady", version))).size());
            }
        }
        finally
        {
            JsApiMediator.MESSAGE_CHUNK_SIZE = chunkSize;
        }
    }
}
