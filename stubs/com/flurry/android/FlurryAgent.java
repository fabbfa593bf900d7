// Stand-in for Flurry Analytics (not served): sessions and events are only logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }

    public static class Builder {

        private FlurryAgentListener listener;

        public Builder withListener(FlurryAgentListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only logs, where Flurry would start a session that sends events to its servers.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "session started for " + context.getPackageName() + " with key " + apiKey);
            if (listener != null) {
                listener.onSessionStarted();
            }
        }
    }
}
