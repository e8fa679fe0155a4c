/*
 * Sends pushes through the real receiver and service under Robolectric and checks what the service
 * leaves behind: the notification and the screen its tap opens, the app broadcast, the login state
 * and the messages stored for the user. Before each test the splash screen is allowed to finish,
 * then the user is marked logged in with first login done. The push helper broadcasts, idles the
 * looper so the receiver starts the service, then runs onHandleIntent on the test thread with that
 * same intent.
 */
package com.ixvelin.myesqng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixvelin.myesqng.database.MessageDatabase;
import com.ixvelin.myesqng.ui.LoginActivity;
import com.ixvelin.myesqng.ui.SplashActivity;
import com.ixvelin.myesqng.ui.UpdatesActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);

    @Before
    public void loggedIn() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waiting until splash has started its next screen ensures its startup has run before the
        // login state below is set.
        TestSupport.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        prefs.setLoginStatus("true");
        prefs.setFirstTimeLogin("false");
        prefs.setUserName("jdoe");
    }

    /** A push as it arrives: the receiver hands it to the service, which handles it. */
    private void push(String kind, String text) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ixvelin.myesqng")
                .putExtra("message_kind", kind).putExtra("text", text);
        app.sendOrderedBroadcast(push, null);
        // The receiver runs only when the main looper is idled; until then no service has been
        // started.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Calling onHandleIntent directly runs the service's work synchronously, so all its
        // effects exist when push returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    private int stored() {
        MessageDatabase messages = new MessageDatabase(app);
        // Counts the messages stored for the test user; the database is closed again at once.
        int count = messages.countMessages("jdoe");
        messages.close();
        return count;
    }

    private Notification notified() {
        // Reads the notification posted under id 0; a later one with the same id replaces it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void aCommonMessageIsStoredNotifiedAndBroadcast() throws Exception {
        push("Common Msg", "Office closed on Friday");
        assertEquals("Office closed on Friday", notified().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(UpdatesActivity.class.getName(), shadowOf(notified().contentIntent).getSavedIntent().getComponent().getClassName());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.ixvelin.myesq.EsqMessageReceived", broadcasts.get(broadcasts.size() - 1).getAction());
        // Opening the updates screen loads the stored messages in the background; the stored push
        // is row 0.
        final UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        TestSupport.waitUntil(() -> updates.getListAdapter() != null);
        assertEquals("Office closed on Friday", ((Map<?, ?>) updates.getListAdapter().getItem(0)).get("message"));

        // Other kinds are dropped.
        push("Promotion", "Not stored");
        assertEquals(1, stored());
    }

    @Test
    public void aPasswordChangeLogsOutAndLaterMessagesAreNotStored() throws Exception {
        push("Change Password", "Your password was changed");
        assertEquals("", prefs.getLoginStatus());
        assertEquals("Your password was changed", notified().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LoginActivity.class.getName(), shadowOf(notified().contentIntent).getSavedIntent().getComponent().getClassName());

        push("Common Msg", "After logout");
        // Nothing is stored while the login status is empty.
        assertEquals(0, stored());
        // Nor during the first login, before the agreement is accepted.
        prefs.setLoginStatus("true");
        prefs.setFirstTimeLogin("true");
        push("Common Msg", "During first login");
        assertEquals(0, stored());
    }
}
