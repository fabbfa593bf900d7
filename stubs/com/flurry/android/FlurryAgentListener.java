// Stand-in for Flurry Analytics (not served): told when a session starts.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
