package com.ixvelin.myesqng;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ixvelin.myesqng.backend.Backend;

import java.net.URL;

/** Starts the backend stand-in in-process on the port the app's URL strings name. */
public class StandIn {

    public static Backend start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        return Backend.start(new URL(context.getString(R.string.LOGIN_URL)).getPort());
    }
}
