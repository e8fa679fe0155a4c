/*
 * Checks the main dashboard against a backend obtained from TestSupport. Helpers write the
 * preferences a login leaves behind, start the activity and wait for its background work, register
 * fresh users, and read or accept the newest alert dialog. The tests cover the details loaded into
 * the application and the per-user count of stored messages, which user types see the MemberPlus
 * button, logout after a changed password or an expired session, tile navigation, and behaviour
 * with no active network. login(...) is always called before the activity is built, so the session
 * values are already in the preferences when the screen starts.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;
import com.ixvelin.myesqng.database.MessageDatabase;
import com.ixvelin.myesqng.domain.UserDetails;
import com.ixvelin.myesqng.util.HttpHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * This is the Robolectric application context. The preference store, resource strings and the
     * system services used below are all reached through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Stores the session as LoginActivity does after a login past the first one. */
    private void login(String username, String sid) throws Exception {
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.setLoginStatus("true");
        prefs.setUserId(sid);
        prefs.setDs("myesq");
        prefs.setUserName(username);
        prefs.setPassword("unused");
        // Storing "false" marks a returning user. The password value is never checked by these
        // tests.
        prefs.setFirstTimeLogin("false");
    }

    /** Starts the Dashboard and waits until both of its requests have delivered. */
    private DashboardActivity dashboard() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one after another, so this marker task runs only after every
        // task queued before it has finished. Waiting on the flag therefore waits for the requests
        // the dashboard queued while starting.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        TestSupport.waitUntil(done::get);
        return dashboard;
    }

    /** A new user of the given type, registered with the stand-in. */
    private String register(String type) throws Exception {
        // System.nanoTime makes each registered username distinct across calls and tests, so a
        // registration never meets an existing user.
        String name = "dash" + System.nanoTime();
        // The organization type sent here becomes the user type the dashboard later reads. "Owner"
        // and "Individual" are the two types used.
        HttpHelper.postForm(app.getString(R.string.REGISTER_URL), "username=" + name + "&organizationType=" + type);
        return name;
    }

    private String latestMessage() {
        // This reads the message of the most recently created alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, such as the dismissal and any
        // activity start, before the test inspects the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDetailsFillTheUserAndTheStoredMessagesAreCounted() throws Exception {
        Backend backend = TestSupport.backend();
        // The local database, as SplashActivity makes it on the first start.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waiting until the splash screen has started its next activity means its startup work has
        // finished before rows are inserted directly.
        TestSupport.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MessageDatabase messages = new MessageDatabase(app);
        // Two of the three rows belong to the logged-in user: one is unread and one is read. The
        // third row belongs to another user. The expected count is therefore 2, which shows that
        // rows are counted per user whatever their read state.
        messages.insertMessage("mgreen", 1, "one", "", 1, "unread");
        messages.insertMessage("mgreen", 2, "two", "", 2, "read");
        messages.insertMessage("jdoe", 3, "other", "", 3, "unread");
        messages.close();
        login("mgreen", backend.openSession("mgreen"));

        DashboardActivity dashboard = dashboard();
        UserDetails user = (UserDetails) dashboard.getApplication();
        assertEquals("Mary Green", user.getFullName());
        assertEquals("Owner", user.getUserType());
        assertEquals("mgreen", user.getUsername());
        // Worked through: of the three inserted rows, two match the username, so 2 is expected
        // even though only one of them is unread.
        assertEquals(2, dashboard.count);
        // This fixture user's type is Owner, which is why the MemberPlus button is visible.
        assertEquals(View.VISIBLE, dashboard.memberPlusButton.getVisibility());
        // No dialog at all means neither a password change nor a timed-out session was reported.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void memberPlusShowsForAnOwnerOrAnAdminOnly() throws Exception {
        Backend backend = TestSupport.backend();
        login("pbrown", backend.openSession("pbrown"));
        // This fixture user is neither an Owner nor an admin, so the button stays GONE.
        assertEquals(View.GONE, dashboard().memberPlusButton.getVisibility());

        String owner = register("Owner");
        login(owner, backend.openSession(owner));
        assertEquals(View.VISIBLE, dashboard().memberPlusButton.getVisibility());

        String admin = register("Individual");
        // The backend's user record is edited directly to make an Individual an admin, which shows
        // that admin rights alone are enough to show the button.
        backend.user(admin).put("isAdmin", "Yes");
        login(admin, backend.openSession(admin));
        assertEquals(View.VISIBLE, dashboard().memberPlusButton.getVisibility());
    }

    @Test
    public void aChangedPasswordOrATimedOutSessionLogsOut() throws Exception {
        Backend backend = TestSupport.backend();
        String name = register("Individual");
        String sid = backend.openSession(name);
        // A second session is opened only to change the password. The session stored by login(...)
        // below therefore stays open, and the dashboard still reports the change on it.
        HttpHelper.postForm(app.getString(R.string.CHANGE_PASSWORD_URL), "sid=" + backend.openSession(name) + "&ds=myesq&pwd=Other#9");
        login(name, sid);
        DashboardActivity dashboard = dashboard();
        assertEquals("The password has changed, please login again", latestMessage());
        ok();
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // Accepting the dialog leaves the login status as the empty string, not null.
        assertEquals("", new PreferenceStore(app).getLoginStatus());

        // A session id that openSession did not return brings the timed-out message instead of the
        // password message.
        login(name, "S-expired");
        dashboard = dashboard();
        assertEquals("Session timed out.Please login again", latestMessage());
        ok();
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachTileOpensItsScreenAndTheWebsiteReturnsHere() throws Exception {
        Backend backend = TestSupport.backend();
        login("jdoe", backend.openSession("jdoe"));
        DashboardActivity dashboard = dashboard();
        // The two arrays are parallel: tiles[i] must start screens[i].
        int[] tiles = {R.id.calendar, R.id.petitonsDisplay, R.id.share, R.id.settings, R.id.launch_websitenew};
        Class<?>[] screens = {CalendarActivity.class, PetitionsActivity.class, ConnectActivity.class, SettingsActivity.class, LaunchWebSiteActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            dashboard.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }

        LaunchWebSiteActivity website = Robolectric.buildActivity(LaunchWebSiteActivity.class).setup().get();
        WebView page = website.findViewById(R.id.webView);
        assertEquals(app.getString(R.string.WEBSITE_URL), shadowOf(page).getLastLoadedUrl());
        // Back on the website screen explicitly starts DashboardActivity, which is what the
        // recorded intent shows.
        website.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(DashboardActivity.class.getName(), shadowOf(website).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutANetworkTheNetworkTilesSaySoAndTheOthersStillOpen() throws Exception {
        login("jdoe", "S-none");
        // Clearing the active network info makes the app's connectivity checks see no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The activity is built directly, without waiting for background requests.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        for (int tile : new int[]{R.id.bookAppointment, R.id.calendar, R.id.launch_websitenew, R.id.headerMemberPlus}) {
            // Resetting forgets the previous tile's dialog, so latestMessage reads only the dialog
            // this click raised.
            ShadowAlertDialog.reset();
            dashboard.findViewById(tile).performClick();
            assertEquals("Network unavailable", latestMessage());
            // A null next activity shows that these tiles start nothing while offline.
            assertNull(shadowOf(dashboard).getNextStartedActivity());
        }
        dashboard.findViewById(R.id.petitonsDisplay).performClick();
        assertEquals(PetitionsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // The petitions tile needs no network: it opens its screen and also finishes the
        // dashboard.
        assertTrue(dashboard.isFinishing());
    }
}
