/*
 * Robolectric tests for the change-password screen, run against the TestSupport backend. The first
 * test registers a fresh user, stores its session in PreferenceStore, reaches the screen from
 * settings and drives the two fields and the change button. change() clears recorded dialogs
 * before each attempt, so the message it reads back belongs to that attempt. login() then confirms
 * through the login endpoint that the backend accepted the new password.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;
import com.ixvelin.myesqng.util.HttpHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ChangePasswordActivity screen;

    private String change(String password, String confirm) {
        // With dialogs reset, a null result means this attempt has shown no dialog yet; the
        // success dialog appears only after the server answers, so the caller waits for it.
        ShadowAlertDialog.reset();
        ((EditText) screen.findViewById(R.id.editText2)).setText(password);
        ((EditText) screen.findViewById(R.id.editText3)).setText(confirm);
        screen.findViewById(R.id.change).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private String login(String username, String password) throws Exception {
        // The login reply's success field comes back as a string, "true" when the password is
        // accepted.
        return new JSONObject(HttpHelper.postForm(app.getString(R.string.LOGIN_URL), "username=" + username + "&password=" + password)).getString("success");
    }

    @Test
    public void settingsOpensChangePasswordWhichStoresTheNewPasswordAndReturns() throws Exception {
        Backend backend = TestSupport.backend();
        // The nanoTime suffix gives each run a user name not yet registered on the backend.
        String name = "pwd" + System.nanoTime();
        HttpHelper.postForm(app.getString(R.string.REGISTER_URL), "username=" + name + "&organizationType=Individual");
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.setUserId(backend.openSession(name));
        prefs.setDs("myesq");

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.changePassword).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each field check shows its message at once, in this order: empty new, empty confirm,
        // mismatch.
        assertEquals("New Password should not be empty", change("", "New#Pass1"));
        assertEquals("Confirm New Password should not be empty", change("New#Pass1", ""));
        assertEquals("New password & Confirm password mis-match.", change("New#Pass1", "New#Pass2"));
        // A mismatch also clears the new password field.
        assertEquals("", ((EditText) screen.findViewById(R.id.editText2)).getText().toString());

        change("New#Pass1", "New#Pass1");
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Password changed successfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The stored password changes only after the server accepts it; the second test shows a
        // refusal keeps the old one.
        assertEquals("New#Pass1", prefs.getPassword());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // OK on the success dialog returns to settings.
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("true", login(name, "New#Pass1"));
    }

    @Test
    public void aRefusedChangeSaysSoAndKeepsTheStoredPassword() throws Exception {
        // Called only for the backend TestSupport sets up; its return is not needed here.
        TestSupport.backend();
        PreferenceStore prefs = new PreferenceStore(app);
        prefs.setUserId("S-expired");
        prefs.setDs("myesq");
        prefs.setPassword("Old#Pass1");
        screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        change("New#Pass1", "New#Pass1");
        // The refusal appears asynchronously and is read through LoginActivityTest's dialog
        // helper.
        TestSupport.waitUntil(() -> LoginActivityTest.dialogMessage() != null);
        assertEquals("Unable to change the password. Please try again", LoginActivityTest.dialogMessage());
        assertEquals("Old#Pass1", prefs.getPassword());
    }
}
