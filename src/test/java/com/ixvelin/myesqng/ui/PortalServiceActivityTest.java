/*
 * Tests the agreement screen that follows a user's first login. The setup adds a new user, copied
 * from pbrown with a known password and firstTimeLogin "0", which these tests treat as not yet
 * accepted. One test accepts the agreement shown in the WebView and expects the dashboard then and
 * on later logins. The other empties the stored agreement and expects loading and accepting both
 * to fail, with the user left unchanged.
 */
package com.ixvelin.myesqng.ui;

import static com.ixvelin.myesqng.ui.LoginActivityTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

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

@RunWith(RobolectricTestRunner.class)
public class PortalServiceActivityTest {

    private Backend backend;
    private PreferenceStore prefs;
    private String username;

    /** A user of its own who has not accepted the agreement yet. */
    @Before
    public void newUser() throws Exception {
        backend = TestSupport.backend();
        prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        username = "first" + System.nanoTime();
        // Parsing pbrown's toString() gives an independent copy, so the two puts change only the
        // new user. The System.nanoTime() name is new on every setup, so no other test's
        // acceptance reaches it.
        backend.data.getJSONObject("users").put(username, new JSONObject(backend.user("pbrown").toString())
                .put("password", "Start#1").put("firstTimeLogin", "0"));
    }

    @Test
    public void aFirstLoginShowsTheAgreementAndAcceptingItOpensTheDashboardForGood() throws Exception {
        assertEquals(PortalServiceActivity.class.getName(), LoginActivityTest.next(LoginActivityTest.login(username, "Start#1", false)));
        assertEquals("true", prefs.getFirstTimeLogin());

        final PortalServiceActivity portal = Robolectric.buildActivity(PortalServiceActivity.class).setup().get();
        final WebView page = (WebView) portal.findViewById(R.id.webView1);
        TestSupport.waitUntil(() -> shadowOf(page).getLastLoadData() != null);
        assertEquals(backend.data.getString("agreement"), shadowOf(page).getLastLoadData().data);
        portal.findViewById(R.id.accept).performClick();
        // peekNextStartedActivity leaves the intent queued, so the wait does not consume the one
        // that getNextStartedActivity reads next.
        TestSupport.waitUntil(() -> shadowOf(portal).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
        assertEquals("false", prefs.getFirstTimeLogin());

        // A second login that reaches the dashboard shows the backend stored the acceptance, not
        // only the preferences.
        assertEquals(DashboardActivity.class.getName(), LoginActivityTest.next(LoginActivityTest.login(username, "Start#1", false)));
    }

    @Test
    public void anAgreementThatDoesNotLoadCannotBeAccepted() throws Exception {
        // The session is opened directly instead of logging in. The ds set here must equal the
        // data source openSession stored for the user, or the backend finds no user for the
        // session.
        prefs.setUserId(backend.openSession(username));
        prefs.setDs("myesq");
        String agreement = backend.data.getString("agreement");
        final PortalServiceActivity portal;
        // The backend data outlives this test, so finally restores the agreement even if the wait
        // fails. The activity is built inside the try because it fetches the agreement while
        // starting.
        backend.data.put("agreement", "");
        try {
            portal = Robolectric.buildActivity(PortalServiceActivity.class).setup().get();
            TestSupport.waitUntil(() -> dialogMessage() != null);
        } finally {
            backend.data.put("agreement", agreement);
        }
        assertEquals("Failed to load portal service agreement", dialogMessage());

        portal.findViewById(R.id.accept).performClick();
        // The test waits for this exact text because the load-failure dialog is still the latest,
        // so a plain non-null check would pass at once.
        TestSupport.waitUntil(() -> "Error in posting agreement".equals(dialogMessage()));
        assertNull(shadowOf(portal).getNextStartedActivity());
        assertEquals("0", backend.user(username).getString("firstTimeLogin"));
    }
}
