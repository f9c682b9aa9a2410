// Stand-in for Mixpanel's MixpanelAPI (the real SDK is not served by any package registry).
// It keeps tracked events in memory and logs them with android.util.Log; it sends nothing.
// Only the members the app calls are here: getInstance(Context, String), track(String,
// JSONObject), flush(); plus one read-only helper for tests (getTrackedEvents).
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixpanelAPI {
    private static final String TAG = "MixpanelStandIn";
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final String token;
    private final List<String> pending = new ArrayList<>();
    private final List<String> flushed = new ArrayList<>();

    private MixpanelAPI(String token) {
        this.token = token;
    }

    /** One instance per token, as the app expects. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = instances.get(token);
        if (api == null) {
            api = new MixpanelAPI(token);
            instances.put(token, api);
        }
        return api;
    }

    /** Records the event (name and properties as JSON text) and logs it. */
    public synchronized void track(String eventName, JSONObject properties) {
        String props = properties == null ? "{}" : properties.toString();
        pending.add(eventName + " " + props);
        Log.i(TAG, "track [" + token + "] " + eventName + " " + props);
    }

    /** Moves the pending events to the flushed list and logs how many; nothing is sent. */
    public synchronized void flush() {
        Log.i(TAG, "flush [" + token + "] " + pending.size() + " event(s), not sent");
        flushed.addAll(pending);
        pending.clear();
    }

    /** For tests: every event tracked so far ("name {json}"), flushed or not, oldest first. */
    public synchronized List<String> getTrackedEvents() {
        List<String> all = new ArrayList<>(flushed);
        all.addAll(pending);
        return all;
    }
}
