/* Stand-in for the Crittercism crash-report SDK: nothing is sent; the latest metadata and user name are kept and each call is logged under "CrittercismStandIn". */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;
import org.json.JSONObject;

public final class Crittercism {
    private static final String TAG = "CrittercismStandIn";

    /** The latest metadata, as text, since the caller goes on changing its object. */
    private static String metadata;
    private static String username;

    private Crittercism() {
    }

    public static void initialize(Context context, String appId) {
        Log.i(TAG, "initialize: " + appId);
    }

    public static synchronized void setMetadata(JSONObject json) {
        metadata = json.toString();
        Log.i(TAG, "metadata: " + metadata);
    }

    public static synchronized void setUsername(String name) {
        username = name;
        Log.i(TAG, "username: " + username);
    }
}
