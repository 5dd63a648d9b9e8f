package issf.issfnews.android.persistence;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import issf.issfnews.android.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * At start the viewer version is recorded, and an install that an older
 * viewer left (known by its version, or by a stored ticket from before versions were kept) has
 * its device registered again and its ticket checked. The database part is in UpgradeHelperTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerUpgradeTest
{
    @Test
    public void olderInstallIsReregisteredAndItsTicketCheckedAtStart() throws Exception
    {
        // Robolectric's start of the app was a fresh install: the version is recorded.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences upgradePrefs = app.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences entitlementPrefs = app.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        assertEquals(MainApplication.VIEWER_VERSION.toString(), upgradePrefs.getString("oldViewerVersion", null));

        // An install from before versions were kept, known by its ticket: both are queued (and
        // fail here, as the ticket is unknown to any server or none answers), and the fresh
        // install queued neither.
        upgradePrefs.edit().remove("oldViewerVersion").commit();
        entitlementPrefs.edit().putString("entitlementTicket", "ticket-of-an-older-viewer").commit();
        app.onCreate();
        waitForEntitlementLogs(1, 1);
        assertEquals(MainApplication.VIEWER_VERSION.toString(), upgradePrefs.getString("oldViewerVersion", null));

        // Viewer 31.3 registered the device already; only its ticket is checked.
        upgradePrefs.edit().putString("oldViewerVersion", "31.3.0").commit();
        entitlementPrefs.edit().putString("entitlementTicket", "ticket-of-an-older-viewer").commit();
        app.onCreate();
        waitForEntitlementLogs(1, 2);
        assertEquals(MainApplication.VIEWER_VERSION.toString(), upgradePrefs.getString("oldViewerVersion", null));
    }

    /**
     * Waits until the entitlement service has logged the outcome of that many device
     * registrations and ticket checks.
     */
    private static void waitForEntitlementLogs(int registrations, int authentications) throws InterruptedException
    {
        int[] counts = new int[2];
        for (int wait = 0; wait < 200 && (counts[0] < registrations || counts[1] < authentications); wait++)
        {
            Thread.sleep(50);
            counts = new int[2];
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENTITLEMENT"))
            {
                counts[0] += item.msg.startsWith("Device registration") ? 1 : 0;
                counts[1] += item.msg.startsWith("Re-authentication failed") ? 1 : 0;
            }
        }
        assertEquals(registrations + " registrations, " + authentications + " ticket checks",
                registrations + "/" + authentications, counts[0] + "/" + counts[1]);
    }
}
