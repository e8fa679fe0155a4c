/*
 * Checks where the splash screen sends the user, read from the intent it starts. It also checks
 * that the first start creates the local database. On a new install, the splash leads to
 * HelperActivity and an empty messages table, and the help's continue button leads to login for
 * good. Preset preference flags choose between the dashboard and login.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The next screen is started after setup returns, so the helper waits. It peeks so that the
     * wait leaves the intent for getNextStartedActivity.
     */
    private Intent start() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void aNewInstallGetsTheDatabaseAndTheFirstRunHelpWhichGoesOnToLogin() throws Exception {
        assertEquals(HelperActivity.class.getName(), start().getComponent().getClassName());
        // The query succeeding shows the splash created the messages table in the "myesq"
        // database. A count of zero shows the table starts empty.
        File database = RuntimeEnvironment.getApplication().getDatabasePath("myesq");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor messages = db.rawQuery("SELECT * FROM messages", null)) {
            assertEquals(0, messages.getCount());
        }

        Activity helper = Robolectric.buildActivity(HelperActivity.class).setup().get();
        helper.findViewById(R.id.continueButton).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(helper).getNextStartedActivity().getComponent().getClassName());
        // The help finishes itself, so Back from login does not return to it.
        assertTrue(helper.isFinishing());
        // From now on the start skips the help.
        assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
    }

    @Test
    public void aStoredLoginPastTheFirstOneOpensTheDashboard() throws Exception {
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.setAppNewInstall("true");
        prefs.setLoginStatus("true");
        // The flags are stored as strings. With a stored login and firstTimeLogin "false", the
        // splash is expected to skip straight to the dashboard.
        prefs.setFirstTimeLogin("false");
        assertEquals(DashboardActivity.class.getName(), start().getComponent().getClassName());

        // A login that still has the agreement to accept goes back to the login screen.
        prefs.setFirstTimeLogin("true");
        assertEquals(LoginActivity.class.getName(), start().getComponent().getClassName());
    }
}
