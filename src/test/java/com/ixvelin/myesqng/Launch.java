/*
 * Builds the splash screen, waits for the screen it starts and builds that one from the started
 * intent, printing each screen's name. When splash chose the help screen, its continue button is
 * pressed and the login screen it starts is built the same way.
 */
package com.ixvelin.myesqng;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixvelin.myesqng.ui.HelperActivity;
import com.ixvelin.myesqng.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its launcher does, against the backend stand-in, and prints each screen
 * it reaches: `mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Started " + splash.getLocalClassName());
        // Splash picks its next screen from background work, so the test idles until one has been
        // started.
        TestSupport.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The next screen is built from the intent splash started, so it gets the same extras it
        // would on a device.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Reached " + screen.getLocalClassName());
        if (screen instanceof HelperActivity) {
            screen.findViewById(R.id.continueButton).performClick();
            next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Continue reached " + screen.getLocalClassName());
        }
    }
}
