// Stand-in for the Piwik Android SDK (not served by Maven Central): only the members this app calls.
package org.piwik.sdk;

public class TrackerBuilder {

    private final String apiUrl;
    private final int siteId;

    public TrackerBuilder(String apiUrl, int siteId, String trackerName) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public Tracker build(Piwik piwik) {
        return new Tracker(apiUrl, siteId);
    }
}
