/*
 * Drives the connect screen under Robolectric and checks each button by the activity that the
 * shadow records as started next. The share button must wrap an ACTION_SEND text intent in a
 * chooser. The test then builds LaunchLinkedInPage on its own and checks that it loads its
 * configured URL into its WebView and starts ConnectActivity again when the back key is pressed.
 */
package com.ixvelin.myesqng.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ixvelin.myesqng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    @Test
    public void connectOpensUpdatesLinkedInAndSharesTheAppLink() throws Exception {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        connect.findViewById(R.id.updates).performClick();
        // getNextStartedActivity removes the intent it returns, so the assertion after the next
        // click sees only the intent that click produced.
        assertEquals(UpdatesActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        connect.findViewById(R.id.linkedin).performClick();
        assertEquals(LaunchLinkedInPage.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());

        connect.findViewById(R.id.shareapp).performClick();
        Intent chooser = shadowOf(connect).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent as its EXTRA_INTENT extra. Only the end of the
        // shared text is checked, so any wording before the link still passes.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.ixvelin.myesqng"));

        LaunchLinkedInPage linkedIn = Robolectric.buildActivity(LaunchLinkedInPage.class).setup().get();
        assertEquals(linkedIn.getString(R.string.LINKEDIN_URL), shadowOf((WebView) linkedIn.findViewById(R.id.webView)).getLastLoadedUrl());
        // The back key goes straight to onKeyDown rather than through a dispatched event, so only
        // the activity's own key handling is exercised.
        linkedIn.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ConnectActivity.class.getName(), shadowOf(linkedIn).getNextStartedActivity().getComponent().getClassName());
    }
}
