/*
 * Checks that analytics events are logged under tag ANALYTICS at INFO level only after the user
 * opts in, either in the prompt the library shows or through the settings checkbox. startAndAnswer
 * launches the library, confirms nothing was logged before the answer, and clicks one prompt
 * button. leaveAndReturn pauses, stops, restarts and resumes the library, which produces an App
 * Close and an App Start event. handedOn collects the logged messages. After opting in, the first
 * test calls TrackerService directly and matches each event's text.
 */
package issf.issfnews.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.ListView;

import issf.issfnews.android.LibraryActivity;
import issf.issfnews.android.R;
import issf.issfnews.android.TestApp;
import issf.issfnews.android.foliomodel.parser.OverlayType;
import issf.issfnews.android.library.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Analytics events are built and handed on (to the app's log, tag ANALYTICS) only once the
 * user has allowed it, in the prompt the library shows or later in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOptInTest
{
    @Test
    public void eventsAreHandedOnOnlyAfterTheUserAllows()
    {
        ActivityController<LibraryActivity> library = startAndAnswer(DialogInterface.BUTTON_POSITIVE);
        leaveAndReturn(library);
        List<String> events = handedOn();
        // Leaving and returning gives exactly two events, close then start; the list text is the
        // failure message if the count is off.
        assertEquals(events.toString(), 2, events.size());
        assertTrue(events.get(0).startsWith("App Close | context: AppClose | TrackEvent{eventTypes=[APP_CLOSE], activity=issf.issfnews.android.LibraryActivity"));
        assertTrue(events.get(1).startsWith("App Start | context: AppStart | TrackEvent{eventTypes=[APP_START]"));

        // Events of the reader, downloads and purchases are built with what they track.
        TrackerService trackerService = TestApp.get(TrackerService.class);
        // Clears the log so the next count covers only the calls below.
        ShadowLog.clear();

        // Nine calls give six events: setFolio and setArticleInformation only set the folio and
        // article that later events carry, and the first overlay stop is dropped.
        trackerService.trackFolioDownloadStarted("folio1", "issue1", PurchaseType.SINGLE, null, null);
        trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, "product1", "folio1", "issue1", "$1.99", "1990000", "USD");
        trackerService.setFolio("folio1", "issue1", PurchaseType.SINGLE, null, null, null);
        trackerService.setArticleInformation("Cover", false, 0, null);
        trackerService.trackFolioContentView(2);
        // A stop without a start is dropped; a stop after a start carries the start's engagement.
        trackerService.trackFolioOverlayStopped("slides", OverlayType.SLIDESHOW);
        trackerService.trackFolioOverlayStarted("slides", OverlayType.SLIDESHOW, 0, 2, EngagementType.USER_INITIATED, null, null);
        trackerService.trackFolioOverlayStopped("slides", OverlayType.SLIDESHOW);
        trackerService.trackURLClicks("http://example.com/", UrlDestination.IN_DEVICE_BROWSER, "link1", OverlayType.HYPERLINK);

        events = handedOn();
        assertEquals(events.toString(), 6, events.size());
        assertTrue(events.get(0).startsWith("Download Start | folio1 | context: DlStart"));
        // The purchase event lists the product with its price, and also carries price and currency
        // as properties.
        assertTrue(events.get(1).contains("products: single;product1.androidStore;1;1.99 |"));
        assertTrue(events.get(1).contains("price=1.99, currency=USD"));
        // Content view carries the folio and article set above, plus the 2 passed to
        // trackFolioContentView.
        assertTrue(events.get(2).startsWith("Content View | folio1 | Cover | context: View | folio1 | Cover | 2 |"));
        assertTrue(events.get(3).startsWith("Overlay Start | folio1 | Cover | context: OvlStart | folio1 | Cover | 2 | slides |"));
        assertTrue(events.get(4).startsWith("Overlay Stop |"));
        assertTrue(events.get(4).endsWith("overlay=slides, overlayType=slideshow, engagement=USER_INITIATED}"));
        // The URL click event uses the overlay id and type passed to trackURLClicks.
        assertTrue(events.get(5).endsWith("overlay=link1, overlayType=hyperlink, url=http://example.com/, urlDestination=IN_DEVICE_BROWSER}"));
    }

    @Test
    public void eventsAreKeptBackWhenTheUserDoesNotAllow()
    {
        // Declining keeps back even the close and start events.
        ActivityController<LibraryActivity> library = startAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        leaveAndReturn(library);
        assertEquals(new ArrayList<String>(), handedOn());

        // The user changes their mind in the settings.
        ActivityController<SettingsActivity> settingsController = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = settingsController.get();
        // The settings screen hosts a PreferenceFragment at android.R.id.content, and the checkbox
        // is found by its key resource.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference optIn = (CheckBoxPreference) fragment.findPreference(settings.getString(R.string.settings_analytics_enabled_key));
        assertFalse(optIn.isChecked());
        ListView entries = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Idling the main looper lets the list lay out its rows, so getChildAt(0) has a row to
        // click.
        ShadowLooper.idleMainLooper();
        // The first row here is the opt-in checkbox, and clicking it checks the box.
        entries.performItemClick(entries.getChildAt(0), 0, entries.getItemIdAtPosition(0));
        assertTrue(optIn.isChecked());
        settingsController.pause().stop().destroy();
        leaveAndReturn(library);
        // The change takes effect: leaving and returning now hands on close and start.
        assertEquals(2, handedOn().size());
    }

    /**
     * The user leaves the app and comes back to it.
     */
    private static void leaveAndReturn(ActivityController<LibraryActivity> library)
    {
        library.pause().stop();
        library.restart().resume();
        // Events posted to the main looper are run here, so handedOn sees them.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the app, which opens the library and asks; nothing is handed on before the answer.
     */
    private static ActivityController<LibraryActivity> startAndAnswer(int button)
    {
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Nothing is logged while the prompt waits for an answer.
        assertEquals(new ArrayList<String>(), handedOn());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return library;
    }

    private static List<String> handedOn()
    {
        List<String> lines = new ArrayList<String>();
        // Only INFO items count, so other levels under the same tag are ignored.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANALYTICS"))
        {
            if (item.type == Log.INFO)
            {
                lines.add(item.msg);
            }
        }
        return lines;
    }
}
