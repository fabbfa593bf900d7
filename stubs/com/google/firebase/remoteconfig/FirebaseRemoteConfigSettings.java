package com.google.firebase.remoteconfig;

/** Stand-in for Firebase Remote Config's settings (not on Maven Central): nothing reads them here. */
public class FirebaseRemoteConfigSettings {

    public static class Builder {

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
