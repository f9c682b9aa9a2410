// Stand-in for the Facebook SDK's AppEventsLogger (not served by any package registry).
// activateApp / deactivateApp only log the call with android.util.Log; nothing is sent.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "FacebookStandIn";

    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp " + applicationId);
    }

    public static void deactivateApp(Context context, String applicationId) {
        Log.i(TAG, "deactivateApp " + applicationId);
    }
}
