/* Stand-in for the Flurry analytics SDK: nothing is sent; each call is written to the Android log under "FlurryStandIn". */
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryStandIn";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init: " + apiKey);
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end");
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    /**
     * The timed flag only adds a note to the log line here; Flurry itself times the event until
     * endTimedEvent.
     */
    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        Log.i(TAG, "event: " + eventId + (parameters == null ? "" : " " + parameters)
                + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.i(TAG, "end timed event: " + eventId);
    }
}
