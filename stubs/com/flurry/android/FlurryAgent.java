/*
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here. It sends nothing: each call
 * the app makes is written to logcat under the tag "FlurryAgent", with the event's parameters, so
 * a run can read what the app reported.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /** The SDK's own debug logging; the stand-in has none, so there is nothing to switch. */
    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * The key is only logged here, whereas the real SDK reports to Flurry with it.
     */
    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init " + apiKey);
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, boolean timed) {
        Log.i(TAG, "logEvent " + eventId + (timed ? " timed" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }

    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "endTimedEvent " + eventId + " " + parameters);
    }
}
