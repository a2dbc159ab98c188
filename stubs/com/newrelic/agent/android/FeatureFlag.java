// Stand-in for New Relic's Android agent (not served by Maven Central): only the members this app calls.
package com.newrelic.agent.android;

public enum FeatureFlag {
    CrashReporting
}
