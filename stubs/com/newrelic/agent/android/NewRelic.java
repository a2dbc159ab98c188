// Stand-in for New Relic's Android agent (not served by Maven Central): only the members this app calls.
// It reports nothing to New Relic; it only remembers whether start() ran.
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {

    private static volatile boolean started;

    private NewRelic() {
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic();
    }

    public NewRelic withCrashReportingEnabled(boolean enabled) {
        return this;
    }

    public void start(Context context) {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void enableFeature(FeatureFlag featureFlag) {
    }
}
