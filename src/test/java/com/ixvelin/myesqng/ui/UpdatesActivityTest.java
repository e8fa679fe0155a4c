/*
 * Tests the screen that lists the signed-in user's stored update messages. Each test first runs
 * the splash screen so that the local database exists. It then inserts rows through
 * MessageDatabase and sets the user name in the preferences, which chooses whose rows
 * UpdatesActivity shows. The checks cover filtering by user, newest-first order, the date text,
 * key handling, and the dialog shown when nothing is stored.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.database.MessageDatabase;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdatesActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * clear() zeroes every field first, so seconds and milliseconds are 0 and the result depends
     * only on day and hour in January of a fixed year, in the default time zone. For example,
     * at(12, 15) is day 12 at 15:05.
     */
    private static long at(int day, int hour) {
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(2027, Calendar.JANUARY, day, hour, 5);
        return time.getTimeInMillis();
    }

    /** The local database, as SplashActivity makes it on the first start. */
    private void database() throws Exception {
        // Waiting until the splash starts its next screen makes sure the startup that creates the
        // database has run.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
    }

    @Test
    public void theUsersStoredMessagesAreListedNewestFirstWithTheirDates() throws Exception {
        database();
        MessageDatabase messages = new MessageDatabase(app);
        // One row is "read" and one "unread", yet both are listed, so the status does not filter
        // the list.
        messages.insertMessage("jdoe", 1, "Office closed on Friday", "", at(3, 9), "read");
        messages.insertMessage("jdoe", 2, "New visa bulletin", "", at(12, 15), "unread");
        // This is the newest row of all. Its absence from the list shows filtering by user name,
        // because otherwise it would come first.
        messages.insertMessage("mgreen", 3, "Not for jdoe", "", at(20, 10), "unread");
        messages.close();
        new PreferenceStore(app).setUserName("jdoe");

        final UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        // The adapter is set after setup, so the test waits for it.
        TestSupport.waitUntil(() -> updates.getListAdapter() != null);
        ListAdapter list = updates.getListAdapter();
        assertEquals(2, list.getCount());
        View first = list.getView(0, null, null);
        assertEquals("New visa bulletin", ((TextView) first.findViewById(R.id.message)).getText().toString());
        // at(12, 15) is shown as day, short month and year, then " ,", then the 12-hour time, so
        // 15:05 appears as 03:05 PM.
        assertEquals("12 Jan 2027 ,03:05 PM", ((TextView) first.findViewById(R.id.date)).getText().toString());
        assertEquals("Office closed on Friday", ((TextView) list.getView(1, null, null).findViewById(R.id.message)).getText().toString());

        // Back returns to Connect; other keys, such as volume, keep their default handling.
        assertFalse(updates.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Only the started ConnectActivity is checked for Back; the return value is not. Volume-up
        // returning false shows that key is left unhandled.
        updates.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ConnectActivity.class.getName(), shadowOf(updates).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoMessagesItSaysSoAndGoesBackToConnect() throws Exception {
        database();
        new PreferenceStore(app).setUserName("nobody");
        final UpdatesActivity updates = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        // "nobody" has no rows, so the screen is expected to show a dialog rather than an empty
        // list.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No updates to display", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the OK click start ConnectActivity
        // before it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(ConnectActivity.class.getName(), shadowOf(updates).getNextStartedActivity().getComponent().getClassName());
    }
}
