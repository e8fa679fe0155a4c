/*
 * Tests HttpHelper's static helpers on their own. It covers email and phone recognition on sample
 * strings, and null from a GET or form POST that the backend answers with 404. It also checks that
 * both JSON posting methods deliver non-ASCII names to the register endpoint intact.
 */
package com.ixvelin.myesqng.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.ixvelin.myesqng.R;
import com.ixvelin.myesqng.TestSupport;
import com.ixvelin.myesqng.backend.Backend;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Test
    public void emailsAndPhonesAreRecognised() {
        assertTrue(HttpHelper.isEmail("jane.roe@mail.example.com"));
        // A domain without a dot and a space in the local part are both refused. For phones, a
        // leading + and spaces are accepted but the empty string is not.
        assertFalse(HttpHelper.isEmail("jane.roe@example"));
        assertFalse(HttpHelper.isEmail("jane roe@example.com"));
        assertTrue(HttpHelper.isPhone("+1 555 123 4567"));
        assertFalse(HttpHelper.isPhone("call me"));
        assertFalse(HttpHelper.isPhone(""));
    }

    @Test
    public void aFailedRequestGivesNull() throws Exception {
        TestSupport.backend();
        // The stand-in answers 404 for a path it does not serve.
        String missing = RuntimeEnvironment.getApplication().getString(R.string.LOGIN_URL) + "/no-such-page";
        assertNull(HttpHelper.httpGet(missing));
        assertNull(HttpHelper.postForm(missing, "a=b"));
    }

    @Test
    public void jsonIsPostedAsJsonInUtf8() throws Exception {
        Backend backend = TestSupport.backend();
        String registerUrl = RuntimeEnvironment.getApplication().getString(R.string.REGISTER_URL);
        String[] usernames = {"lukasz" + System.nanoTime(), "zoe" + System.nanoTime()};
        // "Ł" and "ë" arrive intact only if the body is sent as UTF-8 with a Content-Type starting
        // application/json. Without that header, the backend parses the body as a form, so the
        // stored user would lack this name. Names from System.nanoTime() keep each run's
        // registrations new.
        HttpHelper.postJson(new JSONObject().put("username", usernames[0]).put("firstName", "Łukasz"), registerUrl);
        HttpHelper.postJsonWithReferer(new JSONObject().put("username", usernames[1]).put("firstName", "Zoë"), registerUrl);
        assertEquals("Łukasz", backend.user(usernames[0]).getString("firstName"));
        assertEquals("Zoë", backend.user(usernames[1]).getString("firstName"));
    }
}
