/*
 * Drives sign-in and sign-out through the library's options menu and the AuthenticationFragment
 * dialog tagged authDialog, against StubServer. The stored ticket is read straight from the
 * EntitlementPrefs preferences. setUp waits for the first covers and idle, so each test begins
 * after the launch update. Small helpers open the dialog, type and submit credentials, and read
 * its error text and the menu item's title. Tests wait on these with AppDriver.waitUntil because
 * the sign-in answer arrives later. The last test holds the server's monitor to keep a ticket
 * re-check in flight while the user signs out.
 */
package issf.issfnews.android;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import issf.issfnews.android.auth.AuthenticationFragment;
import issf.issfnews.android.persistence.UpgradeHelper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in from the library menu, the ticket kept, sign out; the sign-in dialog's messages;
 * an expired ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    private StubServer _server;
    private LibraryActivity _activity;

    @Before
    public void setUp() throws Exception
    {
        _server = StubServer.start();
        AppDriver.setNetwork("wifi");
        _activity = (LibraryActivity) AppDriver.launch();
        // Waiting for covers and idle keeps the launch's library update from overlapping the
        // sign-in each test starts.
        assertTrue(AppDriver.waitUntil(() -> !AppDriver.covers(_activity).isEmpty() && AppDriver.idle(_activity), 20000));
    }

    @After
    public void tearDown()
    {
        StubServer.stop();
    }

    @Test
    public void signInFromTheMenuKeepsTheTicketAndSignOutClearsIt() throws Exception
    {
        final Dialog dialog = openSignIn();
        enter(dialog, "reader", "reader-pass");

        // Success is seen as a stored ticket together with a closed dialog.
        assertTrue(AppDriver.waitUntil(() -> ticket() != null && !dialog.isShowing(), 20000));
        // The server maps the stored ticket back to the account that signed in.
        assertEquals("reader", _server.getAccounts().userOf(ticket()));
        // The same menu item now reads Sign out, so clicking it again signs out.
        assertEquals(_activity.getString(R.string.sign_out), menuTitle());

        // Waits for idle before clicking, so the work that follows sign-in has ended before
        // sign-out begins.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.idle(_activity), 20000));
        shadowOf(_activity).clickMenuItem(R.id.sign_in_menu_button);
        assertTrue(AppDriver.waitUntil(() -> ticket() == null && AppDriver.idle(_activity), 20000));
        assertEquals(_activity.getString(R.string.sign_in), menuTitle());
    }

    @Test
    public void dialogSaysWhySignInDidNotHappen() throws Exception
    {
        // With no network, the dialog shows its no-connection message as soon as it opens, before
        // anything is entered.
        AppDriver.setNetwork("none");
        final Dialog dialog = openSignIn();
        assertEquals(_activity.getString(R.string.sign_in_alert_no_internet_connection_message), error(dialog));

        AppDriver.setNetwork("wifi");
        // An empty user, and then a user with an empty password, each get their message, and both
        // are read right after the click with no waiting.
        enter(dialog, "", "");
        assertEquals(_activity.getString(R.string.sign_in_error_invalid_user_message), error(dialog));

        enter(dialog, "reader", "");
        assertEquals(_activity.getString(R.string.sign_in_error_invalid_password_message), error(dialog));

        // A wrong password needs the server's answer, so the test waits for the message.
        enter(dialog, "reader", "wrong");
        final String badCredentials = _activity.getString(R.string.sign_in_error_invalid_user_password_message);
        assertTrue(AppDriver.waitUntil(() -> badCredentials.equals(error(dialog)) && AppDriver.idle(_activity), 20000));

        // The sign-in service can't be reached: a temporary failure.
        StubServer.stop();
        // With the server stopped, the request cannot be answered at all, which brings the general
        // sign-in error rather than the bad-credentials one.
        enter(dialog, "reader", "reader-pass");
        final String failed = _activity.getString(R.string.sign_in_error_message);
        assertTrue(AppDriver.waitUntil(() -> failed.equals(error(dialog)) && AppDriver.idle(_activity), 20000));

        // After every failure above, the dialog stays open and no ticket is stored.
        assertTrue(dialog.isShowing());
        assertNull(ticket());
    }

    @Test
    public void signInDialogStillSignsInAfterTheScreenTurns() throws Exception
    {
        openSignIn();
        // recreate builds a new activity as a screen turn would, and the test waits until
        // MainApplication reports that new activity as current.
        _activity.recreate();
        assertTrue(AppDriver.waitUntil(() -> MainApplication.getCurrentActivity() != _activity, 20000));
        final LibraryActivity turned = (LibraryActivity) MainApplication.getCurrentActivity();

        // The dialog is looked up again through the new activity's fragment manager, under the
        // same tag.
        final Dialog dialog = ((AuthenticationFragment) turned.getFragmentManager().findFragmentByTag("authDialog")).getDialog();
        enter(dialog, "reader", "reader-pass");
        assertTrue(AppDriver.waitUntil(() -> ticket() != null && !dialog.isShowing(), 20000));
    }

    @Test
    public void expiredTicketSignsTheUserOutWithItsMessage() throws Exception
    {
        // Signs in directly, without the dialog.
        _activity.signIn("reader", "reader-pass");
        // The library update that follows the sign-in has brought the reader's entitlement.
        assertTrue(AppDriver.waitUntil(() -> "integrator".equals(_activity._libraryModel.getFolios().get("sample-paid").getEntitlementType())
            && AppDriver.idle(_activity), 20000));

        // The server expires every ticket, so the next library update it receives carries a ticket
        // it no longer accepts.
        _server.getAccounts().expireTickets();
        assertNotNull(_activity._libraryModel.update());

        final String expired = _activity.getString(R.string.error_invalid_ticket);
        // The invalid-ticket dialog and the cleared ticket together show the user was signed out
        // on the server's answer.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogWith(expired) != null && ticket() == null && AppDriver.idle(_activity), 20000));
    }

    @Test
    public void signOutDuringTheTicketReCheckStaysSignedOut() throws Exception
    {
        _activity.signIn("reader", "reader-pass");
        assertTrue(AppDriver.waitUntil(() -> ticket() != null && AppDriver.idle(_activity), 20000));

        // A start after viewer 31.3 re-checks the stored ticket.
        MainApplication.getAppContext().getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).edit()
            .putString("oldViewerVersion", "31.3.0").commit();
        // Counts the requests so far, so the later check looks only at requests made after the
        // re-check began.
        final int answered = _server.getRequests().size();
        // The stub answers /authenticate only once it gets its own lock, so the re-check is held
        // in flight while the reader signs out.
        synchronized (_server)
        {
            MainApplication.getApplication().getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
            // Waits until some thread is BLOCKED in a method named getAccounts, the server's
            // handler waiting on the monitor this block holds. Only then is the re-check known to
            // be in flight.
            assertTrue(AppDriver.waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread ->
                thread.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("getAccounts"))), 20000));
            // Signs out while the re-check is held; the ticket clears without any answer from the
            // server.
            shadowOf(_activity).clickMenuItem(R.id.sign_in_menu_button);
            assertTrue(AppDriver.waitUntil(() -> ticket() == null, 20000));
        }
        // Leaving the block frees the server to answer the held request; the test waits until that
        // authenticate request is logged after the counted ones.
        assertTrue(AppDriver.waitUntil(() -> _server.getRequests().stream().skip(answered)
            .anyMatch(request -> request.startsWith("GET /entitlement/authenticate")) && AppDriver.idle(_activity), 20000));
        // A short pause lets the app handle that answer before the test checks that no ticket came
        // back.
        Thread.sleep(500);
        assertNull("the re-check of the old ticket does not sign the reader back in", ticket());
        assertEquals(_activity.getString(R.string.sign_in), menuTitle());
    }

    private Dialog openSignIn()
    {
        shadowOf(_activity).clickMenuItem(R.id.sign_in_menu_button);
        // The menu click shows the dialog through the AuthenticationFragment tagged authDialog.
        final Dialog dialog = ((AuthenticationFragment) _activity.getFragmentManager().findFragmentByTag("authDialog")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void enter(Dialog dialog, String user, String password)
    {
        ((EditText) dialog.findViewById(R.id.txtSignInAuthId)).setText(user);
        ((EditText) dialog.findViewById(R.id.txtSignInPassword)).setText(password);
        // Both fields are overwritten before the click, so earlier input never carries over.
        dialog.findViewById(R.id.txtSignInButton).performClick();
    }

    private static String error(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(R.id.txtError)).getText().toString();
    }

    private CharSequence menuTitle()
    {
        return shadowOf(_activity).getOptionsMenu().findItem(R.id.sign_in_menu_button).getTitle();
    }

    private static String ticket()
    {
        // Reads the ticket from the preferences file and key the app writes, which give null once
        // the user is signed out.
        return MainApplication.getAppContext().getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementTicket", null);
    }
}
