/*
 * Exercises the login screen against a fresh backend and preference store, which start() creates
 * before each test. The static helpers fill in the form and click Login, then wait until the
 * screen has either started another activity or shown a message dialog. A success therefore yields
 * a class name, and a failure yields null plus a readable message. The tests cover the saved
 * session and remember-me restoration, validation and server failures, how the login answer is
 * handled for each firstTimeLogin value, the show-password toggle, forgot password, feedback and
 * info, a version check with no store reachable, and sending the device id with the login.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvelin.myesqng.PreferenceStore;
import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Set by start() before each test. Tests read and edit its data JSON directly to arrange cases
     * and check what the server stored.
     */
    private Backend backend;
    private PreferenceStore prefs;

    @Before
    public void start() throws Exception {
        backend = TestSupport.backend();
        prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
    }

    /** The message of the latest dialog, once no progress dialog is up. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it is excluded explicitly. Otherwise a login's
        // progress dialog would count as the result and next() would stop waiting too soon.
        return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Types the credentials, ticks remember me if asked, and taps Login. */
    static LoginActivity login(String username, String password, boolean remember) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(remember);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** The screen the login screen went on to, once its work is done. */
    static String next(final LoginActivity login) throws Exception {
        // Either outcome ends the wait: a started screen on success or a message dialog on
        // failure.
        TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || dialogMessage() != null);
        // This is null when the wait ended on a dialog, so next() returns null for a failed login.
        Intent next = shadowOf(login).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void goodCredentialsSaveTheSessionOpenTheDashboardAndAreRememberedNextTime() throws Exception {
        LoginActivity login = login("jdoe", "Secret#1", true);
        assertEquals(DashboardActivity.class.getName(), next(login));
        assertTrue(login.isFinishing());
        assertEquals("myesq", prefs.getDs());
        // The stored user id is a key in the backend's sessions object, and that session's
        // username is the logged-in user. This shows that a real session was saved.
        assertEquals("jdoe", backend.data.getJSONObject("sessions").getJSONObject(prefs.getUserId()).getString("username"));
        assertEquals("true", prefs.getLoginStatus());
        // A successful returning login stores firstTimeLogin as "false", which is the path that
        // opens the dashboard.
        assertEquals("false", prefs.getFirstTimeLogin());

        // Nothing is typed into this new screen, so the restored fields can only come from what
        // the remembered login saved.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("jdoe", ((EditText) again.findViewById(R.id.userName)).getText().toString());
        assertEquals("Secret#1", ((EditText) again.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.remember)).isChecked());
    }

    @Test
    public void aWrongPasswordFailsAndClearsTheFormAndEmptyFieldsAreRefused() throws Exception {
        LoginActivity login = login("jdoe", "wrong", true);
        assertNull(next(login));
        assertEquals("Login failed", dialogMessage());
        assertEquals("", ((EditText) login.findViewById(R.id.userName)).getText().toString());
        assertFalse(((CheckBox) login.findViewById(R.id.remember)).isChecked());
        // A failed login never sets the login status, so it stays null, unlike the empty string
        // left after a logout.
        assertNull(prefs.getLoginStatus());

        // Each call builds a new screen, and dialogMessage reads the newest dialog, which here is
        // the validation message.
        login("", "Secret#1", false);
        assertEquals("Username should not be empty", dialogMessage());
        login("jdoe", "", false);
        assertEquals("Password should not be empty", dialogMessage());
    }

    @Test
    public void aServerErrorAtLoginSaysLoginFailed() throws Exception {
        // A stored user without a data source: the server fails opening the session.
        backend.data.getJSONObject("users").put("nods", new JSONObject().put("password", "Secret#9"));
        // Only a password is stored, so the password check passes and the failure comes later. It
        // is still reported as Login failed.
        assertNull(next(login("nods", "Secret#9", false)));
        assertEquals("Login failed", dialogMessage());
    }

    @Test
    public void theAnswerDecidesTheScreenByFirstTimeLoginAndNeedsASession() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // "3" goes through the agreement like "0", even without a session.
        login.new LoginTask().handleLoginResponse("{\"success\":\"true\",\"sid\":\"\",\"ds\":\"\",\"firstTimeLogin\":\"3\"}");
        assertEquals(PortalServiceActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("First time login", ShadowToast.getTextOfLatestToast());
        // The agreement path stores firstTimeLogin as "true", not the "3" it received.
        assertEquals("true", prefs.getFirstTimeLogin());

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.new LoginTask().handleLoginResponse("{\"success\":\"true\",\"sid\":\"S1\",\"ds\":\"\",\"firstTimeLogin\":\"1\"}");
        assertNull(shadowOf(login).getNextStartedActivity());
        // A session with an empty ds is refused: no screen opens and the same Login failed dialog
        // appears.
        assertEquals("Login failed", dialogMessage());
    }

    @Test
    public void showPasswordSwitchesTheInputType() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = (EditText) login.findViewById(R.id.password);
        login.findViewById(R.id.showPassword).performClick();
        // The first click shows the password as plain text. The second click restores the
        // text-plus-password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        login.findViewById(R.id.showPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void forgotPasswordPostsTheUsernameAndShowsTheServersMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPassword).performClick();
        AlertDialog forgot = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) forgot.findViewById(R.id.editText1)).setText("mgreen");
        // The forgot dialog uses a custom layout, so its field and send button are found by id
        // inside the dialog.
        forgot.findViewById(R.id.button1).performClick();
        TestSupport.waitUntil(() -> dialogMessage() != null);
        assertEquals("Password reset instructions have been sent to mgreen@example.com", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the server's message also dismisses the forgot dialog beneath it.
        assertFalse(forgot.isShowing());
    }

    @Test
    public void feedbackOpensTheMailChooserAndInfoOpensInfoWhichReturnsToLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.feedbackform).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a message/rfc822 intent whose first recipient is the support address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With remember me ticked, what was typed is kept for the return.
        ((EditText) login.findViewById(R.id.userName)).setText("jdoe");
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(true);
        login.findViewById(R.id.info).performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // These preference values are what the new screen restores from when info returns to
        // login.
        assertEquals("jdoe", prefs.getUserName());
        assertTrue(prefs.getRememberMe());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.version)).getText().toString());
        info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on the info screen explicitly starts LoginActivity again.
        assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theVersionCheckWithNoStoreReachableEndsQuietly() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The task is made with login.new so that it runs against this activity. It is executed
        // with an empty parameter array.
        final LoginActivity.VersionCheckTask check = login.new VersionCheckTask();
        check.execute(new String[0]);
        // The status becomes FINISHED only after the task's completion step has run, so the
        // assertions below see everything that step did.
        TestSupport.waitUntil(() -> check.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With no store reachable, the check shows no dialog and does not close the login screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void theDeviceRegistersOnceAndItsIdIsSentWithTheLogin() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The id is obtained in the background as the screen starts. Waiting for it before
        // clicking Login ensures the login request carries it.
        TestSupport.waitUntil(() -> prefs.getDeviceGcmId() != null);
        assertEquals("com.ixvelin.myesqng:YOUR_GCM_SENDER_ID", prefs.getDeviceGcmId());
        ((EditText) login.findViewById(R.id.userName)).setText("mgreen");
        ((EditText) login.findViewById(R.id.password)).setText("Owner#22");
        login.findViewById(R.id.login).performClick();
        assertEquals(DashboardActivity.class.getName(), next(login));
        // The backend user's deviceId equals the stored id, which shows the login request sent it.
        assertEquals(prefs.getDeviceGcmId(), backend.user("mgreen").getString("deviceId"));

        // A stored id is used as it is: no new registration.
        prefs.setDeviceGcmId("device-7");
        // login() builds a new screen whose startup finds the stored id and keeps it.
        assertEquals(DashboardActivity.class.getName(), next(login("mgreen", "Owner#22", false)));
        assertEquals("device-7", prefs.getDeviceGcmId());
        assertEquals("device-7", backend.user("mgreen").getString("deviceId"));
    }
}
