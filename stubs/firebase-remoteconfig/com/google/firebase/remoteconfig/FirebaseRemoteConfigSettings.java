// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (firebase-config 19.x and
// earlier): the settings object; there is no server, so developer mode changes nothing.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
