// Stand-in for Google Analytics (play-services-analytics, not served): hits are built empty, nothing is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Both builders ignore every value set, and build() returns an empty map where real builders
 * return the hit's fields.
 */
public final class HitBuilders {

    private HitBuilders() {
    }

    public static class AppViewBuilder {

        public AppViewBuilder setCustomDimension(int index, String value) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }

    public static class EventBuilder {

        public EventBuilder setCategory(String category) {
            return this;
        }

        public EventBuilder setAction(String action) {
            return this;
        }

        public EventBuilder setLabel(String label) {
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>();
        }
    }
}
